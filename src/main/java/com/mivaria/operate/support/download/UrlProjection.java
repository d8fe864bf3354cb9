package com.mivaria.operate.support.download;

import android.app.DownloadManager;

import java.io.File;

public class UrlProjection {

  private final String url;
  private final String filepath;

  public UrlProjection(String url, String filepath) {
    this.url = url;
    this.filepath = filepath;
  }

  public String url() {
    return url;
  }

  public String filepath() {
    return filepath;
  }

  public int status() {
    return new File(filepath).exists() ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_PENDING;
  }
}
