package com.mivaria.operate.impl.popup;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.popup.GamesPopupWindowModel.GameInfo;
import com.mivaria.operate.impl.support.DLLRes;
import com.mivaria.operate.support.Res;
import com.mivaria.operate.support.app.OnPreventMultipleClickListener;

import org.json.JSONObject;

class GamesPopupWindow extends BasePopupWindow {

  static void show(JSONObject data) {
    Activity activity = DLLImplApk.singleton().getProvider().gameActivity();
    View view = DLLRes.inflate(activity, Res.layout("thee_ope_impl_window_games_layout"));
    PopupWindow popupWindow = createWindow(view);
    ViewGroup list = view.findViewById(Res.id("thee_ope_impl_games_list"));
    for (GameInfo gameInfo : new GamesPopupWindowModel(data).games()) {
      TextView item = (TextView) DLLRes.inflate(activity, Res.layout("thee_ope_impl_window_games_item"));
      applyText(item, gameInfo.name() + "  " + gameInfo.label());
      item.setOnClickListener(new OnPreventMultipleClickListener() {
        @Override
        public void OnPreventMultipleClick(View v) {
          GamePopupWindow.showGameDetail(gameInfo);
        }
      });
      list.addView(item);
    }
    view.findViewById(Res.id("thee_ope_impl_games_iv_close")).setOnClickListener(v -> popupWindow.dismiss());
  }
}
