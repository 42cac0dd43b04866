/*
 * Reads the tags of one asset file on a background thread and hands them to a listener on the main
 * thread. doInBackground fills the four-string metadata array, and onPostExecute passes its
 * entries in order to onTrackInfo. If reading fails, the array keeps its initial nulls.
 */
package com.music.akhilsongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title, album, artist and year of an asset file.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
  private final TrackInfoTask.Listener listener;
  private String[] metadata = new String[4];

  public AssetMetadataTask(TrackInfoTask.Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(AssetFileDescriptor... params) {
    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
    try {
      // Only the first descriptor is read; its offset and length select the asset's bytes inside
      // the package file.
      retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
      metadata = extract(retriever);
      params[0].close();
    }
    catch (IOException | RuntimeException e) {
      // A file that cannot be read reports nothing.
      try {
        retriever.release();
        params[0].close();
      }
      catch (IOException ignored) {
      }
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    listener.onTrackInfo(metadata[0], metadata[1], metadata[2], metadata[3], null);
  }
}
