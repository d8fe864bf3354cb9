package com.mivaria.operate.support;

import android.util.Log;

public class AlLog {

  private static final String TAG = "operate";

  public static void i(String format, Object... args) {
    Log.i(TAG, String.format(format, args));
  }

  public static void e(String message) {
    Log.e(TAG, message);
  }
}
