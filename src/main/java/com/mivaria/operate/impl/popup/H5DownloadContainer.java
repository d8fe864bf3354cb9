package com.mivaria.operate.impl.popup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.impl.report.ImplEventReport;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.impl.support.DLLToast;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

class H5DownloadContainer {

  // expiredTime: 链接失效时间，秒
  static void show(String h5Download, String webUrl, long expiredTime, View view, View evaluation,
                   PopupWindow popupWindow) {
    evaluation.setVisibility(View.GONE);
    view.findViewById(Res.id("thee_ope_impl_h5_download_container")).setVisibility(View.VISIBLE);
    ((TextView) view.findViewById(Res.id("thee_ope_impl_h5_download_tv_content"))).setText(h5Download);
    ImplEventReport.reportExposure(DLLRes.getString(Res.string("thee_ope_impl_event_exposure_h5_download")), null, null);
    view.findViewById(Res.id("thee_ope_impl_h5_download_tv_button")).setOnClickListener(new OnPreventMultipleClickListener() {
      @Override
      public void OnPreventMultipleClick(View v) {
        if (System.currentTimeMillis() / 1000 > expiredTime) {
          DLLToast.show(Res.string("thee_ope_impl_h5_download_expired"));
          return;
        }
        v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        popupWindow.dismiss();
      }
    });
  }
}
