package com.music.akhilsongs;

// SKELETON: to be written (issue 5).
public class ShoutcastInfoTask extends TrackInfoTask<String> {
  public interface Listener {
    void onShoutcastInfo(ShoutcastInfo info);
    void onStatus(String message, int code);
  }

  public ShoutcastInfoTask(Listener listener) { }

  @Override
  protected Void doInBackground(String... params) { throw new UnsupportedOperationException("skeleton"); }
}
