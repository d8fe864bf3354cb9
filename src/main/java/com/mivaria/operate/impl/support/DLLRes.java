package com.mivaria.operate.impl.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.support.Res;

public class DLLRes {

  public static String getString(int id) {
    return Res.resource().getString(id);
  }

  public static View inflate(Context context, int layoutId) {
    return LayoutInflater.from(context).inflate(layoutId, null);
  }

  public static int dip2px(float dp) {
    return (int) (dp * Res.resource().getDisplayMetrics().density + 0.5F);
  }
}
