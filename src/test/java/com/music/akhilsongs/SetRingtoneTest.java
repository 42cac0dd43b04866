/*
 * Exercises the context-menu actions of Audio469166 that set a track as the ringtone, notification
 * or alarm sound, or share it. setUp mounts external storage, grants write permission, launches
 * the activity and records the last segment of each RINGTONE_SET or ERROR local broadcast in
 * events. Per these tests, menu groups 1 to 3 are the three sound types and 4 is share; the second
 * argument of choose and item is the track row. Results are checked through RingtoneManager's
 * defaults and media-store flags, and copied bytes are compared with the assets; other tests deny
 * permissions, refuse the write-settings op or swap in an empty media store.
 */
package com.music.akhilsongs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
  /**
   * Passed as the permission-names extra when answer fakes the system's reply.
   */
  private static final String[] STORAGE = {WRITE_EXTERNAL_STORAGE};
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver registered in setUp with "RINGTONE_SET" or "ERROR", in arrival order.
   */
  private final List<String> events = new ArrayList<>();
  private AndroidSystem system;
  private Audio469166 activity;

  @Before
  public void setUp() {
    system = new AndroidSystem();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    activity = Robolectric.buildActivity(Audio469166.class).setup().get();
    system.settle();
    IntentFilter filter = new IntentFilter("com.music.akhilsongs.SetRingtoneService.RINGTONE_SET");
    filter.addAction("com.music.akhilsongs.SetRingtoneService.ERROR");
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The greedy pattern removes everything up to the last dot, so
        // "com.music.akhilsongs.SetRingtoneService.ERROR" becomes "ERROR".
        events.add(intent.getAction().replaceAll(".*\\.", ""));
      }
    }, filter);
  }

  /**
   * Sets the WRITE_SETTINGS app op for this uid and package to MODE_ALLOWED or MODE_ERRORED.
   */
  private void canWriteSettings(boolean allowed) {
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /**
   * Builds a fresh context menu for the track and returns its first item in the group, or null
   * when the activity added none; refusesWhatCannotBeASound relies on that null.
   */
  private MenuItem item(int group, int track) {
    ContextMenuBuilder menu = new ContextMenuBuilder(activity);
    activity.onItemContextMenu(menu, track);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  private void choose(int group, int track) {
    activity.onContextItemSelected(item(group, track));
    system.settle();
  }

  private void clickOk() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    system.settle();
  }

  /** Returns the file of the default sound of a type, checking that the media store flags it as that kind. */
  private File sound(int type, String flag) {
    // Queries the URI RingtoneManager holds as the type's default, asking for the file path and
    // the given flag; the flag must be 1, and the query fails if no default is set.
    Cursor cursor = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
        new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null);
    cursor.moveToFirst();
    assertEquals(1, cursor.getInt(1));
    return new File(cursor.getString(0));
  }

  private static byte[] asset(String name) throws IOException {
    // The path is relative to the working directory, so the tests must run from the module root.
    return Files.readAllBytes(Paths.get("src/main/assets/Audio469166", name));
  }

  @Test
  public void setsTheFirstTrackAsEachSound() throws IOException {
    String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
    String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
        MediaStore.Audio.AudioColumns.IS_ALARM};
    int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
    // For i = 0 to 2, group i + 1 is chosen on track 0, and the file must land in the matching
    // standard directory with the bytes of track1.wav.
    for (int i = 0; i < 3; i++) {
      choose(i + 1, 0);
      File file = sound(types[i], flags[i]);
      assertEquals(dirs[i], file.getParentFile().getName());
      assertArrayEquals(asset("track1.wav"), Files.readAllBytes(file.toPath()));
    }
    assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), events);
  }

  @Test
  public void copiesARemoteTrackOrReportsTheError() throws IOException {
    final byte[] bytes = asset("track2.wav");
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
      }
    });
    server.start();
    // Reads the activity's private playlist by reflection and points track 2 at the local server,
    // whose body is track2.wav.
    Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
    playlist.getItem(2).url = "http://localhost:" + server.getAddress().getPort() + "/remote.wav";
    choose(3, 2);
    server.stop(0);
    assertArrayEquals(bytes, Files.readAllBytes(sound(TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM).toPath()));
    // With the server stopped, setting the same track as notification fails: no default is set,
    // and an ERROR follows the earlier success.
    choose(2, 2);
    assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), events);
  }

  /** A media store that adds nothing, as one refuses a file it already holds. */
  public static class FullMediaStore extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      return null;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      return 0;
    }
  }

  @Test
  public void aSoundTheMediaStoreDoesNotAddIsAnError() {
    // Registers the empty store under the media store's authority for this test only.
    Robolectric.setupContentProvider(FullMediaStore.class, MediaStore.AUTHORITY);
    choose(1, 0);
    assertEquals(Arrays.asList("ERROR"), events);
  }

  @Test
  public void refusesWhatCannotBeASound() {
    // Row 3 is a live stream and is refused with a toast before anything is broadcast.
    choose(2, 3);
    assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    choose(3, 0);
    assertEquals("Unable to set the alarm sound: there is no external storage", ShadowToast.getTextOfLatestToast());
    // With no phone, the ringtone item is left out of the menu, so item returns null; events stays
    // empty through all three refusals.
    shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    assertNull(item(1, 0));
    assertEquals(0, events.size());
  }

  @Test
  public void asksForTheSettingsPermission() {
    canWriteSettings(false);
    choose(1, 0);
    clickOk();
    // The dialog's OK button starts the system write-settings screen for result with request code
    // 50.
    ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
    assertEquals(50, request.requestCode);
    // Result code 0 is passed both times, so the outcome must depend on the permission state at
    // return: nothing while still refused, and the ringtone once allowed.
    activity.onActivityResult(50, 0, null);
    system.settle();
    assertEquals(0, events.size());
    choose(1, 0);
    clickOk();
    canWriteSettings(true);
    activity.onActivityResult(50, 0, null);
    system.settle();
    sound(TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
  }

  /** Answers the last permission request as the system does. */
  private void answer(int result) {
    // The storage request must use code 2; the reply is routed through the activity's internal
    // "@android:requestPermissions:" dispatch with RESULT_OK (-1), as the system delivers it.
    assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
    Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, STORAGE)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 2, -1, data);
    system.settle();
  }

  @Test
  public void asksForTheStoragePermission() {
    // A denied answer sets nothing; once a rationale is due, choosing shows a dialog first, and
    // its OK makes a new request object.
    shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
    choose(2, 0);
    answer(PackageManager.PERMISSION_DENIED);
    assertEquals(0, events.size());
    shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
    choose(2, 0);
    Object asked = shadowOf(activity).getLastRequestedPermission();
    clickOk();
    assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());
    // Granting and then answering granted lets the pending notification request finish.
    shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    answer(PackageManager.PERMISSION_GRANTED);
    sound(TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
  }

  @Test
  public void sharesATrackOrTheActivity() {
    // Group 4 shares a track as ACTION_SEND with "Listening to" and the title; the toolbar's share
    // item uses the app name instead.
    choose(4, 1);
    Intent sent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("Listening to Second Song", sent.getStringExtra(Intent.EXTRA_TEXT));
    activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    assertEquals("Listening to Akhil Songs", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
  }
}
