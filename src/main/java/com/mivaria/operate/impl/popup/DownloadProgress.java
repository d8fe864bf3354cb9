package com.mivaria.operate.impl.popup;

import com.mivaria.operate.support.AlLog;

/**
 * 市场下载进度，在主线程回调
 */
abstract class DownloadProgress {

  /**
   * @param writeInfo 已下载与总大小，如 "1.5M / 3.0M"
   */
  public abstract void onProgress(int progress, String writeInfo);

  /**
   * @param message 失败时的原因，成功时为 null
   */
  public void onFinish(int progress, String message) {
    AlLog.i("download finish %d %s", progress, message);
  }
}
