package com.music.akhilsongs;

// SKELETON: to be written (issue 5).
public class StreamMetadataTask extends TrackInfoTask<String> {
  public StreamMetadataTask(TrackInfoTask.Listener listener) { }

  @Override
  protected Void doInBackground(String... params) { throw new UnsupportedOperationException("skeleton"); }
}
