package com.music.akhilsongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a remote file from its URL.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {
  private final TrackInfoTask.Listener listener;
  /**
   * Stays four nulls when the stream cannot be read, so the listener then gets nulls.
   */
  private String[] metadata = new String[4];

  public StreamMetadataTask(TrackInfoTask.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(String... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Opens the URL with no extra request headers.
      retriever.setDataSource(params[0], new HashMap<String, String>());
      metadata = extract(retriever);
    }
    catch (IOException | RuntimeException e) {
      // A stream that cannot be read reports nothing.
      try {
        retriever.release();
      }
      catch (IOException ignored) {
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    // The fifth value is always null here.
    listener.onTrackInfo(metadata[0], metadata[1], metadata[2], metadata[3], null);
  }
}
