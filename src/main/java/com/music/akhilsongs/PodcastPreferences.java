/*
 * Reads the playback type stored in private shared preferences under PLAYBACK_TYPE, falling back
 * to STREAM when none is stored.
 */
package com.music.akhilsongs;

import android.content.Context;

public final class PodcastPreferences {
  private PodcastPreferences() {
  }

  public static PlaybackType getPlaybackType(Context context) {
    String name = context.getSharedPreferences("com.music.akhilsongs.PodcastPreferences", Context.MODE_PRIVATE)
        .getString("PLAYBACK_TYPE", PlaybackType.STREAM.name());
    // valueOf throws IllegalArgumentException if the stored name matches no constant.
    return PlaybackType.valueOf(name);
  }
}
