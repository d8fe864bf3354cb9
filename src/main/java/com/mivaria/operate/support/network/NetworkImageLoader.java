package com.mivaria.operate.support.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.support.AlLog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class NetworkImageLoader {

  public interface Transformer {
    Drawable transform(BitmapDrawable data);
  }

  private final int tries;
  private final Map<String, String> headers = new HashMap<>();
  private String url;
  private int errorImageResId;
  private int defaultImageResId;
  private Transformer transformer;

  private NetworkImageLoader(int tries) {
    this.tries = tries;
  }

  public static NetworkImageLoader newInstance(int tries) {
    return new NetworkImageLoader(tries);
  }

  public NetworkImageLoader url(String url) {
    this.url = url;
    return this;
  }

  public NetworkImageLoader extraHeaders(String name, String value) {
    headers.put(name, value);
    return this;
  }

  public NetworkImageLoader errorImageResId(int resId) {
    errorImageResId = resId;
    return this;
  }

  public NetworkImageLoader defaultImageResId(int resId) {
    defaultImageResId = resId;
    return this;
  }

  public NetworkImageLoader transformer(Transformer transformer) {
    this.transformer = transformer;
    return this;
  }

  public void into(NetworkImageView view) {
    view.setImageResource(defaultImageResId);
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      Bitmap bitmap = null;
      for (int i = 0; i < tries && bitmap == null; i++) {
        try {
          URLConnection connection = new URL(url).openConnection();
          headers.forEach(connection::setRequestProperty);
          try (InputStream in = connection.getInputStream()) {
            bitmap = BitmapFactory.decodeStream(in);
          }
        } catch (Exception e) {
          AlLog.e(e.toString());
        }
      }
      Bitmap loaded = bitmap;
      main.post(() -> {
        if (loaded == null) {
          view.setImageResource(errorImageResId);
        } else {
          BitmapDrawable drawable = new BitmapDrawable(view.getResources(), loaded);
          view.setImageDrawable(transformer == null ? drawable : transformer.transform(drawable));
        }
      });
    }).start();
  }
}
