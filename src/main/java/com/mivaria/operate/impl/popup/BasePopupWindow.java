package com.mivaria.operate.impl.popup;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;

class BasePopupWindow {

  static PopupWindow createWindow(View view) {
    PopupWindow popupWindow = new PopupWindow(view,
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    View parent = DLLImplApk.singleton().getProvider().gameActivity().getWindow().getDecorView();
    popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
    return popupWindow;
  }

  static void applyText(TextView textView, CharSequence text) {
    textView.setText(text);
  }
}
