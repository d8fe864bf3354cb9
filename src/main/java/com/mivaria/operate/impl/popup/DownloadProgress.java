package com.mivaria.operate.impl.popup;

import com.mivaria.operate.support.AlLog;

abstract class DownloadProgress {

  // writeInfo 如 "1.5M / 3.0M"
  public abstract void onProgress(int progress, String writeInfo);

  public void onFinish(int progress, String message) {
    AlLog.i("download finish %d %s", progress, message);
  }
}
