package com.mivaria.operate.impl.popup;

import android.view.View;
import android.widget.PopupWindow;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;

class H5DownloadCompletedContainer {

  static void show(View view, View evaluation, PopupWindow popupWindow) {
    evaluation.setVisibility(View.GONE);
    view.findViewById(Res.id("thee_ope_impl_h5_download_completed_container")).setVisibility(View.VISIBLE);
    ImplEventReport.reportExposure(
        DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download_completed")), null, null);
    view.findViewById(Res.id("thee_ope_impl_h5_download_completed_tv_button")).setOnClickListener(v -> popupWindow.dismiss());
  }
}
