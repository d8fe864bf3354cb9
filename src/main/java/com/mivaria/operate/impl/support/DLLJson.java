package com.mivaria.operate.impl.support;

import com.mivaria.operate.support.AlLog;

import org.json.JSONException;
import org.json.JSONObject;

public class DLLJson {

  private final JSONObject json = new JSONObject();

  public DLLJson put(String key, Object value) {
    try {
      json.put(key, value);
    } catch (JSONException e) {
      AlLog.e(e.toString());
    }
    return this;
  }

  public JSONObject toJson() {
    return json;
  }
}
