package com.mivaria.operate.support;

import android.content.Context;

public class AlContext {

  private static Context appContext;

  public static void init(Context context) {
    appContext = context.getApplicationContext();
  }

  public static Context appContext() {
    return appContext;
  }
}
