package com.mivaria.operate.impl.support;

import android.widget.Toast;

import com.mivaria.operate.support.AlContext;

public class DLLToast {

  public static void show(int resId) {
    show(DLLRes.getString(resId));
  }

  public static void show(String text) {
    Toast.makeText(AlContext.appContext(), text, Toast.LENGTH_SHORT).show();
  }
}
