package com.mivaria.operate.impl.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.support.AlLog;

class InstallReceiver extends BroadcastReceiver {

  private final boolean autoDownload;
  private final int gameId;
  private final String gameName;

  InstallReceiver(boolean autoDownload, int gameId, String gameName) {
    this.autoDownload = autoDownload;
    this.gameId = gameId;
    this.gameName = gameName;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String packageName = intent.getData().getSchemeSpecificPart();
    AlLog.i("package added %s, game %s", packageName, gameName);
    if (packageName.startsWith(DownloadHandler.PACKAGE_PREFIX)) {
      DownloadHandler.routeToPage(new DLLJson().put("id", gameId).put("auto_download", autoDownload).toJson(),
          "game/detail");
    }
  }
}
