package com.mivaria.operate.impl.popup;

import android.app.Dialog;
import android.os.Bundle;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.support.Res;

class DownloadStayDialog extends Dialog {

  DownloadStayDialog() {
    super(DLLImplApk.singleton().getProvider().gameActivity());
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
  }

  public void initViews() {
    setContentView(Res.layout("thee_ope_impl_dialog_download_stay_layout"));
  }
}
