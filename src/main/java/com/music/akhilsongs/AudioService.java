package com.music.akhilsongs;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 3).
public class AudioService extends Service {
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  public int startIndex;

  public static void onPlaylistLoaded(Playlist playlist) { }
  public static void onPlaylistExpanded(Playlist playlist) { }

  @Override
  public IBinder onBind(Intent intent) { return new LocalBinder<AudioService>(this); }

  public PlaybackState getState() { return PlaybackState.Stopped; }
  public boolean isPlaying() { return false; }
  public boolean isPaused() { return false; }
  public boolean isStarted() { return false; }
  public boolean isStreaming() { return false; }
  public boolean hasTrack() { return false; }
  public String getTitle() { return ""; }
  public AudioItem getCurrentItem() { return null; }
  public int getPosition() { return -1; }
  public int getDuration() { return -1; }
  public void seekTo(int position) { }
  public void setAutoStart(boolean autoStart) { }
  public Playlist getPlaylist() { return null; }
  public void setPlaylist(Playlist playlist) { }
  public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
  public void setRepeatMode(Playlist.RepeatMode repeatMode) { }
  public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
  public String getPlayAction() { return "com.music.akhilsongs.audio.action.PLAY"; }
  public String getPauseAction() { return "com.music.akhilsongs.audio.action.PAUSE"; }
  public String getStopAction() { return "com.music.akhilsongs.audio.action.STOP"; }
  public String getPreviousAction() { return "com.music.akhilsongs.audio.action.PREVIOUS"; }
  public String getNextAction() { return "com.music.akhilsongs.audio.action.NEXT"; }
}
