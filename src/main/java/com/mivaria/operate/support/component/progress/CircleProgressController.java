package com.mivaria.operate.support.component.progress;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

public class CircleProgressController {

  public static void apply(ImageView imageView, int repeatCount, int seconds) {
    RotateAnimation rotate = new RotateAnimation(0, 360,
        Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
    rotate.setDuration(seconds * 1000L);
    rotate.setRepeatCount(repeatCount);
    rotate.setInterpolator(new LinearInterpolator());
    imageView.setVisibility(View.VISIBLE);
    imageView.startAnimation(rotate);
  }

  public static void stop(ImageView imageView) {
    imageView.clearAnimation();
    imageView.setVisibility(View.GONE);
  }
}
