package com.mivaria.operate.dll;

import android.app.Activity;

import com.mivaria.operate.support.AlContext;

public class DLLImplApk {

  public interface Provider {
    Activity gameActivity();

    String serverUrl();
  }

  private static final DLLImplApk SINGLETON = new DLLImplApk();

  private Provider provider;

  public static DLLImplApk singleton() {
    return SINGLETON;
  }

  public void start(Provider provider) {
    this.provider = provider;
    AlContext.init(provider.gameActivity());
  }

  public Provider getProvider() {
    return provider;
  }
}
