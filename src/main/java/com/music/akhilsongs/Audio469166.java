/*
 * Shows a playlist of audio tracks, drives playback through a bound audio service, and mirrors
 * that service's state into a seek bar, time labels, a track title and play, pause and mode
 * controls. The playlist is built straight from string-array resources, or, when it is expandable,
 * comes from a playlist manager service that loads a saved JSON copy or expands and saves one, and
 * reports back through local broadcasts. onStart binds the audio service and registers three local
 * broadcast receivers, and onStop saves the expandable playlist, unbinds the service and
 * unregisters the receivers. Context-menu and options-menu actions set tracks as system sounds
 * after storage and settings permissions, share text, show a track-info dialog filled by
 * background tasks, and queue, cancel or delete cached downloads. Shuffle and repeat modes are
 * saved in app-wide preferences, and that saved value is consulted before the playlist's or the
 * service's own mode.
 */
package com.music.akhilsongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for the list adapter, so all user input is routed into the methods of this
 * class.
 */
public class Audio469166 extends AndromoActivity implements View.OnClickListener, RecyclerAdapter.OnItemClickListener, RecyclerAdapter.OnItemContextMenuListener {
  /**
   * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. It is the largest age of the saved playlist file
   * that loadPlaylistWithMaxAge asks the playlist manager to accept on a fresh create or a
   * restart.
   */
  private final static long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

  private static boolean firstRun = true;
  /**
   * Static, so every instance of this screen shares one resolver. It is used only by
   * isParentReachable.
   */
  private static AndromoActivity.ParentResolver parentResolver = new AndromoActivity.ParentResolver();

  /**
   * Set only when onToolbarSwatchReady receives a color other than -1, and then used as the
   * background of the music controls bar.
   */
  private int toolbarSwatchColor;

  /**
   * Contains the current status text shown as the track title.
   */
  private String statusText;

  /**
   * Taken from the binder in onServiceConnected and set to null in onDestroy. Until a connection
   * completes it is null, which is why nearly every use below checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True between the cache connection's connect and disconnect callbacks.
   */
  private boolean cacheBound;
  /**
   * Set when cacheConnection connects. When it is null, the download and delete menu actions fall
   * back to starting AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and cleared in onStop, so a running sync does not outlive the visible screen.
   */
  private CacheSyncTask cacheSyncTask;

  /**
   * Inflated by onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
   * reads its scroll view's offset.
   */
  private View trackInfoView;
  /**
   * Scroll offset of the track-info dialog. It is captured in onSaveInstanceState while the dialog
   * shows, reapplied in onPrepareDialog after the description is set, and reset to 0 whenever new
   * info is loaded.
   */
  int trackInfoScrollY;
  /**
   * This field and the four after it hold the text shown in the track-info dialog. They are
   * written and restored through the instance-state bundle, so a recreated activity can show the
   * same dialog again.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info is being fetched while progress dialog 3 is up. It is parcelled into the
   * saved state, and a non-null value on restore makes onCreate treat track info as in progress.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running metadata task. Cancelling progress dialog 3, or onDestroy, cancels it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Volatile, so a value written from whichever thread runs the Shoutcast status callback is
   * visible to later reads in isNewStatus.
   */
  volatile String lastStatusHtml;

  /**
   * Set from Playlist.isExpandable. It decides whether the playlist comes from the playlist
   * manager, whether onStop saves it, and whether onRestart reloads or re-expands it. It is also
   * saved across recreation.
   */
  private boolean playlistExpandable;
  /**
   * When set, the next service connection or refreshPlaylistView starts track 0, and that path
   * then clears it. onCreate always resets it to false.
   */
  private boolean playFirstOnLoad;
  /**
   * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
   */
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh item from the options menu. It is null before the menu exists and whenever
   * refreshNeeded is false, in which case the item is removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records a request to start the refresh animation that arrived before the refresh item existed.
   * onCreateOptionsMenu consumes it. It is saved across recreation.
   */
  private boolean progressActive;
  /**
   * Whether the options menu keeps the refresh item. It is true for expandable playlists and saved
   * across recreation.
   */
  private boolean refreshNeeded;
  /**
   * True while the track-info dialog is meant to show. The dialog's OK button and its cancel
   * listener clear it.
   */
  boolean showingTrackInfo;

  /**
   * The activity's playlist. When it matches the service's playlist, onServiceConnected replaces
   * it with the service's object, so index and mode changes are then shared by both.
   */
  private Playlist playlist;
  /**
   * Cleared when the cache service disconnects.
   */
  private CacheObserver cacheObserver;

  /**
   * The seek bar and the three text views below are looked up lazily with findViewById. onStop
   * nulls titleView and seekBar so they are found again after a restart.
   */
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;

  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Position of this class in the activity_000_classes array, or -1 until onCreate computes it or
   * when no entry matches. It supplies the title used for the share fallback text.
   */
  int parentClassIndex = -1;

  /**
   * Request id 1, 2 or 3 (ringtone, notification, alarm) and the track index, both kept while a
   * permission dialog or the system settings screen is open. A value of -1 means nothing is
   * pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingPermissionTrack = -1;

  /**
   * Re-read from PodcastPreferences on every onStart.
   */
  private PlaybackType playbackType = PlaybackType.STREAM;

  /**
   * One Toast is reused, so a new message replaces the text of the one on screen instead of
   * queueing another.
   */
  private Toast toast = null;

  /**
   * ARGB color: white with alpha 0xDF (223 of 255). applyThemeColors replaces it once a theme or
   * toolbar color is known.
   */
  private int accentColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;

  /**
   * serviceBound becomes true in onServiceConnected. bindRequested is set before bindService, so
   * onStart and playTrackAt do not bind twice while a bind is still pending. onStop clears both
   * after unbinding.
   */
  private boolean serviceBound = false;
  private boolean bindRequested = false;

  /**
   * Feature switches, all true here. They decide which context-menu entries are added and acted
   * on, and whether the share item stays in the options menu.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  private boolean shareMenuAllowed = true;

  /**
   * Flipped on every blink tick. When true, the next tick shows the elapsed time; when false, it
   * hides it.
   */
  private boolean blinkState = false;

  /**
   * Bound to the looper of the thread that constructs the activity. It is used to post dialog work
   * back onto that thread from task callbacks.
   */
  private final Handler handler = new Handler();

  // Display rotation at creation time.
  private int lastRotation = -1;

  /**
   * Track index from the AutoPlayTrack intent extra, or -1 for none. The first service connection
   * or playlist view refresh consumes it.
   */
  private int autoPlayTrack = -1;

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Assumes the service returns a LocalBinder and reads the service from its serviceReference
      // field.
      audioService = (AudioService) ((LocalBinder) binder).serviceReference.get();
      serviceBound = true;

      // Update our status.
      refreshPlaybackUi();

      // If the service is paused on this playlist, keep the playback status blinking.
      if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        // A paused service on this playlist resumes blinking here, because the blink state is not
        // kept across unbinding.
        startStatusBlink();
      }

      // Reconciles the two playlists. If the service already holds a non-empty playlist that
      // matches ours, the service's object is adopted and shown. If the service holds nothing or
      // an empty list, it is given ours. If the service holds a different non-empty playlist,
      // neither side changes.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.matches(servicePlaylist)) {
            playlist = servicePlaylist;
            // Resets startIndex to 0 and turns auto start off, so handing over the playlist does
            // not start playback. Only the explicit play requests below start it.
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            // Update the current UI list.
            RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }

        // If we have an autoplay track, start the track.
        if (autoPlayTrack >= 0) {
          // autoPlayTrack wins over playFirstOnLoad. Both are cleared after use, so a later
          // reconnect does not start the track again. Both checks run only when a playlist and a
          // service exist.
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstOnLoad = false;
        }
        else if (playFirstOnLoad) {
          playTrackAt(0);
          playFirstOnLoad = false;
        }
      }

      // Update the shuffle and repeat icons.
      updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. The audioService reference stays until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // Same binder contract as the audio connection: a LocalBinder whose serviceReference holds
      // the cache service.
      cacheService = (AudioCacheService) ((LocalBinder) binder).serviceReference.get();
      cacheBound = true;

      // Switch over to the main audio cache file.
      String audioCacheFilename = "audio_cache.dat";
      // Makes audio_cache.dat the cache service's current file. With no map loaded it switches
      // with false. With a map but no current file name it switches with true. With a map stored
      // under another name, that map is first registered and saved under its old name, and then
      // the switch is made.
      if (audioCacheFilename.length() > 0) {
        if (cacheService.cacheMap != null) {
          if (!audioCacheFilename.equals(cacheService.currentFileName)) {
            if (cacheService.currentFileName == null || cacheService.currentFileName.length() <= 0) {
              cacheService.switchCurrentFile(audioCacheFilename, true);
            }
            else {
              AudioCacheService.registerCache(cacheService.currentFileName, cacheService.cacheMap);
              cacheService.saveFile(cacheService.currentFileName);
              cacheService.switchCurrentFile(audioCacheFilename, false);
            }
          }
        }
        else {
          cacheService.switchCurrentFile(audioCacheFilename, false);
        }
      }

      // Merge this activity's own cache file into the audio cache, then delete it.
      String localCacheFilename = "Audio469166_cache.dat";
      // Merges only when this activity's own cache file was not recorded as missing and is not
      // already the current file. AudioCacheLoader is started from the cache service's context
      // with MERGE_AND_DELETE, so it removes the file after merging.
      if (localCacheFilename.length() > 0 && !AudioCacheService.wasNotFound(cacheService, localCacheFilename)
          && !localCacheFilename.equals(cacheService.currentFileName)) {
        Intent merger = new Intent(cacheService, AudioCacheLoader.class);
        merger.putExtra("com.music.akhilsongs.extra.FILENAME", localCacheFilename);
        merger.putExtra("com.music.akhilsongs.extra.MERGE_AND_DELETE", true);
        cacheService.startService(merger);
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The observer is dropped with the connection.
      cacheObserver = null;
    }
  };

  /**
   * BlinkTimer calls this tick at its interval once startStatusBlink schedules it. Each call
   * toggles the elapsed-time view, so one visible-and-hidden cycle takes two ticks.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        }
        else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkState = !blinkState;
      }
    }
  });

  // Progress updater.
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      // Re-posts itself every 1000 ms only while the service is playing. Once playback stops it is
      // not rescheduled, and refreshPlaybackUi starts it again, for example on the Playing
      // broadcast.
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          // A position of -1 means the service has none. The bar is still given -1, which
          // ProgressBar clamps to its minimum, and the time label shows 0:00.
          if (position != -1) {
            seekBar.setProgress(position);
            setElapsedTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setElapsedTimeText("0:00");
          }

          // Update position again in one second.
          if (audioService.isPlaying()) {
            // The runnable is posted on the seek bar, so it runs on the UI thread.
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds text that describes the audio item.
   *
   * The format is: title (artist, album, year), followed by the URL for web streams.
   *
   * @param item - the item to describe.
   * @return the localized "listening to" text.
   */
  private String buildTrackDescription(AudioItem item) {
    // Starts empty, so a null item, or one with neither a title nor a URL, yields only the
    // "listening to" wrapper around an empty string.
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Extras go in parentheses in the order artist, album, year, and each is added only when
        // non-empty. For example, title "Song" with artist "A" and year "1999" gives "Song (A,
        // 1999)". Album "B" with year "2001" gives "Song (B, 2001)". Year alone gives "Song
        // (2001)".
        if (hasArtist || hasAlbum || hasYear) {
          String text = title + " (";
          if (hasArtist) {
            text = text + artist;
            if (hasAlbum) {
              text = text + ", " + album;
            }
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          else if (!hasAlbum) {
            if (hasYear) {
              text = text + year;
            }
          }
          else {
            text = text + album;
            if (hasYear) {
              text = text + ", " + year;
            }
          }
          title = text + ")";
        }
        // For web streams the URL follows the title after one space. For example, "Song (A)" with
        // URL u becomes "Song (A) u". Other items keep just the title.
        description = item.isWebStream() ? (title.length() > 0 ? title + " " : title) + item.url : title;
      }
      else {
        // Without a title, the URL on its own becomes the description.
        String url = item.url;
        if (url != null && url.length() > 0) {
          description = item.url;
        }
      }
    }
    // The description is formatted into the listening_to string resource as its argument.
    return getString(R.string.listening_to, description);
  }

  /**
   * This method checks the permission needed to write to the external storage.
   *
   * @param requestId - the request to identify which sound type is being set
   * @param trackIndex - the track index of the item in the playlist.
   */
  private void setSoundWithPermission(int requestId, int trackIndex) {
    // Save the request so that it can be resent after we get permission.
    this.pendingPermissionRequest = requestId;
    // The request is stored before any dialog, so the rationale callbacks,
    // onRequestPermissionsResult and onActivityResult can all find it.
    this.pendingPermissionTrack = trackIndex;

    // Without WRITE_EXTERNAL_STORAGE, the request either shows a rationale dialog first or asks
    // the system directly. In both cases the answer arrives in onRequestPermissionsResult with the
    // request id as its request code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // We need to show an explanation as to why we need the permission.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The positive button asks for the permission. The negative button, or the back key, drops
        // the pending request.
        showPermissionRationale(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // pendingPermissionRequest equals requestId at this point, so the system answer
                // uses the same 1, 2 or 3 code.
                ActivityCompat.requestPermissions(Audio469166.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                return;
              default:
                // Reset the pending permission request.
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
                return;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            // Reset the pending permission request.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
          }
        });
        return;
      }
      // The early return keeps the pending fields set until the permission result resets them.
      ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
      return;
    }

    // We already have the write permission.  Set the sound.
    switch (requestId) {
      // Request ids map to RingtoneManager types: 1 is ringtone, 2 is notification and 3 is alarm.
      // Any other id sets nothing and only clears the pending request.
      case 1:
        setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }

    // Reset the pending permission request.
    pendingPermissionRequest = -1;
    // Clears the pending request on the already-granted path, matching the resets done by the
    // dialog and result callbacks.
    pendingPermissionTrack = -1;
  }

  /**
   * Asks the playlist manager to load the saved playlist if it is not older than the given age.
   */
  private void loadPlaylistWithMaxAge(long maxAgeMillis) {
    // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
    // PlaylistManagerReceiver. NOT_LOADED leads to expandPlaylist. onCreate passes 0 instead of
    // the one-day limit when a track-info dialog was showing or being fetched.
    Intent intent = new Intent("com.music.akhilsongs.Audio469166.PlaylistManager.action.LOAD", null, this,
        Audio469166_PlaylistManager.class);
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.FILENAME", "Audio469166_playlist.json");
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track info fields from the item and its Shoutcast status.
   */
  private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
    String status;
    // The comparison is by identity, so only the shared ShoutcastInfo.empty() instance counts as
    // having no status.
    if (info != null && info != ShoutcastInfo.empty()) {
      String separator = System.getProperty("line.separator");
      // The current song is placed under the item title with one blank line between them. It is
      // added only when the station reports a song title.
      trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + separator + separator + info.getSongTitle() : item.title;
      // Builds five lines: online or offline, current and unique listeners, peak listeners, max
      // listeners and bitrate, joined by the platform line separator.
      status = new StringBuilder()
          .append(getString(info.streamStatus != 0 ? R.string.metadata_status_online
              : R.string.metadata_status_offline)).append(separator)
          .append(getString(R.string.metadata_current_listeners,
              info.currentListeners, info.uniqueListeners)).append(separator)
          .append(getString(R.string.metadata_peak_listeners,
              info.peakListeners)).append(separator)
          .append(getString(R.string.metadata_max_listeners,
              info.maxListeners)).append(separator)
          .append(getString(R.string.metadata_bitrate, info.bitrate))
          .toString();
    }
    else {
      trackInfoTitle = item.title;
      status = "";
    }
    trackInfoShoutcast = status;
    // This path never has artist, album or year, so those fields are blanked and onPrepareDialog
    // hides their rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Displays track info on the main thread.
   */
  private void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
    // Cleared at once, so a state save from here on no longer reports a fetch in progress.
    this.trackInfoTask = null;
    this.pendingTrackInfoItem = null;
    if (handler != null) {
      // The dialog work is posted to the handler, because this method is also reached from task
      // listener callbacks.
      handler.post(new Runnable() {
        @Override
        public final void run() {
          // Removes progress dialog 3 before showing dialog 2. showDialog calls onPrepareDialog,
          // which reads the fields fillTrackInfo has just set.
          removeDialog(3);
          fillTrackInfo(item, info);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewStatus(item.url);
        }
      });
    }
  }

  /**
   * Shows the current shuffle setting on the toolbar.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    // SHUFFLE keeps the current drawable and only tints it with the accent color. SEQUENTIAL
    // resets the shuffle drawable and uses the toolbar accent. Any other value gets the same look
    // as SEQUENTIAL and returns early.
    ImageButton indicator = findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      int color;
      switch (shuffleMode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = this.toolbarAccentColor;
          break;
        case SHUFFLE:
          color = this.accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Internal shuffle handler that updates the playlists, the icon and the saved preference.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String alertText) {
    // Update the requested playlist.
    if (this.playlist != null) {
      // shuffle() runs on every switch to SHUFFLE, so each time shuffle is turned on a fresh order
      // is built.
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    // Update the service playlist as well.
    Playlist servicePlaylist;
    // The service may hold its own playlist object, so its mode is updated separately from ours.
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    }
    else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;

      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Reuse our shuffle order if it fits the service playlist.
        boolean shuffleCopied = false;
        // Our shuffled order is copied into a new list when the service list is empty or has the
        // same size. For example, 10 shuffled entries against 10 service items are copied, while
        // 10 against 12 leads the service playlist to shuffle itself.
        if (this.playlist != null && this.playlist.shuffledItems != null
            && (servicePlaylist.items == null || servicePlaylist.items.size() == 0 || this.playlist.shuffledItems.size() == servicePlaylist.items.size())) {
          servicePlaylist.shuffledItems = new ArrayList<>(this.playlist.shuffledItems);
          shuffleCopied = true;
        }
        if (!shuffleCopied) {
          servicePlaylist.shuffle();
        }
      }
    }

    // Update icon next to the title.
    updateShuffleIcon(shuffleMode);

    // Save the shuffle mode in preferences.
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The mode is stored by enum name. readSavedShuffleMode parses it back with valueOf.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so the saved mode is on disk before the toast shows.
        editor.commit();
      }
    }

    // Let the user know that shuffle is on or off.
    if (alertText != null && alertText.length() > 0) {
      this.showToast(alertText);
    }
  }

  /**
   * Shows the current repeat setting on the toolbar.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    // ONE_TRACK swaps in the repeat-one drawable. OFF and ALL_TRACKS use the plain repeat
    // drawable, and only ONE_TRACK and ALL_TRACKS get the accent tint.
    ImageView indicator = findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      int color;
      switch (repeatMode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = this.toolbarAccentColor;
          break;
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = this.accentColor;
          break;
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
          color = this.accentColor;
          break;
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Internal repeat handler that updates the service, the playlist, the icon and the saved preference.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String alertText) {
    // The service is told directly. The activity's playlist, the icon and the saved preference
    // follow.
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    // Update indicator next to the title.
    updateRepeatIcon(repeatMode);

    // Save the repeat mode in preferences.
    SharedPreferences prefs = getAppPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    // Let the user know the new repeat mode.
    if (alertText != null && alertText.length() > 0) {
      this.showToast(alertText);
    }
  }

  /**
   * Displays a dialog with a String and OK and Cancel buttons.
   *
   * @param request - the message to display.
   * @param onClickListener - event handler for OK or Cancel
   * @param onCancelListener - event handler for pressing the back key.
   */
  private void showPermissionRationale(String request, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
    // Both buttons share one click listener, which tells them apart by the which argument. The
    // back key goes to the cancel listener instead.
    AlertDialog dialog = new AlertDialog.Builder(this)
        .setMessage(request)
        .setPositiveButton(android.R.string.ok, onClickListener)
        .setNegativeButton(android.R.string.cancel, onClickListener)
        .setOnCancelListener(onCancelListener)
        .create();

    dialog.show();
  }

  /**
   * Shows the play or the pause button.
   *
   * The pause button is shown only if playing and the service plays this playlist.
   */
  private void updatePlayPauseButtons(boolean setPlaying) {
    // The pause button shows only when the caller reports playing and the service plays this
    // playlist. In every other case the play button shows, so exactly one of the two is visible
    // when both exist.
    boolean isPlaying = setPlaying && isPlayingThisPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      pauseButton.setVisibility(View.GONE);
    }
  }

  /**
   * Returns true if the file exists in the audio cache folder.
   */
  private boolean cacheFileExists(String fileName) {
    // Returns false when the cache service is not bound or the name is null or empty. Otherwise
    // the path is resolved by the cache service and checked on disk.
    return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
  }

  /**
   * Returns true if this is a new status from Shoutcast.
   */
  private boolean isNewStatus(String url) {
    // A null URL never counts as new.
    return url != null && !url.equals(this.lastStatusHtml);
  }

  /**
   * This method asks for the permission needed to write the system settings.
   *
   * @param requestId - the request to identify which sound type is being set
   * @param trackIndex - the track index of the item in the playlist.
   */
  private void setSoundWithSettingsPermission(int requestId, int trackIndex) {
    // Save the request so that it can be resent after we get permission.
    this.pendingPermissionRequest = requestId;
    this.pendingPermissionTrack = trackIndex;

    // Used when the app may not yet write system settings. The positive button opens the system
    // write-settings screen, and the stored request resumes in onActivityResult.
    showPermissionRationale(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // Scopes the settings screen to this package by its package: URI.
            intent.setData(Uri.parse("package:com.music.akhilsongs"));
            // Request code 50 is the one onActivityResult checks on return.
            startActivityForResult(intent, 50);
            return;
          }
          default:
            // Reset the pending permission request.
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
            return;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        // Reset the pending permission request.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * Hands the loaded playlist to the audio service, keeping the service's current track.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Hands newPlaylist to the service. When the service playlist is not our own object, or
    // differs from ours in any field or current index, newPlaylist's current index is first moved
    // to the service's current item, so playback position is kept across a reload.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Runs before the playlists are compared.
        Playlist.checkState();
        Playlist currentPlaylist = this.playlist;
        // Stays true only when our playlist is the service's object, or equals it field by field
        // including the current index.
        boolean same = true;
        if (currentPlaylist != servicePlaylist) {
          if (currentPlaylist != null) {
            if (!ObjectUtils.areEqual(servicePlaylist.title, currentPlaylist.title) || !ObjectUtils.areEqual(servicePlaylist.id, currentPlaylist.id)
                || !ObjectUtils.areEqual(servicePlaylist.expandPolicy, currentPlaylist.expandPolicy) || !ObjectUtils.areEqual(servicePlaylist.folder, currentPlaylist.folder)
                || !ObjectUtils.areEqual(servicePlaylist.shuffleMode, currentPlaylist.shuffleMode) || !ObjectUtils.areEqual(servicePlaylist.className, currentPlaylist.className)
                || !ObjectUtils.areEqual(servicePlaylist.repeatMode, currentPlaylist.repeatMode) || !ObjectUtils.areEqual(servicePlaylist.source, currentPlaylist.source)
                || !ObjectUtils.areEqual(servicePlaylist.items, currentPlaylist.items) || !ObjectUtils.areEqual(servicePlaylist.shuffledItems, currentPlaylist.shuffledItems)
                || servicePlaylist.getCurrentIndex() != currentPlaylist.getCurrentIndex()) {
              same = false;
            }
          }
          else {
            same = false;
          }
        }
        if (!same) {
          // A service playlist that does not match the new one belongs to another list. It is left
          // in place and nothing is handed over.
          if (!servicePlaylist.matches(newPlaylist)) {
            return;
          }
          // Find the service's current item in the new playlist.
          int index = servicePlaylist.getCurrentIndex();
          // The labelled block settles index. The service's own index is kept when it points at
          // the current item. Otherwise the current item is searched in the new list, first with
          // equals and then by URL.
          found: {
            if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                search: {
                  // First pass: whole-item equality.
                  if (newPlaylist.items != null && currentItem != null) {
                    int size = newPlaylist.items.size();
                    for (index = 0; index < size; index++) {
                      if (currentItem.equals(newPlaylist.items.get(index))) {
                        break search;
                      }
                    }
                  }
                  // Reached only when the equals pass found nothing.
                  index = -1;
                }
                if (index == -1) {
                  String url = currentItem.url;
                  if (newPlaylist.items != null && url != null) {
                    int size = newPlaylist.items.size();
                    for (index = 0; index < size; index++) {
                      // The second pass compares URLs ignoring case, so ".../Track.mp3" matches
                      // ".../track.mp3".
                      if (url.equalsIgnoreCase(newPlaylist.items.get(index).url)) {
                        // Breaking out of found keeps the matched index.
                        break found;
                      }
                    }
                    index = -1;
                  }
                  else {
                    index = -1;
                  }
                }
              }
              else {
                index = -1;
              }
            }
          }
          // An index of -1, or one out of range, leaves newPlaylist's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // Copies the live playback state into the new playlist, so a later save records what the
        // service is doing.
        newPlaylist.playerState = audioService.getState();
      }
      // Reached whenever the service and newPlaylist exist, including when the service had no
      // playlist yet.
      audioService.setPlaylist(newPlaylist);
      audioService.startIndex = 0;
    }
  }

  /**
   * Displays a short toast with the message.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text and only its text changes afterwards.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Sets up the accent colors and tints the music controls.
   */
  private void applyThemeColors(int toolbarColor) {
    // -1 means no toolbar color was supplied, so the accent comes from the toolbar theme. If that
    // theme reference resolves to 0, accentColor keeps its previous value, which starts as
    // 0xDFFFFFFF.
    if (toolbarColor == -1) {
      // Get the default accent color from the toolbar theme.
      int themeRef = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
      if (themeRef != 0) {
        toolbarColor = ThemeAttrs.accentOf(ThemeAttrs.resolveTheme(this, themeRef));
        this.accentColor = toolbarColor;
      }
    }
    else {
      this.accentColor = toolbarColor;
    }

    // Toolbar-placed indicators need a tint that reads against the toolbar, so tintFor derives one
    // from the toolbar theme and the accent. Without a theme the plain accent is used.
    this.toolbarAccentColor = this.accentColor;
    int themeRef = ThemeAttrs.resolveThemeRef(this, R.attr.toolbar_theme);
    if (themeRef != 0) {
      this.toolbarAccentColor = ThemeAttrs.tintFor(ThemeAttrs.resolveTheme(this, themeRef), this.accentColor);
    }

    // The play, pause, previous and next buttons and both time labels get the accent color. Only
    // the shuffle and repeat indicators get the toolbar tint.
    ImageView imageView = findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleText = findViewById(R.id.track_title);
    if (titleText != null) {
      titleText.setTextColor(this.accentColor);
    }
    TextView timeView = findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(this.accentColor);
    }
    imageView = findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
    }
    imageView = findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
    }
    timeView = findViewById(R.id.time_total);
    if (timeView != null) {
      timeView.setTextColor(this.accentColor);
    }
  }

  /**
   * Sets a track as ringtone, notification or alarm sound.
   *
   * @param type - this value can be 1 for a ringtone, 2 for a notification sound, or 4 for an alarm
   */
  private void setAsSystemSound(int trackIndex, int type) {
    // No point in going on if we have no external storage.
    if (!isExternalStorageMounted()) {
      // Checks run in order: external storage, playlist, index, live stream, then phone for
      // ringtones. Each failure shows a long toast and returns, so the service is started only
      // when all checks pass.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    AudioItem audioItem;
    // An out-of-range index yields a null item and the "could not get selected item" message.
    if (this.playlist.isValidIndex(trackIndex)) {
      audioItem = this.playlist.getItem(trackIndex);
    }
    else {
      audioItem = null;
    }
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Live streams can't be system sounds.
    if (audioItem.type.isLive()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }

    // Not a phone.  Not a ringtone.
    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // Run the service to set the sound.
    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
    // The service receives the item, the playlist folder and the RingtoneManager type. It reports
    // back through the RINGTONE_SET and ERROR broadcasts that SetRingtoneReceiver listens for.
    ringtoneIntent.putExtra("com.music.akhilsongs.SetRingtoneService.AUDIO_ITEM", audioItem);
    ringtoneIntent.putExtra("com.music.akhilsongs.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    ringtoneIntent.putExtra("com.music.akhilsongs.SetRingtoneService.RINGTONE_TYPE", type);
    startService(ringtoneIntent);
  }

  private void setTotalTimeText(String text) {
    if (this.totalTimeView == null) {
      this.totalTimeView = this.findViewById(R.id.time_total);
    }
    if (this.totalTimeView != null) {
      this.totalTimeView.setText(text);
    }
  }

  /**
   * This method starts playing a track in the current playlist.
   */
  private void playTrackAt(int trackIndex) {
    // The current index moves even when playback below does not start, so the list selection still
    // follows the tap.
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(trackIndex);
    }

    RecyclerAdapter adapter = (RecyclerAdapter) this.recyclerView.getAdapter();
    // Playback starts only when the adapter has an item at that index and the service is
    // connected.
    if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && this.audioService != null) {
      this.audioService.setPlaylist(playlist);
      this.audioService.startIndex = 0;
      this.audioService.setAutoStart(false);

      // The action and class come from the service itself. The same intent is reused for
      // bindService when the connection is missing.
      Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      serviceIntent.putExtra("com.music.akhilsongs.extra.TRACK_INDEX", trackIndex);
      startService(serviceIntent);
      // Nulling titleView makes refreshPlaybackUi's title check true, so the new track's title
      // replaces the old one.
      titleView = null;
      // Without a bound service, binding is requested. onServiceConnected then refreshes the UI,
      // so the early return skips the refresh here.
      if (!serviceBound) {
        this.bindRequested = true;
        bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      // Update our status.
      refreshPlaybackUi();
    }
  }

  /**
   * Sets the elapsed time text next to the seek bar.
   */
  private void setElapsedTimeText(String text) {
    if (this.currentTimeView == null) {
      this.currentTimeView = this.findViewById(R.id.time_current);
    }
    if (this.currentTimeView != null) {
      this.currentTimeView.setText(text);
    }
  }

  private static String getEventName() {
    // Lower-cases "Audio" and appends "_event", giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Returns a label to describe the sound type.
   *
   * @param type - this value can be 1 for a ringtone, 2 for a notification sound, or 4 for an alarm
   */
  private String getSoundTypeLabel(int type) {
    String description;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        description = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        description = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        description = getString(R.string.alarm_sound);
        break;
      default:
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, which setAsSystemSound does not catch.
        throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
    }
    return description;
  }

  private void setTrackTitle(String text) {
    // statusText is updated even when no view is found, so the text still reaches the saved
    // instance state and is restored in onCreate.
    statusText = text;
    if (this.titleView == null) {
      this.titleView = this.findViewById(R.id.track_title);
    }
    if (this.titleView != null) {
      this.titleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to expand the playlist from the track resources.
   */
  private void expandPlaylist() {
    // The manager expands the playlist from the track resource arrays, broadcasts
    // PLAYLIST_EXPANDED or ERROR, and is asked to save the result afterwards.
    Intent intent = new Intent("com.music.akhilsongs.Audio469166.PlaylistManager.action.EXPAND", null,
        this.getApplicationContext(), Audio469166_PlaylistManager.class);

    // A template playlist with the fixed id, the automatic expand policy and the effective modes
    // is stored in the manager's current-playlist slot before the service starts.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Audio469166/playlist_0";
    builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
    builder.shuffleMode = getEffectiveShuffleMode();
    builder.repeatMode = getEffectiveRepeatMode();
    builder.className = getClass().getName();
    Audio469166_PlaylistManager.setCurrentPlaylist(builder.build());

    // Tell the playlist manager which resources to use to expand the playlist.
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio469166_track_files);
    // Resource array ids are passed rather than the arrays themselves, and the manager reads the
    // arrays through them.
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio469166_track_titles);
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio469166_track_descriptions);
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio469166_track_types);
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.FILENAME", "Audio469166_playlist.json");
    // Saved to the same JSON file that loadPlaylistWithMaxAge reads.
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    // The refresh animation runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR
    // with status ERROR_EXPANDING.
    startService(intent);

    // Turn on the progress button in the action bar.
    this.startRefreshAnimation();
  }

  /**
   * Updates the list from the playlist and starts a requested track.
   */
  private void refreshPlaylistView() {
    // Returns early when the recycler is missing, which leaves autoPlayTrack and playFirstOnLoad
    // untouched.
    if (recyclerView == null) {
      return;
    }
    // The adapter is created once. Later calls only swap its playlist.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new RecyclerAdapter(this, this, this, playlist));
    }
    else {
      RecyclerAdapter adapter = (RecyclerAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    // Restore the position of the list.
    restoreListScroll();

    // Autoplay needs both a playlist and a connected service. Otherwise the requests stay pending
    // for onServiceConnected.
    if (playlist != null && this.audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean servicePlaylistMatches = playlist.matches(this.audioService.getPlaylist());
        // The && binds tighter than ||, so this reads "started, or paused on a different
        // playlist". A service paused on this same playlist keeps its place and is not restarted.
        if (this.audioService.isStarted() || this.audioService.isPaused() && !servicePlaylistMatches) {
          playTrackAt(autoPlayTrack);
        }
        // Cleared whether or not playback started, so the requested track is tried only once.
        autoPlayTrack = -1;
      }
      else {
        // With nothing requested, the method returns before clearing playFirstOnLoad.
        if (!playFirstOnLoad) {
          return;
        }
        boolean servicePlaylistMatches = playlist.matches(this.audioService.getPlaylist());
        if (this.audioService.isStarted() || this.audioService.isPaused() && !servicePlaylistMatches) {
          playTrackAt(0);
        }
      }
      // Runs after either branch above, so the first-track request is also spent once the service
      // has been asked.
      playFirstOnLoad = false;
    }
  }

  private SharedPreferences getAppPrefs() {
    // A named file shared by any activity that opens the same name, unlike getPreferences, which
    // saveListScroll uses per activity.
    return getSharedPreferences("com.music.akhilsongs.AudioActivity", Context.MODE_PRIVATE);
  }

  /**
   * Gets the current effective repeat mode: the saved preference, else the playlist's,
   * else the service's, else OFF.
   */
  private Playlist.RepeatMode getEffectiveRepeatMode() {
    // The saved value is consulted first. The playlist's mode, the service's mode and OFF are used
    // only when readSavedRepeatMode returns null.
    Playlist.RepeatMode repeatMode = readSavedRepeatMode();
    if (repeatMode == null) {
      if (playlist != null) {
        repeatMode = playlist.repeatMode;
      }
      else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      }
      else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }

  /**
   * Gets the current effective shuffle mode: the saved preference, else the playlist's,
   * else the service's, else SEQUENTIAL.
   */
  private Playlist.ShuffleMode getEffectiveShuffleMode() {
    Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Returns the saved repeat mode, or null if there are no preferences.
   */
  private Playlist.RepeatMode readSavedRepeatMode() {
    SharedPreferences prefs = getAppPrefs();
    // Returns OFF when nothing was saved. A saved name that is not a RepeatMode constant makes
    // valueOf throw IllegalArgumentException.
    return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
        : null;
  }

  /**
   * Returns the saved shuffle mode, or null if there are no preferences.
   */
  private Playlist.ShuffleMode readSavedShuffleMode() {
    SharedPreferences prefs = getAppPrefs();
    // Returns SEQUENTIAL when nothing was saved. A saved name that is not a ShuffleMode constant
    // makes valueOf throw IllegalArgumentException.
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Restore the previous scroll position.
   */
  private void restoreListScroll() {
    // Per-activity preferences. A missing listIndex defaults to 0, the top of the list.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Save the current scroll position and player state.
   */
  private void saveListScroll() {
    if (layoutManager != null) {
      // Uses the first fully visible row. The call returns -1 when no row is fully visible, for
      // example on an empty list, and that is stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
          if (playlist != null) {
            // The playlist's player state name and current index are stored alongside the scroll
            // position.
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // Synchronous write. onPause calls this, so the position is on disk before the activity
          // may be killed.
          editor.commit();
        }
      }
    }
  }

  /**
   * Resets the seek bar and the elapsed time.
   */
  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = findViewById(R.id.seekbar);
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setElapsedTimeText("0:00");
  }

  /**
   * Returns true if the audio service is playing this playlist.
   */
  private boolean isPlayingThisPlaylist() {
    // "This playlist" means Playlist.matches, not the same object, so a reloaded copy still
    // counts.
    return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
  }

  /**
   * Returns true if we can modify system settings.  Before API 23 this is always allowed.
   */
  private boolean canWriteSettings() {
    // From API 23 (M), writing system settings needs the special write-settings grant. Earlier
    // versions allow it.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Returns true unless the device is known to have no phone.
   */
  private boolean isPhoneCapable() {
    TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as phone-capable. Only PHONE_TYPE_NONE rules out setting a
    // ringtone.
    return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Starts blinking the elapsed time, unless it already blinks.
   */
  private void startStatusBlink() {
    // The running flag keeps a second call from scheduling a second chain of ticks. The first tick
    // comes one interval later.
    if (blinker != null && !blinker.running) {
      blinker.handler.postDelayed(blinker.tick, blinker.intervalMillis);
      blinker.running = true;
    }
  }

  /**
   * Returns true if external storage is mounted for reading and writing.
   */
  private static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED passes, so read-only storage cannot receive a system sound file.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Starts the animation in the refresh item, or remembers to start it once the item exists.
   */
  private void startRefreshAnimation() {
    // With the item present the animation starts now. Without it, progressActive defers the start
    // until onCreateOptionsMenu.
    if (this.refreshMenuItem != null) {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      progressActive = false;
    }
    else {
      // Deferred, because the options menu has not been created yet.
      progressActive = true;
    }
  }

  /**
   * Stops the animation in the refresh item.
   */
  private void stopRefreshAnimation() {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    // Cleared in both cases, so a deferred start is dropped too.
    progressActive = false;
  }

  /**
   * Updates the seek bar, times, title and buttons from the audio service.
   */
  private void refreshPlaybackUi() {
    // Looked up on every call, because onStop nulls the cached seekBar.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      // Full sync happens only when the service plays this playlist. Otherwise the controls are
      // reset below.
      if (audioService != null && isPlayingThisPlaylist()) {
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          // The seek bar's max is the track duration, in the same units as getPosition, so
          // progress maps directly to position.
          seekBar.setMax(audioService.getDuration());

          // Set the current track name.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTitle());
          }

          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setElapsedTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(0);
            setElapsedTimeText("0:00");
          }

          int duration = audioService.getDuration();
          setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

          // Starts the once-per-second progress updater when playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // A new listener is set on every refresh. Only user drags act, and they seek the service
        // only when it plays this playlist. The time label follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingThisPlaylist()) {
                audioService.seekTo(progress);
              }
              setElapsedTimeText(TimeFormat.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar bar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // The service is missing or plays another playlist.
      seekBar.setEnabled(false);
      // Progress, times, buttons and title are all reset to their idle values, and blinking stops.
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setElapsedTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopStatusBlink();
      // The list is redrawn so rows reflect the reset state.
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Asks the playlist manager to save the current playlist.
   */
  private void savePlaylistToFile() {
    // The manager writes whatever playlist sits in its current-playlist slot to
    // Audio469166_playlist.json, so the next line must store ours first.
    Intent intent = new Intent("com.music.akhilsongs.Audio469166.PlaylistManager.action.SAVE", null, this,
        Audio469166_PlaylistManager.class);
    intent.putExtra("com.music.akhilsongs.PlaylistManager.extra.FILENAME", "Audio469166_playlist.json");
    Audio469166_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }

  private void updateModeIcons() {
    updateShuffleIcon(getEffectiveShuffleMode());
    updateRepeatIcon(getEffectiveRepeatMode());
  }

  private void stopStatusBlink() {
    // Needs the time view. It is left visible so a stop never leaves it hidden mid-blink.
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int index) {
    // A negative index means the click had no list position.
    if (index < 0) {
      return;
    }
    playTrackAt(index);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onItemContextMenu(ContextMenu menu, int itemId) {
    // Each added item's id is the track index, and its group encodes the action: 6 info, 1
    // ringtone, 2 notification, 3 alarm, 4 share. onContextItemSelected reads both back.
    if (this.playlist != null && this.playlist.isValidIndex(itemId)) {
      AudioItem audioItem = this.playlist.getItem(itemId);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        // The info entry is added only when the item exists. A null item gets the generic header
        // only.
        menu.add(6, itemId, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone entry also needs a phone, matching the check in setAsSystemSound.
      if (this.ringtoneAllowed && this.isPhoneCapable()) {
        menu.add(1, itemId, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationAllowed) {
        menu.add(2, itemId, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmAllowed) {
        menu.add(3, itemId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareAllowed) {
        menu.add(4, itemId, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio469166_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Same array that onCreate scans to find parentClassIndex.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Delegates to the shared static resolver with the "material" key.
    return parentResolver.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Back from asking for the write settings permission.
    if (requestCode == 50) {
      // The settings screen's result code is not used. The grant is read back with
      // canWriteSettings instead.
      if (canWriteSettings()) {
        // Continues to the storage-permission step only when a request and a track were both saved
        // before leaving for settings.
        if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
          setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
        }
      }
      else {
        // The grant was not given, so the saved request is dropped.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
      }
    }
    // Always forwarded, including for other request codes.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View v) {
    if (v == null) {
      return;
    }
    int id = v.getId();
    // Play hands the activity's playlist to the service and asks it to play the current index, or
    // 0 when there is no playlist. It does nothing until the service is connected.
    if (id == R.id.play) {
      if (this.audioService != null) {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        serviceIntent.putExtra("com.music.akhilsongs.extra.TRACK_INDEX", (this.playlist != null ? this.playlist.getCurrentIndex() : 0));
        serviceIntent.putExtra("com.music.akhilsongs.extra.PLAYER_TYPE", 0);
        startService(serviceIntent);
        getEventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // If the audio service plays this playlist, call the audio service.
      if (isPlayingThisPlaylist()) {
        // When the service plays this playlist, previous and next go to the service. Otherwise
        // they only move the playlist's current index and redraw the list, without starting
        // playback.
        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null) {
        // Back up a track in the playlist silently.
        this.playlist.previous();
        // Redraws so the moved selection shows.
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      // If the audio service plays this playlist, call the audio service.
      if (isPlayingThisPlaylist()) {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
      }
      else if (this.playlist != null) {
        // Advance a track in the playlist silently.
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggle the shuffle mode.
      if (getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        // Toggles between the two modes based on the effective mode, which is what the icon shows.
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
      }
      else {
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Cycle through the repeat modes.
      Playlist.RepeatMode effectiveRepeatMode = getEffectiveRepeatMode();
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each step.
      switch (effectiveRepeatMode) {
        case OFF:
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    int itemId = menuItem.getItemId();
    // An item id of -1 is passed to the superclass unhandled.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }

    int groupId = menuItem.getGroupId();
    // Group 6 opens progress dialog 3. Its onPrepareDialog starts the fetch for
    // pendingTrackInfoItem.
    if (groupId == 6) {
      // Show the track info dialog.
      if (this.playlist != null) {
        AudioItem item = this.playlist.getItem(itemId);
        if (item != null) {
          pendingTrackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }

    // Groups 1 to 3 set system sounds. Each checks the write-settings grant first: with it, the
    // storage permission flow runs, and without it, the settings screen opens.
    switch (groupId) {
      case 1:
        // Set the ringtone.
        if (this.ringtoneAllowed) {
          if (this.canWriteSettings()) {
            this.setSoundWithPermission(1, itemId);
          }
          else {
            this.setSoundWithSettingsPermission(1, itemId);
          }
        }
        break;

      case 2:
        // Set the notification sound.
        if (this.notificationAllowed) {
          if (this.canWriteSettings()) {
            this.setSoundWithPermission(2, itemId);
          }
          else {
            this.setSoundWithSettingsPermission(2, itemId);
          }
        }
        break;

      case 3:
        // Set the alarm sound.
        if (this.alarmAllowed) {
          if (this.canWriteSettings()) {
            this.setSoundWithPermission(3, itemId);
          }
          else {
            this.setSoundWithSettingsPermission(3, itemId);
          }
        }
        break;

      case 4:
        // Share the track.
        if (this.shareAllowed) {
          Intent sendIntent = null;
          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
              String description = buildTrackDescription(item);
              // Falls back to the activity title inside the "listening to" text when the
              // description is empty.
              String sharableText = description.length() == 0
                  ? getString(R.string.listening_to, ActivityTitles.getTitle(this, parentClassIndex)) : description;
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, sharableText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (sendIntent != null) {
            startActivity(sendIntent);
          }
        }
        break;

      case 11:
        // Download the item and play it when the download is done.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          // Download-then-play applies only to remote, non-live items.
          if (item != null && item.isRemote() && !item.type.isLive()) {
            // Each PendingIntent gets a fresh request code. With flags 0, a matching earlier
            // PendingIntent would otherwise be returned with its old extras, such as another track
            // index.
            int playRequestCode = RequestCodes.nextCode();
            String title = item.title;
            Intent playIntent = new Intent("com.music.akhilsongs.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.music.akhilsongs.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.music.akhilsongs.extra.PLAYER_TYPE", 0);
            // The playlist id and the manager's action prefix let the service find this playlist
            // when the download completes.
            playIntent.putExtra("com.music.akhilsongs.extra.PLAYLIST_ID", this.playlist.id);
            playIntent.putExtra("com.music.akhilsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio469166_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.music.akhilsongs.extra.TITLE", title);
            }

            // Lets the service reload the playlist before playing.
            Intent loadIntent = Audio469166_PlaylistManager.createLoadIntent(this, "Audio469166_playlist.json");
            // A nested PendingIntent lets the service ask the playlist manager to reload this
            // playlist's JSON file before playing.
            playIntent.putExtra("com.music.akhilsongs.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.nextCode(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // A bound cache service is called directly. Otherwise a DOWNLOAD intent with
              // AUTOPLAY and the play PendingIntent is sent to AudioCacheService.
              if (this.cacheService != null) {
                this.cacheService.startDownload(item.url, false, true, playPendingIntent);
              }
              else {
                Intent autoplayIntent = new Intent("com.music.akhilsongs.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                autoplayIntent.putExtra("com.music.akhilsongs.extra.FROM_URI", item.url);
                autoplayIntent.putExtra("com.music.akhilsongs.extra.AUTOPLAY", true);
                autoplayIntent.putExtra("com.music.akhilsongs.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(autoplayIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Download the item.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null && item.isRemote() && !item.type.isLive()) {
            // Plain download of a remote, non-live item, through an intent when the cache service
            // is not bound.
            if (cacheService == null) {
              Intent downloadIntent = new Intent("com.music.akhilsongs.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.music.akhilsongs.extra.FROM_URI", item.url);
              downloadIntent.putExtra("com.music.akhilsongs.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else {
              cacheService.requestDownload(item.url);
            }
          }
        }
        break;

      case 13:
        // Cancel a queued or running download.
        if (this.playlist != null && this.cacheService != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            String url = item.url;
            if (this.cacheService.cacheMap != null && url != null && url.length() > 0) {
              CacheItem.CacheState state = this.cacheService.cacheMap.getState(url);
              // Only queued or running downloads are cancelled. The FileDownloader intent carries
              // the URL, the current time and the cache file name.
              if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.music.akhilsongs.FileDownloader.action.CANCEL", null,
                    this.cacheService.getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.music.akhilsongs.extra.FROM_URI", url);
                cancelIntent.putExtra("com.music.akhilsongs.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.music.akhilsongs.extra.AUDIO_CACHE_FILENAME", this.cacheService.currentFileName);
                this.cacheService.startService(cancelIntent);
              }
            }
          }
        }
        break;

      case 14:
      case 15:
        this.playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause the item if the service plays it.
        if (this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(itemId)) {
          // Pause and stop act only when the service plays this playlist and the item is playable.
          // Both also clear startIndex and auto start first.
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;

      case 17:
        // Stop the item if the service plays it.
        if (this.audioService != null && this.playlist != null
            && this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(itemId)) {
          // Same guard as pause, but sends the service's stop action.
          this.audioService.startIndex = 0;
          this.audioService.setAutoStart(false);
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;

      case 18:
        // Rewind the item and its saved progress.
        if (this.audioService != null && this.playlist != null) {
          // Rewind seeks the service to 0 only when it plays this playlist. The saved cache
          // progress is reset to 0 in either case when the cache service exists.
          boolean refreshList = false;
          if (this.playlist.matches(this.audioService.getPlaylist()) && this.playlist.isItemPlayable(itemId)) {
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);
            this.audioService.seekTo(0);
            if (this.cacheService != null) {
              this.cacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
            }
            refreshList = true;
          }
          else if (this.cacheService != null) {
            // The service is not on this playlist, so only the stored progress is reset.
            this.cacheService.setItemProgress(this.playlist.getItemUrl(itemId), 0);
            refreshList = true;
          }

          if (refreshList) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Delete the item from the cache.
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(itemId);
          if (item != null) {
            // Deletion goes through the service when bound, or through a DELETE intent otherwise.
            if (cacheService == null) {
              Intent deleteIntent = new Intent("com.music.akhilsongs.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.music.akhilsongs.extra.FROM_URI", item.url);
              startService(deleteIntent);
            }
            else {
              cacheService.deleteItem(item.url);
            }
          }
        }
        break;

      default:
        // Unknown groups fall through to the superclass.
        return super.onContextItemSelected(menuItem);
    }
    // Every handled group reports true, even when its guards skipped the action.
    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // LocalBroadcastManager delivers only in-process broadcasts. The three receivers registered in
    // onStart use it.
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio469166_activity_title);

    // Set up the music controls at the bottom.
    ViewStub stub = findViewById(R.id.music_controls);
    // The music controls are inflated from a ViewStub. NO_ID leaves the inflated root with the id
    // from its own layout, and the stub is hidden if inflation returns null.
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Set up the play, etc. buttons.
    if (this.playButton == null) {
      // The play, pause, previous, next, shuffle and repeat buttons all route to onClick.
      this.playButton = this.findViewById(R.id.play);
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = this.findViewById(R.id.pause);
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton imageButton = this.findViewById(R.id.prev);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = this.findViewById(R.id.next);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = this.findViewById(R.id.indicator_shuffle);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }
    imageButton = this.findViewById(R.id.indicator_repeat);
    if (imageButton != null) {
      imageButton.setOnClickListener(this);
    }

    this.recyclerView = findViewById(R.id.recycler);
    // Fixed size lets RecyclerView skip re-measuring itself when items change.
    this.recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(layoutManager);

    // Get the index of this activity in the list of parent classes.
    if (parentClassIndex == -1) {
      // Matches the full class name against the package name plus each entry. For example, with
      // package com.music.akhilsongs, the entry "Audio469166" matches this class. No match leaves
      // -1.
      String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
      String myClassName = this.getClass().getName();
      String packagePrefix = getPackageName() + ".";
      int index = -1;
      for (int i = 0, iLen = classNames.length; i < iLen; i++) {
        if (myClassName.equals(packagePrefix + classNames[i])) {
          index = i;
          break;
        }
      }
      parentClassIndex = index;
    }

    boolean gettingTrackInfo;
    if (savedInstanceState != null) {
      // Restores dialog state. gettingTrackInfo is true when the dialog was showing or a fetch was
      // pending, and it later decides the playlist's max age.
      gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = gettingTrackInfo;
      lastStatusHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackInfoItem != null) {
        gettingTrackInfo = true;
      }
      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      // Restores the deferred animation request, the refresh item flag and the expandable flag.
      progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      gettingTrackInfo = false;
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // AutoPlayTrack defaults to -1, meaning none.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    playFirstOnLoad = false;

    // When the manager is not already loading, an expandable playlist is requested from the saved
    // file, and a fixed one is built now from resources. While it is loading, its broadcast will
    // deliver the playlist.
    if (!Audio469166_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Max age is one day normally, and 0 when the track-info dialog was showing or being
        // fetched.
        loadPlaylistWithMaxAge(!showingTrackInfo && !gettingTrackInfo ? MAX_AGE_MILLISECS : 0L);
      }
      else {
        // Build the fixed playlist from the track resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio469166/playlist_0";
        // RESOURCES marks this playlist as built from the track arrays rather than loaded.
        builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;
        Resources resources = getResources();
        builder.setTracks(resources.getStringArray(R.array.Audio469166_track_files),
            resources.getStringArray(R.array.Audio469166_track_titles),
            resources.getStringArray(R.array.Audio469166_track_descriptions),
            resources.getStringArray(R.array.Audio469166_track_types));
        builder.expandPolicy = Playlist.ExpandPolicy.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.className = getClass().getName();
        playlist = builder.build();
        // The view is refreshed immediately, since no broadcast will arrive for a resource-built
        // playlist.
        refreshPlaylistView();
      }
    }
    else {
      if (savedInstanceState == null) {
        // On a fresh start during loading, both flags are set from Playlist.isExpandable. After
        // recreation they come from the bundle instead.
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this);
      }
      // Shows the refresh animation when the manager is mid-expansion.
      if (Audio469166_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Makes the volume keys adjust the music stream on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));

    // Records the display rotation at creation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 asks for the theme accent until onToolbarSwatchReady supplies a toolbar color.
    applyThemeColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case 2:
        // The view is kept in trackInfoView so onPrepareDialog can refill it each time dialog 2
        // shows.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialogInterface, int whichButton) {
                Audio469166.this.showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialogInterface) {
                Audio469166.this.showingTrackInfo = false;
              }
            })
            .create();
        break;
      case 3: {
        // An indeterminate progress dialog. Cancelling it cancels the running task and discards
        // the dialog.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(this.getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancel a running track info task.
            if (Audio469166.this.trackInfoTask != null) {
              Audio469166.this.trackInfoTask.cancel(true);
              Audio469166.this.trackInfoTask = null;
              Audio469166.this.pendingTrackInfoItem = null;
              // removeDialog runs only when a task existed, so cancelling without a task leaves
              // the pending item set.
              removeDialog(3);
            }
          }
        });
        break;
      }
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Set up the share option.
    if (this.shareMenuAllowed) {
      // The share item is shown as an action with text and an icon, or removed when sharing from
      // the menu is off.
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        item.setIcon(R.drawable.ic_share_black_24dp);
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // Set up the refresh item if the playlist can be refreshed.
    if (refreshNeeded) {
      // The refresh item is kept only when refreshNeeded. A deferred animation request starts
      // here, now that the item exists.
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressActive) {
        this.startRefreshAnimation();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the superclass's three-argument overload with the inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdLoader.loadContentAd(this, findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // Cancel any pending task.
    if (trackInfoTask != null) {
      // Cancels the task so its callbacks do not run against a destroyed activity.
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    // Drops the service reference. Binding was already released in onStop.
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {
      case R.id.goto_current_track:
        // This item always shows the "no current track" toast.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // Saves the scroll position first, so restoreListScroll returns to it after the expanded
        // list arrives.
        saveListScroll();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        // Each repeat menu choice needs a playlist. Without one the item is left to the
        // superclass.
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (this.playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.share: {
        String text = "";
        // With a track in the service, sharing uses its title unless that title is the "no track"
        // text, and appends the stream URL for web streams. Otherwise it describes the playlist's
        // current item.
        if (this.audioService != null && this.audioService.hasTrack()) {
          String title = this.audioService.getTitle();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = this.audioService.getCurrentItem();
          if (audioItem != null && audioItem.isWebStream()) {
            if (text.length() > 0) {
              text = text + " ";
            }
            text = text + audioItem.url;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          text = buildTrackDescription(this.playlist.getCurrentItem());
        }

        // Empty text falls back to the "listening to" text with the activity title.
        String sharableText = text.length() == 0
            ? getString(R.string.listening_to, ActivityTitles.getTitle(this, parentClassIndex))
            : text;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, sharableText);
        startActivity(sendIntent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        // The shuffle menu choices apply the mode but return false, so the item also reaches
        // super.onOptionsItemSelected.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }
    // Unhandled items go to the superclass.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saved on every pause, so the list and player state survive if the process is killed.
    this.saveListScroll();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2 is refilled from the fields on every show. Each row's heading, line and text appear
    // only when its value is non-empty, so, for example, an empty artist hides all three artist
    // views.
    if (id == 2) {
      if (showingTrackInfo && trackInfoView != null) {
        // Set the title.
        TextView titleText = trackInfoView.findViewById(R.id.title_text);
        if (titleText != null) {
          // An empty title shows the "track has no title" text instead.
          titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
              : getString(R.string.track_has_no_title));
        }

        // Set the artist line.
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistView = trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistView != null) {
            artistView.setText(trackInfoArtist);
            artistView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistView != null) {
            artistView.setVisibility(View.GONE);
          }
        }

        // Set the album line.
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumView = trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumView != null) {
            albumView.setText(trackInfoAlbum);
            albumView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumView != null) {
            albumView.setVisibility(View.GONE);
          }
        }

        // Set the year line.
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearView = trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearView != null) {
            yearView.setText(trackInfoYear);
            yearView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearView != null) {
            yearView.setVisibility(View.GONE);
          }
        }

        // Set the Shoutcast line.
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastView != null) {
            shoutcastView.setText(trackInfoShoutcast);
            shoutcastView.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastView != null) {
            shoutcastView.setVisibility(View.GONE);
          }
        }

        // Set the description line.
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionView != null) {
            descriptionView.setText(trackInfoDescription);
            descriptionView.setVisibility(View.VISIBLE);

            // Restore the saved scroll position.
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // Scroll restore is tied to the description row, since that text is what makes the
            // dialog scroll.
            if (scrollView != null) {
              // Posted so the scroll runs after the new text has been laid out.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionView != null) {
            descriptionView.setVisibility(View.GONE);
          }
        }
      }
    }
    else if (id == 3) {
      // Dialog 3 starts the fetch for the pending item. With no item, it is removed and a toast is
      // shown instead.
      final AudioItem item = this.pendingTrackInfoItem;
      if (item != null) {
        // For live streams, the Shoutcast status is fetched only when isNewStatus reports the URL
        // as new. Otherwise the dialog shows with empty status.
        if (item.type.isLive()) {
          if (isNewStatus(item.url)) {
            // Fetch the Shoutcast status in the background.
            this.pendingTrackInfoItem = item;
            ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
              @Override
              public void onShoutcastInfo(ShoutcastInfo info) {
                showTrackInfoDialog(item, info);
              }

              @Override
              public void onStatus(String message, int code) {
                // Only the texts for codes -3 and -1 are kept.
                if (code == -3 || code == -1) {
                  lastStatusHtml = message;
                }
              }
            });
            // Stored so the progress dialog's cancel listener can cancel it.
            trackInfoTask = task;
            task.execute(item.url);
            return;
          }
          showTrackInfoDialog(item, ShoutcastInfo.empty());
          return;
        }

        // Kept set while the task runs, so a state save during the fetch records it.
        this.pendingTrackInfoItem = item;
        // The listener clears the task and pending item, removes the progress dialog, and falls
        // back to the item's own title and description when the fetched ones are empty.
        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
          @Override
          public void onTrackInfo(String title, String album, String artist, String year, String description) {
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
            trackInfoAlbum = album;
            trackInfoArtist = artist;
            trackInfoYear = year;
            trackInfoShoutcast = "";
            trackInfoDescription = description != null && description.length() > 0 ? description : item.description;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }
        };
        if (item.isAsset()) {
          // Read the metadata of an asset file.
          AssetMetadataTask task = new AssetMetadataTask(listener);
          trackInfoTask = task;
          try {
            String assetFilename = item.url;
            String folder = playlist.folder;
            // The asset path is joined with the playlist folder. For example, folder "music" with
            // "a.mp3" gives "music/a.mp3", and a null or empty folder gives "a.mp3".
            String fullPath = folder != null && !"".equals(folder) ? folder + "/" + assetFilename : assetFilename;
            // openFd throws IOException when the asset is missing or cannot be opened as a
            // descriptor. That case is handled below.
            task.execute(getAssets().openFd(fullPath));
            return;
          }
          catch (IOException e) {
            // On failure the dialog still appears, with the item's basic info and no Shoutcast
            // status.
            e.printStackTrace();
            trackInfoTask = null;
            this.pendingTrackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  fillTrackInfo(item, ShoutcastInfo.empty());
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }
            return;
          }
        }
        // Read the metadata of a remote file.
        StreamMetadataTask task = new StreamMetadataTask(listener);
        // Remote and other non-asset items are read by URL.
        trackInfoTask = task;
        task.execute(item.url);
        return;
      }
      // No item to describe, so the progress dialog is removed and a toast is shown.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
            Toast.makeText(Audio469166.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
          }
        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Check the item of the effective shuffle mode.
    MenuItem shuffleModeParent = menu.findItem(R.id.shuffle_mode);
    if (shuffleModeParent != null) {
      SubMenu submenu = shuffleModeParent.getSubMenu();
      if (submenu != null) {
        // Checks the submenu item that matches the effective mode, so the menu agrees with the
        // toolbar icons.
        MenuItem shuffleModeItem = submenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleModeItem != null) {
          shuffleModeItem.setChecked(true);
        }
      }
    }

    // Check the item of the effective repeat mode.
    MenuItem repeatModeParent = menu.findItem(R.id.repeat_mode);
    if (repeatModeParent != null) {
      SubMenu submenu = repeatModeParent.getSubMenu();
      if (submenu != null) {
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        // OFF is the default, so any mode besides ONE_TRACK and ALL_TRACKS checks the off item.
        int repeatModeItemId = R.id.repeat_mode_off;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatModeItemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatModeItemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }

        MenuItem repeatModeItem = submenu.findItem(repeatModeItemId);
        if (repeatModeItem != null) {
          repeatModeItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // The request codes are the same 1, 2 and 3 ids. An empty grantResults, as when the request
      // is interrupted, counts as denied and sets nothing.
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSystemSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        // Other request codes go to the superclass.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Reset the pending permission request.
    pendingPermissionRequest = -1;
    // Reset for every request code, so a denied request is not retried.
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are refreshed on restart.
    if (this.playlistExpandable) {
      AdLoader.clear();

      PlaylistStatus playlistStatus = Audio469166_PlaylistManager.getStatus(this);
      // An EXPANDED status re-expands from resources. A SAVED status reloads the file when it is
      // no older than a day.
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }

      // The saved playlist may be expired.  Load it if it is still fresh.
      if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(MAX_AGE_MILLISECS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set right before the superclass builds the retained object. onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    super.onSaveInstanceState(bundle);
    // The item is parcelled only while a fetch is pending. Its presence on restore marks track
    // info as in progress.
    if (pendingTrackInfoItem != null) {
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    bundle.putString("LastBad7Html", lastStatusHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog shows and its view exists. Otherwise the
    // previous trackInfoScrollY is not written.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    // These flags restore the refresh item and its animation after recreation.
    bundle.putBoolean("StartProgressWhenActionReady", progressActive);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();

    this.playbackType = PodcastPreferences.getPlaybackType(this);

    // Bind to the audio service.
    if (!this.serviceBound && !this.bindRequested) {
      // The flag is set before bindService, so a second onStart or a playTrackAt during a pending
      // bind does not bind again.
      this.bindRequested = true;
      // Binds with the START action and player type 0.
      Intent serviceIntent = new Intent("com.music.akhilsongs.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.music.akhilsongs.extra.PLAYER_TYPE", 0);
      bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // Set up the receiver for audio service broadcasts.
    if (audioServiceReceiver == null) {
      // Each receiver is registered only when its field is null. onStop unregisters it and nulls
      // the field, so start and stop stay paired.
      IntentFilter filter = new IntentFilter("com.music.akhilsongs.broadcast.STATE_CHANGED");
      filter.addAction("com.music.akhilsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.music.akhilsongs.broadcast.POSITION_CHANGED");
      filter.addAction("com.music.akhilsongs.broadcast.TRACK_CHANGED");
      filter.addAction("com.music.akhilsongs.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    // Set up the receiver for ringtone service broadcasts.
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.music.akhilsongs.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.music.akhilsongs.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    // Set up the receiver for playlist manager broadcasts.
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Refreshes the controls at once, and again when the service connects.
    this.refreshPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // Save the expandable playlist unless it is being saved already.
    if (this.playlistExpandable && !Audio469166_PlaylistManager.isSaving(this)) {
      // An expandable playlist is saved unless the manager is already saving.
      savePlaylistToFile();
    }

    if (cacheSyncTask != null) {
      // Cancelled with interruption allowed.
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound) {
      // Unbinds only after a completed connection and clears both flags, so the next onStart binds
      // again.
      unbindService(audioConnection);
      serviceBound = false;
      bindRequested = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped and looked up again after restart.
    this.titleView = null;
    this.seekBar = null;

    // Also clears any deferred animation request.
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
    // -1 means no swatch. Otherwise the music controls bar takes the toolbar swatch color.
    if (swatchColor != -1) {
      this.toolbarSwatchColor = swatchColor;

      // Match the music controls background to the toolbar.
      LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
      if (musicControlsLayout != null) {
        musicControlsLayout.setBackgroundColor(toolbarSwatchColor);
      }
    }
    // Always re-themes, with -1 falling back to the toolbar theme accent.
    this.applyThemeColors(toolbarColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    // Inflates audio_main as this activity's layout.
    setContentView(R.layout.audio_main);
  }

  /**
   * Receives broadcast events from the ringtone service.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.music.akhilsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.music.akhilsongs.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Receives broadcast events from the playlist manager.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // When the flag stays true, the loaded playlist is handed to the service again.
      boolean shouldRestartAudioService = true;
      if ("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The && binds tighter than ||, so the flag is cleared when there is no service, or when
        // the service's playlist does not match ours. The check uses our playlist before it is
        // replaced below.
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          shouldRestartAudioService = false;
        }
        // Modes are read before the replacement, so the saved preference (or the old playlist)
        // decides them rather than the loaded file.
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        // The manager leaves the loaded playlist in its current-playlist slot.
        Playlist localPlaylist = Audio469166_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Syncs with the service before the view refresh, so the list shows the service's
          // current track.
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          // Writes the loaded playlist, with the modes just applied, back to the file through the
          // manager.
          savePlaylistToFile();
          // A true flag implies a connected service, since a null service clears it above.
          if (shouldRestartAudioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          refreshPlaybackUi();

          // If the service is paused on this playlist, keep the playback status blinking.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startStatusBlink();
          }
        }
        // Returns whether or not a playlist was available.
        return;
      }

      // No saved playlist, so expand it from the resources.
      if ("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist, so it is built again from resources.
        expandPlaylist();
        return;
      }

      // Same handling as a load, minus the save request, because the expand intent already asked
      // for saving. The refresh animation stops here.
      if ("com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().matches(playlist)) {
          shouldRestartAudioService = false;
        }
        Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
        Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
        Playlist localPlaylist = Audio469166_PlaylistManager.getCurrentPlaylist();
        if (localPlaylist != null) {
          playlist = localPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          updateModeIcons();
          if (shouldRestartAudioService) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Stops even when no playlist came back.
        stopRefreshAnimation();
        return;
      }

      // PLAYLIST_SAVED needs no action. An ERROR stops the animation only when its status is
      // ERROR_EXPANDING.
      if (!"com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.music.akhilsongs.Audio469166.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusName = intent.getStringExtra("com.music.akhilsongs.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
          switch (playlistStatus) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Receives broadcast events from the cache service.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives broadcast events from the audio playback service.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // Ignore events for other playlists.
      if (!isPlayingThisPlaylist()) {
        // Broadcasts arriving while the service plays another playlist are ignored.
        return;
      }

      if ("com.music.akhilsongs.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.music.akhilsongs.extra.STATE");
        intent.getIntExtra("com.music.akhilsongs.extra.PLAYER_TYPE", 0);
        // valueOf throws NullPointerException when the state extra is missing, and
        // IllegalArgumentException for an unknown name.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          // Preparing shows the new title and the pause button, stops blinking and resets the
          // position to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTitle());
            }
            updatePlayPauseButtons(true);
            stopStatusBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setElapsedTimeText("0:00");
            break;
          // Stopped resets the seek bar and buttons and blanks the title, unless it already reads
          // "no track".
          case Stopped:
            resetSeekBar();
            updatePlayPauseButtons(false);
            stopStatusBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Playing runs a full refresh, which also restarts the progress updater.
          case Playing:
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopStatusBlink();
            break;
          // Paused shows the play button and blinks the elapsed time.
          case Paused:
            updatePlayPauseButtons(false);
            startStatusBlink();
            break;
          default:
            break;
        }

        // Update the list items.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Every state change redraws the list.
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }

      if ("com.music.akhilsongs.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing extra moves the bar to 0.
          int seekPosition = intent.getIntExtra("com.music.akhilsongs.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setElapsedTimeText(TimeFormat.format(seekPosition));
        }
        return;
      }

      if ("com.music.akhilsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.music.akhilsongs.extra.NOW_PLAYING_TEXT");
        // Empty text becomes "no track". Non-empty text is blanked while the service is stopped,
        // unless the title already reads "no track".
        if (text != null && text.length() != 0) {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
              && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        else {
          text = getString(R.string.no_track);
        }
        setTrackTitle(text);
        return;
      }

      // TRACK_CHANGED needs no work here. An ERROR shows its message in place of the title.
      if (!"com.music.akhilsongs.broadcast.TRACK_CHANGED".equals(action)
          && "com.music.akhilsongs.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.music.akhilsongs.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  /**
   * Synchronizes the cache states of the playlist items with the cached files and the player.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Audio469166 activity;

    @Override
    protected final Object doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      // Without a playlist or cache service the task does nothing and reports false.
      if (currentPlaylist != null && activity.cacheService != null) {
        String storageState = Environment.getExternalStorageState();
        // Read-only storage still counts as mounted, since the sync only checks whether files
        // exist.
        boolean mediaMounted = Environment.MEDIA_MOUNTED.equals(storageState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(storageState);
        // Queued downloads are re-requested only when a network is available.
        boolean networkAvailable = NetworkChecker.isNetworkAvailable();

        if (activity.audioService != null) {
          // Running states are compared against the service's current item only when it plays this
          // playlist. Otherwise the empty item stands in.
          boolean isCurrentPlaylist = activity.playlist.matches(activity.audioService.getPlaylist());
          AudioItem playingItem;
          if (isCurrentPlaylist) {
            playingItem = activity.audioService.getCurrentItem();
          }
          else {
            playingItem = AudioItem.empty();
          }

          int size = activity.playlist.size();
          changed = false;
          // Stops early when the task is cancelled.
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String itemUrl = audioItem.url;
              boolean itemRunning;
              if (playingItem != null && audioItem.url != null && playingItem.url != null) {
                // Items count as running when the AudioItem.baseName of both URLs match, ignoring
                // case.
                itemRunning = AudioItem.baseName(audioItem.url).equalsIgnoreCase(AudioItem.baseName(playingItem.url));
              }
              else {
                itemRunning = false;
              }

              if (activity.cacheService.hasItem(itemUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                // A flagged item whose file is gone, or storage unmounted, loses its flag.
                if (cacheItem.flag) {
                  // Clear the flag if the file is gone.
                  if (!(mediaMounted && activity.cacheFileExists(cacheItem.fileName))) {
                    activity.cacheService.setItemFlag(itemUrl, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // Flag the item if its file is present.
                  if (mediaMounted && activity.cacheFileExists(cacheItem.fileName)) {
                    // An unflagged DOWNLOADED item is flagged when its file exists, or reset to
                    // NONE when it does not.
                    activity.cacheService.setItemFlag(itemUrl, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued remote, non-live items are handed to the cache service again.
                if (networkAvailable && cacheState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isRemote() && !audioItem.type.isLive()) {
                    activity.cacheService.requestDownload(audioItem.url);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                    && (!isCurrentPlaylist || !itemRunning)) {
                  // A PLAYING or STREAMING state left on an item the player is not running becomes
                  // STOPPED.
                  activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // Mark the state of the item the player is running.
              if (isCurrentPlaylist && itemRunning) {
                CacheItem.CacheState newState;
                // The running item is marked STREAMING or PLAYING while the service plays, and
                // PAUSED while paused.
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  // Neither playing nor paused, so the item's state is left as it is.
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                // Both passes report any change, so the list is redrawn afterwards.
                activity.cacheService.setItemStatus(itemUrl, newState);
                changed = true;
              }
            }
          }
        }
        else {
          // No audio service.  Only check the downloaded files.
          int size = activity.playlist.size();
          // The same file checks as above, without touching running states.
          changed = false;
          for (int i = 0; i < size && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String itemUrl = audioItem.url;
              if (activity.cacheService.hasItem(itemUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(itemUrl);
                // A flagged item whose file still exists is skipped and counts as no change.
                if (cacheItem.flag) {
                  if (mediaMounted && activity.cacheFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.cacheService.setItemFlag(itemUrl, false);
                }
                else {
                  // Unflagged items are considered only when DOWNLOADED.
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (mediaMounted && activity.cacheFileExists(cacheItem.fileName)) {
                    activity.cacheService.setItemFlag(itemUrl, true);
                  }
                  else {
                    activity.cacheService.setItemStatus(itemUrl, CacheItem.CacheState.NONE);
                  }
                }
                // Reached for every item whose flag or status was just changed.
                changed = true;
              }
            }
          }
        }
      }
      // Autoboxed to Boolean for onPostExecute.
      return changed;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      // Unboxes the result from doInBackground.
      Boolean changed = (Boolean) result;
      // The list is redrawn only after an actual change and when the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
