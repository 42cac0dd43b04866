/*
 * Drives Audio469166 through Robolectric and checks both what AudioService reports and what the
 * activity shows. Each test first calls launch, then acts through small helpers: tapping a list
 * row, clicking a view, choosing a menu item, or letting main-looper time pass. Every helper ends
 * with system.settle() before the test asserts. The fields hold a fresh AndroidSystem and its
 * AudioService, created before each test, plus the controller and activity that launch sets, so
 * launch must run before any helper touches the activity. Some tests point a track at a local HTTP
 * server, or write a saved playlist, to reach the error and loading paths.
 */
package com.music.akhilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the tracks through the activity's controls as the user works them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
  /**
   * Created anew in startSystem before each test; the service is taken from it at the same time,
   * before any activity exists.
   */
  AndroidSystem system;
  AudioService service;
  /**
   * Null until launch runs; shuffleAndRepeatSurviveRestart replaces both c and a when it launches
   * a second time.
   */
  ActivityController<Audio469166> c;
  Audio469166 a;

  @Before
  public void startSystem() {
    system = new AndroidSystem();
    service = system.service(AudioService.class);
  }

  void launch() {
    // setup() takes the activity through create, start, resume and visible, so its views and menus
    // exist before any helper uses them.
    c = Robolectric.buildActivity(Audio469166.class).setup();
    a = c.get();
    system.settle();
  }

  void tap(int row) {
    RecyclerView list = a.findViewById(R.id.recycler);
    // RecyclerView binds view holders only during layout, so the list is measured and laid out at
    // a fixed 480 by 800 first; without this, findViewHolderForAdapterPosition returns null and
    // the click throws.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    list.findViewHolderForAdapterPosition(row).itemView.performClick();
    system.settle();
  }

  void click(int id) {
    a.findViewById(id).performClick();
    system.settle();
  }

  void menu(int id) {
    a.onOptionsItemSelected(new RoboMenuItem(id));
    system.settle();
  }

  void pass(int millis) {
    // Advances the paused main looper's clock and runs the delayed main-thread tasks that fall due
    // within the span, so playback-time effects can be observed without real waiting.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    system.settle();
  }

  String text(int id) {
    // Throws ClassCastException if the id names a view that is not a TextView.
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  /**
   * Checks the service state and the screen together: the shown title, the pause button visible
   * and the play button gone.
   */
  void assertPlaying(String title) {
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(title, text(R.id.track_title));
    assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void tappingRowPlaysIt() {
    launch();
    tap(1);
    assertPlaying("Second Song");
    // The second track is expected to last four seconds, which the total-time view shows as m:ss.
    assertEquals("0:04", text(R.id.time_total));
  }

  @Test
  public void pauseThenPlayResumes() {
    launch();
    tap(1);
    // Plays for 1500 ms, then pauses for 500 ms; on resume the position must lie in [1500, 2000),
    // so the paused time is not counted as playback.
    pass(1500);
    click(R.id.pause);
    assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    pass(500);
    // While paused, the current-time view is expected to be INVISIBLE at the 500 ms mark and
    // VISIBLE again once play is pressed.
    assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertPlaying("Second Song");
    assertEquals(View.VISIBLE, a.findViewById(R.id.time_current).getVisibility());
    assertTrue(service.getPosition() >= 1500 && service.getPosition() < 2000);
  }

  @Test
  public void seekBarMovesThePosition() {
    launch();
    tap(1);
    SeekBar bar = a.findViewById(R.id.seekbar);
    // Calls the listener directly with fromUser true, as a drag would; progress 3000 is read as
    // milliseconds, so the current time then shows "0:03".
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3000, true);
    system.settle();
    assertTrue(service.getPosition() >= 3000);
    assertEquals("0:03", text(R.id.time_current));
  }

  @Test
  public void nextAndPreviousChangeTheTrack() {
    launch();
    tap(0);
    click(R.id.next);
    assertPlaying("Second Song");
    click(R.id.prev);
    assertPlaying("First Song");
    // A refresh between prev and next must keep the current index, so next still moves from the
    // first to the second track.
    menu(R.id.refresh);
    click(R.id.next);
    assertPlaying("Second Song");
  }

  @Test
  public void repeatOneTrackPlaysItAgain() {
    launch();
    // The repeat indicator's first click turns on repeat of the current song, as the toast
    // confirms.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    tap(0);
    // 3500 ms is expected to run past the end of the first track, so the track must restart at
    // index 0 instead of advancing.
    pass(3500);
    assertPlaying("First Song");
    assertEquals(0, service.getPlaylist().getCurrentIndex());
  }

  @Test
  public void shuffleAndRepeatSurviveRestart() {
    launch();
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    menu(R.id.repeat_mode_all);
    // Tears the activity down fully and launches a new one; the menu's checked states are read
    // only after onPrepareOptionsMenu, so shuffle and repeat-all must come from kept state.
    c.pause().stop().destroy();
    launch();
    Menu options = shadowOf(a).getOptionsMenu();
    a.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    // Nothing has been played in this test, so going to the current track reports that there is
    // none.
    menu(R.id.goto_current_track);
    assertEquals("No current track", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackThatCannotBePreparedShowsTheError() throws IOException {
    launch();
    // Nothing is served at the track's URL.
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.start();
    // Port 0 lets the system choose a free port; row 2's URL is pointed at that server so
    // preparing the track fails.
    service.getPlaylist().getItem(2).url = "http://localhost:" + server.getAddress().getPort() + "/remote.wav";
    tap(2);
    // The server is stopped once the tap has settled; the state is Stopped and the error text
    // replaces the title.
    server.stop(0);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals("Unable to play Remote Song", text(R.id.track_title));
  }

  @Test
  public void lastTrackWrapsWithRepeatAllAndStopsWithRepeatOffInShuffleOrder() {
    launch();
    Playlist playlist = service.getPlaylist();
    // Clearing the sublist view removes every item after the second from the backing list, leaving
    // a two-track playlist.
    playlist.items.subList(2, playlist.size()).clear();
    menu(R.id.repeat_mode_all);
    tap(1);
    // With repeat-all on, 4500 ms from the second track is expected to pass its end and wrap to
    // the first.
    pass(4500);
    assertPlaying("First Song");
    menu(R.id.repeat_mode_off);
    menu(R.id.shuffle_mode_on);
    // Fixes the shuffle order to [1, 0] so the result does not depend on a random shuffle; index 0
    // is then last in that order, so with repeat off playback stops and the index stays 0.
    playlist.shuffledItems = new ArrayList<>(Arrays.asList(1, 0));
    pass(3000);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(0, playlist.getCurrentIndex());
  }

  @Test
  public void playForPlaylistNotHeldLoadsItFirst() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    // A one-element array lets the anonymous receiver hand the message back to the test.
    final String[] error = new String[1];
    IntentFilter filter = new IntentFilter("com.music.akhilsongs.broadcast.ERROR");
    // Adds the default category, so an error broadcast that carries it still matches the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        error[0] = intent.getStringExtra("com.music.akhilsongs.extra.ERROR_MESSAGE");
      }
    }, filter);
    // The play intent names the playlist by id and the manager's action prefix, and carries a
    // PendingIntent that starts the manager's load of the JSON file, for a service that does not
    // yet hold that playlist.
    String extra = "com.music.akhilsongs.extra.";
    Intent play = new Intent("com.music.akhilsongs.audio.action.PLAY", null, app, AudioService.class)
        .putExtra(extra + "TRACK_INDEX", 1)
        .putExtra(extra + "PLAYLIST_ID", "Audio469166/playlist_0")
        .putExtra(extra + "PLAYLIST_MANAGER_PREFIX", Audio469166_PlaylistManager.getActionPrefix())
        .putExtra(extra + "TITLE", "Second Song")
        .putExtra(extra + "PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 0, Audio469166_PlaylistManager.createLoadIntent(app, "Audio469166_playlist.json"), 0));
    // No saved playlist yet.
    app.startService(play);
    system.settle();
    // With no saved file, the load fails and the service broadcasts an error naming the requested
    // title.
    assertEquals("Unable to play Second Song", error[0]);
    // Builds and saves a two-track playlist under the same id and file name, so the same play
    // intent can now load it and play index 1.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.id = "Audio469166/playlist_0";
    builder.setTracks(new String[]{"track1.wav", "track2.wav"}, new String[]{"First Song", "Second Song"},
        new String[]{"", ""}, new String[]{"FILE", "FILE"});
    new Playlist.PlaylistLoader(builder.build()).save(app, "Audio469166_playlist.json");
    app.startService(play);
    system.settle();
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Second Song", service.getTitle());
  }
}
