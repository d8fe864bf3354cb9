package com.mivaria.operate.impl.popup;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class GamesPopupWindowModel {

  private final List<GameInfo> games = new ArrayList<>();

  GamesPopupWindowModel(JSONObject data) {
    JSONArray array = data.optJSONArray("games");
    for (int i = 0; array != null && i < array.length(); i++) {
      games.add(new GameInfo(array.optJSONObject(i)));
    }
  }

  List<GameInfo> games() {
    return games;
  }

  static class GameInfo {
    private final JSONObject json;

    GameInfo(JSONObject json) {
      this.json = json;
    }

    int id() {
      return json.optInt("id");
    }

    String name() {
      return json.optString("name");
    }

    String label() {
      return json.optString("label");
    }

    String iconUrl() {
      return json.optString("icon_url");
    }

    String downloadUrl() {
      return json.optString("download_url");
    }
  }
}
