package com.mivaria.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.popup.PopupWindowController;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's part: a plain Activity and the server URL -Doperate.server, then the start. */
@RunWith(RobolectricTestRunner.class)
public class GameExample implements DLLImplApk.Provider {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Override
  public Activity gameActivity() {
    return activity;
  }

  @Override
  public String serverUrl() {
    return System.getProperty("operate.server");
  }

  @Test
  public void start() throws Exception {
    DLLImplApk.singleton().start(this);
    PopupWindowController.showEvaluationWindow(new String(Files.readAllBytes(Paths.get("stubs/evaluation.json"))));
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
