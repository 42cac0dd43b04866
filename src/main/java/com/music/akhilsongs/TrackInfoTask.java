package com.music.akhilsongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background task that gets a track's info for the track info dialog; the activity keeps it to cancel it.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void> {
  public interface Listener {
    void onTrackInfo(String title, String album, String artist, String year, String description);
  }

  /**
   * Returns the title, album, artist and year that the retriever reports of its source, and releases it.
   */
  static String[] extract(MediaMetadataRetriever retriever) throws IOException {
    // The array order (title, album, artist, year) is the order callers index it by. A tag the
    // source lacks comes back as null.
    String[] metadata = {retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    // The retriever is released only after all four reads, so callers must not use it after this
    // returns.
    retriever.release();
    return metadata;
  }
}
