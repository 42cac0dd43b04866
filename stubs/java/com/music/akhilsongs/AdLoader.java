package com.music.akhilsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader: the ad service is not part of this build, so it loads no ad and
 * leaves the ad layout empty.
 */
public final class AdLoader {
  private AdLoader() {
  }

  public static void loadContentAd(Activity activity, LinearLayout adLayout) {
  }

  public static void clear() {
  }
}
