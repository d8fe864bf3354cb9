package com.mivaria.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;

public class ReceiverCompat {

  public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    Context context = AlContext.appContext();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      context.registerReceiver(receiver, filter);
    }
  }
}
