package com.mivaria.operate.support;

import android.content.res.Resources;

public class Res {

  public static int string(String name) {
    return identifier(name, "string");
  }

  public static int layout(String name) {
    return identifier(name, "layout");
  }

  public static int id(String name) {
    return identifier(name, "id");
  }

  public static int drawable(String name) {
    return identifier(name, "drawable");
  }

  public static Resources resource() {
    return AlContext.appContext().getResources();
  }

  private static int identifier(String name, String type) {
    return resource().getIdentifier(name, type, "com.mivaria.operate");
  }
}
