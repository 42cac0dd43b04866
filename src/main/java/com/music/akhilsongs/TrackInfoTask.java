package com.music.akhilsongs;

import android.os.AsyncTask;

// SKELETON: to be written (issue 5).
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
  public interface Listener {
    void onTrackInfo(String title, String album, String artist, String year, String description);
  }
}
