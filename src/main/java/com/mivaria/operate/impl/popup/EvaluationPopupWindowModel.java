package com.mivaria.operate.impl.popup;

import org.json.JSONObject;

class EvaluationPopupWindowModel {

  private final JSONObject json;

  EvaluationPopupWindowModel(JSONObject json) {
    this.json = json;
  }

  String points() {
    return json.optString("points");
  }

  String content() {
    return json.optString("content");
  }

  String positiveText() {
    return json.optString("positive_text");
  }

  String negativeText() {
    return json.optString("negative_text");
  }

  String h5Download() {
    return json.optString("h5_download");
  }

  JSONObject gamesRequest() {
    return json.optJSONObject("games_request");
  }
}
