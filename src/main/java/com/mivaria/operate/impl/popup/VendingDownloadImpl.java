package com.mivaria.operate.impl.popup;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.support.download.UrlProjection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

class VendingDownloadImpl {

  private static volatile Thread current;

  static void start(UrlProjection projection, DownloadProgress progress) {
    Handler main = new Handler(Looper.getMainLooper());
    Thread thread = new Thread(() -> {
      File file = new File(projection.filepath());
      File part = new File(file.getPath() + ".part");
      String message = null;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(projection.url()).openConnection();
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode());
        }
        long total = connection.getContentLengthLong();
        long written = 0;
        int percent = -1;
        part.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
          byte[] buffer = new byte[8192];
          for (int n; (n = in.read(buffer)) > 0; ) {
            if (current != Thread.currentThread()) return;
            out.write(buffer, 0, n);
            written += n;
            int now = total > 0 ? (int) (written * 100 / total) : 0;
            if (now != percent) {
              percent = now;
              String info = String.format(Locale.US, "%.1fM / %.1fM", written / 1048576.0, total / 1048576.0);
              main.post(() -> progress.onProgress(now, info));
            }
          }
        }
        if (!part.renameTo(file)) throw new IOException("rename " + part);
      } catch (IOException e) {
        message = e.toString();
      }
      String result = message;
      Thread self = Thread.currentThread();
      main.post(() -> {
        if (current == self) progress.onFinish(result == null ? 100 : 0, result);
      });
    });
    current = thread;
    thread.start();
  }

  static void cancel() {
    current = null;
  }
}
