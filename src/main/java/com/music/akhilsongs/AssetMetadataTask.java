package com.music.akhilsongs;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written (issue 5).
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {
  public AssetMetadataTask(TrackInfoTask.Listener listener) { }

  @Override
  protected Void doInBackground(AssetFileDescriptor... params) { throw new UnsupportedOperationException("skeleton"); }
}
