/*
 * Holds at most one MediaPlayer for a Playlist and reports track, state, title, position and error
 * changes as local broadcasts with the default category. Commands arrive as start intents (PLAY,
 * PAUSE, STOP, PREVIOUS, NEXT). playAt prepares a track asynchronously, onPrepared starts it, and
 * onCompletion asks the playlist for the next one. When PLAY names a playlist other than the
 * current one, the service sends that playlist's load intent and waits, and the static handOver
 * path plays the loaded playlist once the manager reports it. State is mirrored into the
 * playlist's playerState.
 */
package com.music.akhilsongs;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer and tells each change by local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String ACTION = "com.music.akhilsongs.audio.action.";
  private static final String BROADCAST = "com.music.akhilsongs.broadcast.";
  private static final String EXTRA = "com.music.akhilsongs.extra.";

  // The running service, which the playlist manager hands a playlist from its own thread.
  private static AudioService instance;

  /**
   * The track to play once a playlist is handed over while auto start is on.
   */
  public int startIndex;
  /**
   * True while a PLAY waits for its playlist; handOver acts only then, and stopWaiting clears it.
   */
  private boolean autoStart;
  /**
   * Listens for the manager's not-loaded broadcast during that wait; null when none is registered.
   */
  private BroadcastReceiver loadReceiver;

  private LocalBroadcastManager broadcastManager;
  private Playlist playlist;
  private AudioItem currentItem;
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  /**
   * Taken from each PLAY intent and echoed in every STATE_CHANGED broadcast.
   */
  private int playerType;

  public static void onPlaylistLoaded(Playlist playlist) {
    handOver(playlist);
  }

  public static void onPlaylistExpanded(Playlist playlist) {
    handOver(playlist);
  }

  /**
   * Plays a playlist that a PLAY waits for, on the main thread.
   */
  private static void handOver(final Playlist loaded) {
    // The instance and the wait are checked when the task runs, not when it is posted, so a
    // service destroyed in between is skipped. A start index that is not valid in the loaded
    // playlist, such as -1, plays nothing and leaves the wait in place.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public final void run() {
        AudioService service = instance;
        if (service != null && service.autoStart && loaded.isValidIndex(service.startIndex)) {
          service.stopWaiting();
          service.setPlaylist(loaded);
          service.playAt(service.startIndex);
        }
      }
    });
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    stopWaiting();
    release();
    instance = null;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new LocalBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (getPlayAction().equals(action)) {
      play(intent);
    }
    else if (getPauseAction().equals(action)) {
      // A track that is still Preparing is not paused.
      if (state == PlaybackState.Playing) {
        player.pause();
        setState(PlaybackState.Paused);
      }
    }
    else if (getStopAction().equals(action)) {
      stop();
    }
    else if (getPreviousAction().equals(action)) {
      // Plays only if the playlist moved; at either end without ALL_TRACKS, nothing changes.
      if (playlist != null && playlist.previous()) {
        playAt(playlist.getCurrentIndex());
      }
    }
    else if (getNextAction().equals(action)) {
      if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
        playAt(playlist.getCurrentIndex());
      }
    }
    // START_NOT_STICKY means the system does not recreate the service with a null intent after
    // killing it.
    return START_NOT_STICKY;
  }

  /**
   * Plays the track of the intent, resumes it if it is paused, or first loads a playlist that it is not in.
   */
  private void play(Intent intent) {
    int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
    playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
    String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
    // A null id means the current playlist, and with no playlist yet nothing happens. A new id
    // starts a load and leaves playback to handOver.
    if (id != null && (playlist == null || !id.equals(playlist.id))) {
      loadPlaylist(intent, index);
      return;
    }
    if (playlist == null) {
      return;
    }
    // A missing or bad index, -1 by default, falls back to startIndex from the last load.
    if (!playlist.isValidIndex(index)) {
      index = startIndex;
    }
    // Resumes rather than restarting only when the paused track is the one at the index; any other
    // valid index starts that track from the beginning.
    if (state == PlaybackState.Paused && AudioItem.isSameItem(playlist.getItem(index), currentItem)) {
      player.start();
      setState(PlaybackState.Playing);
    }
    else if (playlist.isValidIndex(index)) {
      playAt(index);
    }
  }

  /**
   * Asks the playlist manager to load the playlist, to be played from the track once it is handed over.
   */
  private void loadPlaylist(Intent intent, int index) {
    // Ends any earlier wait first, so at most one not-loaded receiver is registered.
    stopWaiting();
    startIndex = index;
    autoStart = true;
    final String title = intent.getStringExtra(EXTRA + "TITLE");
    loadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent broadcast) {
        stopWaiting();
        sendError(title);
      }
    };
    // The manager's broadcast prefix comes with the intent, so the filter matches only that
    // manager's failure.
    IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX") + "broadcast.PLAYLIST_NOT_LOADED");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.registerReceiver(loadReceiver, filter);
    try {
      ((PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
    }
    catch (PendingIntent.CanceledException e) {
      stopWaiting();
      sendError(title);
    }
  }

  private void stopWaiting() {
    autoStart = false;
    if (loadReceiver != null) {
      broadcastManager.unregisterReceiver(loadReceiver);
      loadReceiver = null;
    }
  }

  /**
   * Prepares the track at the index of the playlist, which starts playing once it is prepared.
   */
  private void playAt(int index) {
    // Releases the previous player before building a new one, so only one player is held at a
    // time.
    release();
    playlist.setCurrentIndex(index);
    currentItem = playlist.getItem(index);
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    // Listeners hear TRACK_CHANGED, then Preparing, then the new title, all before any data source
    // is set.
    send(new Intent(BROADCAST + "TRACK_CHANGED"));
    setState(PlaybackState.Preparing);
    send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getTitle()));
    try {
      if (currentItem.isAsset()) {
        // An asset track is opened from the playlist's folder; for example, folder "Music" and url
        // "a.mp3" give "Music/a.mp3".
        AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.url);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      }
      else {
        player.setDataSource(currentItem.url);
      }
      player.prepareAsync();
    }
    catch (IOException | IllegalArgumentException e) {
      // A source that cannot be set goes through the same path as a playback error: stop, then
      // broadcast the error.
      onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
    }
  }

  private void stop() {
    release();
    setState(PlaybackState.Stopped);
  }

  private void release() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // Mirrored into the playlist, so whoever holds the playlist can read the state without the
      // service.
      playlist.playerState = newState;
    }
    send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
        .putExtra(EXTRA + "PLAYER_TYPE", playerType));
  }

  private void sendError(String title) {
    send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.unable_to_play, title)));
  }

  private void send(Intent broadcast) {
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    mp.start();
    setState(PlaybackState.Playing);
  }

  /**
   * Goes on as the playlist says: the same track, the next one, the first one again, or none.
   */
  @Override
  public void onCompletion(MediaPlayer mp) {
    // With ONE_TRACK, advance returns true without moving, so the same track is prepared again.
    if (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
      playAt(playlist.getCurrentIndex());
    }
    else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    stop();
    sendError(getTitle());
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStarted() {
    return state == PlaybackState.Preparing || state == PlaybackState.Playing;
  }

  public boolean isStreaming() {
    return currentItem != null && currentItem.isRemote();
  }

  public boolean hasTrack() {
    return state != PlaybackState.Stopped;
  }

  public String getTitle() {
    return currentItem != null ? currentItem.title : "";
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public int getPosition() {
    // The player is null while Stopped, and its position is not read while Preparing, hence -1.
    return isPlaying() || isPaused() ? player.getCurrentPosition() : -1;
  }

  /**
   * Returns the length of the track in milliseconds, or -1 while it is unknown or for a live stream.
   */
  public int getDuration() {
    return (isPlaying() || isPaused()) && !currentItem.type.isLive() ? player.getDuration() : -1;
  }

  public void seekTo(int position) {
    if (isPlaying() || isPaused()) {
      player.seekTo(position);
      // The broadcast goes out only when a seek was made; seeks while preparing or stopped are
      // ignored.
      send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
    }
  }

  public void setAutoStart(boolean autoStart) {
    this.autoStart = autoStart;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    if (playlist != null) {
      // The new playlist picks up the current state at once.
      playlist.playerState = state;
    }
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION + "PLAY";
  }

  public String getPauseAction() {
    return ACTION + "PAUSE";
  }

  public String getStopAction() {
    return ACTION + "STOP";
  }

  public String getPreviousAction() {
    return ACTION + "PREVIOUS";
  }

  public String getNextAction() {
    return ACTION + "NEXT";
  }
}
