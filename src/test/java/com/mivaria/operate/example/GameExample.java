package com.mivaria.operate.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.impl.popup.PopupWindowController;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The game's part: a plain Activity and the server URL -Doperate.server, then the start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameExample {

  @Test
  public void start() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DLLImplApk.singleton().start(new DLLImplApk.Provider() {
      @Override
      public Activity gameActivity() {
        return activity;
      }

      @Override
      public String serverUrl() {
        return System.getProperty("operate.server");
      }
    });
    PopupWindowController.showEvaluationWindow(new String(Files.readAllBytes(Paths.get("stubs/evaluation.json"))));

    View view = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
    view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bitmap));
    try (FileOutputStream out = new FileOutputStream("target/evaluation-window.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    // the exposure report
    Thread.sleep(1000);
    shadowOf(Looper.getMainLooper()).idle();
  }
}
