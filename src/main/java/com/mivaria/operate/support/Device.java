package com.mivaria.operate.support;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Device {

  public static boolean noAvailableNetwork() {
    ConnectivityManager manager =
        (ConnectivityManager) AlContext.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo info = manager.getActiveNetworkInfo();
    return info == null || !info.isConnected();
  }
}
