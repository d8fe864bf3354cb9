package com.mivaria.operate.support.download;

import com.mivaria.operate.support.AlContext;

import java.io.File;

public class WebkitDownloader {

  public static UrlProjection getProjection(String url, int id) {
    File file = new File(AlContext.appContext().getFilesDir(), "thee_ope_download/" + id + ".apk");
    return new UrlProjection(url, file.getPath());
  }
}
