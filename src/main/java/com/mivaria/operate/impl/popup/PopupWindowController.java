package com.mivaria.operate.impl.popup;

import android.os.Handler;
import android.os.Looper;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.support.DLLJson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class PopupWindowController {

  public interface Callback {
    void onResult(ServerResult serverResult);
  }

  public static class ServerResult {
    private final JSONObject answer;

    ServerResult(JSONObject answer) {
      this.answer = answer;
    }

    public boolean success() {
      return answer.optInt("code", -1) == 0;
    }

    public JSONObject data() {
      return answer.optJSONObject("data");
    }

    public String message() {
      return answer.optString("message");
    }
  }

  public static void showEvaluationWindow(String json) throws JSONException {
    EvaluationPopupWindow.showEvaluationWindow(new EvaluationPopupWindowModel(new JSONObject(json)));
  }

  static void submitEvaluation(boolean positive, Callback callback) {
    post("evaluation/submit", new DLLJson().put("positive", positive).toJson(), callback);
  }

  static void requestGames(JSONObject request, Callback callback) {
    post("games", request, callback);
  }

  public static void post(String path, JSONObject body, Callback callback) {
    Handler main = new Handler(Looper.getMainLooper());
    String url = DLLImplApk.singleton().getProvider().serverUrl() + "/" + path;
    new Thread(() -> {
      JSONObject answer;
      try {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
      } catch (Exception e) {
        answer = new DLLJson().put("code", -1).put("message", e.toString()).toJson();
      }
      ServerResult result = new ServerResult(answer);
      main.post(() -> callback.onResult(result));
    }).start();
  }
}
