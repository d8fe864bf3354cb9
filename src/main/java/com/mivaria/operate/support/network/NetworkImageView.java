package com.mivaria.operate.support.network;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class NetworkImageView extends ImageView {

  public NetworkImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }
}
