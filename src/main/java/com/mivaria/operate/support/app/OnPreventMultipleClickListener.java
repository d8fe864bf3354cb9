package com.mivaria.operate.support.app;

import android.os.SystemClock;
import android.view.View;

public abstract class OnPreventMultipleClickListener implements View.OnClickListener {

  private static final long INTERVAL = 500;

  private long lastClick = -INTERVAL;

  @Override
  public void onClick(View v) {
    long now = SystemClock.elapsedRealtime();
    if (now - lastClick >= INTERVAL) {
      lastClick = now;
      OnPreventMultipleClick(v);
    }
  }

  public abstract void OnPreventMultipleClick(View v);
}
