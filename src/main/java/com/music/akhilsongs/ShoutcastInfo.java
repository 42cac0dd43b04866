package com.music.akhilsongs;

// SKELETON: to be written (issue 5).
public class ShoutcastInfo {
  public int streamStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;

  public static ShoutcastInfo empty() { throw new UnsupportedOperationException("skeleton"); }
  public String getSongTitle() { throw new UnsupportedOperationException("skeleton"); }
}
