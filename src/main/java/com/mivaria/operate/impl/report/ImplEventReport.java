package com.mivaria.operate.impl.report;

import com.mivaria.operate.impl.popup.PopupWindowController;
import com.mivaria.operate.impl.support.DLLJson;
import com.mivaria.operate.support.AlLog;

public class ImplEventReport {

  public static void reportExposure(String event, Boolean downloaded, Integer gameId) {
    report(new DLLJson().put("type", "exposure").put("event", event)
        .put("downloaded", downloaded).put("game_id", gameId));
  }

  public static void reportClick(String event, String text, Boolean downloaded, Integer gameId) {
    report(new DLLJson().put("type", "click").put("event", event).put("text", text)
        .put("downloaded", downloaded).put("game_id", gameId));
  }

  public static void reportDownloadResult(boolean success, int gameId, String gameName) {
    report(new DLLJson().put("type", "download_result").put("success", success)
        .put("game_id", gameId).put("game_name", gameName));
  }

  private static void report(DLLJson event) {
    PopupWindowController.post("event/report", event.toJson(), result -> {
      if (!result.success()) {
        AlLog.e("report failed: " + result.message());
      }
    });
  }
}
