/*
 * Runs the app in Robolectric from a script of steps and reports the final screen as text and as a
 * PNG. run marks storage mounted, builds an AndroidSystem, refuses the write-settings permission,
 * launches the activity, then performs each step and settles the system after it, so started
 * services, AsyncTasks and queued messages have finished before the next step looks at the screen.
 * Every report goes into the one shown buffer: the options and hold steps append their menus as
 * they happen, and describe appends the final state last. A relaunch replaces controller, so
 * activity() returns whichever instance is current.
 */
package com.music.akhilsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/**
 * The start: runs the app in Robolectric as Android would. It launches Audio469166, does the system's part
 * (AndroidSystem), performs the steps given in the system property "steps", separated by ';':
 * tap N, press ID (a view or a dialog button, by its id name), menu ID (an options item), options (open the
 * options menu and print it), hold N TITLE
 * (long-press row N and pick the context item TITLE), back, wait MILLIS, allow, deny (answer the pending
 * permission request or settings screen), relaunch (stop the activity and launch it anew);
 * then prints what the screen shows and saves it as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
  private AndroidSystem system;
  /**
   * Replaced by each launch; the AndroidSystem in system outlives it, so services keep their state
   * across a relaunch.
   */
  private ActivityController<Audio469166> controller;
  /**
   * Returned by run; steps and describe both append here, so menu printouts come before the final
   * screen lines.
   */
  private final StringBuilder shown = new StringBuilder();

  @Test
  public void start() throws IOException {
    // With no "steps" property the app is only launched and described.
    System.out.print(run(System.getProperty("steps", "")));
  }

  /**
   * Launches the app, performs the steps and returns what the screen shows.
   */
  public String run(String steps) throws IOException {
    // Set before the activity is built, so its startup already sees mounted external storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    system = new AndroidSystem();
    // Each run starts with the app not allowed to change system settings; only an allow step
    // answering the settings screen turns this on.
    writeSettings(false);
    launch();
    // Empty pieces, as in "tap 0;;back" or a trailing ';', are trimmed to nothing and skipped.
    for (String step : steps.split(";")) {
      step = step.trim();
      if (step.length() > 0) {
        perform(step);
        // Settling after every step lets intents, background tasks and looper messages finish, so
        // the next step acts on a finished state.
        system.settle();
      }
    }
    describe();
    save(new File("target/screen.png"));
    return shown.toString();
  }

  private void launch() {
    // setup takes the activity through create, start and resume and makes it visible; settling
    // then delivers any services it started.
    controller = Robolectric.buildActivity(Audio469166.class).setup().visible();
    system.settle();
  }

  private Audio469166 activity() {
    return controller.get();
  }

  private void perform(String step) {
    // The limit of three keeps spaces in a context item title: "hold 2 Set as ringtone" gives
    // "hold", "2", "Set as ringtone".
    String[] words = step.split(" ", 3);
    String verb = words[0];
    if (verb.equals("tap")) {
      row(Integer.parseInt(words[1])).performClick();
    }
    else if (verb.equals("press")) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // A showing dialog is searched first, so an id such as button1 hits its button; if the
      // dialog lacks the id, the activity's view is clicked.
      View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id(words[1])) : null;
      (view != null ? view : activity().findViewById(id(words[1]))).performClick();
    }
    else if (verb.equals("menu")) {
      // Skips the menu UI: the handler gets an item that carries only the id.
      activity().onOptionsItemSelected(new RoboMenuItem(id(words[1])));
    }
    else if (verb.equals("options")) {
      MenuBuilder menu = new MenuBuilder(activity());
      activity().onCreateOptionsMenu(menu);
      // Running both create and prepare makes the visibility and check marks that prepare sets
      // appear in the printout.
      activity().onPrepareOptionsMenu(menu);
      shown.append("options menu:");
      options(menu, "");
      shown.append('\n');
    }
    else if (verb.equals("hold")) {
      ContextMenuBuilder menu = new ContextMenuBuilder(activity());
      // Builds the menu the row's own context-menu listener would show for a real long press.
      row(Integer.parseInt(words[1])).createContextMenu(menu);
      shown.append("context menu:");
      MenuItem picked = null;
      for (int i = 0; i < menu.size(); i++) {
        shown.append(" [").append(menu.getItem(i).getTitle()).append(']');
        // Titles must match exactly; with no TITLE or no match the menu is only printed and
        // nothing is picked.
        if (words.length > 2 && words[2].contentEquals(menu.getItem(i).getTitle())) {
          picked = menu.getItem(i);
        }
      }
      shown.append('\n');
      if (picked != null) {
        activity().onContextItemSelected(picked);
      }
    }
    else if (verb.equals("back")) {
      Dialog dialog = ShadowDialog.getLatestDialog();
      // As the system back key does, a showing dialog is cancelled first and the activity only
      // gets back when none is showing.
      if (dialog != null && dialog.isShowing()) {
        dialog.cancel();
      }
      else {
        activity().onBackPressed();
      }
    }
    else if (verb.equals("wait")) {
      // Advances the main looper's clock by MILLIS, running each delayed message that falls due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
    }
    else if (verb.equals("allow") || verb.equals("deny")) {
      answer(verb.equals("allow"));
    }
    else if (verb.equals("relaunch")) {
      // The old instance goes through pause, stop and destroy and is settled before the new one is
      // built.
      controller.pause().stop().destroy();
      system.settle();
      launch();
    }
    else {
      throw new IllegalArgumentException("Unknown step: " + step);
    }
  }

  /**
   * Prints each visible item, marks checked ones with " *" and prefixes submenu items with their
   * parent's title, e.g. " [Sort: By name *]"; submenus are walked even under a hidden item.
   */
  private void options(Menu menu, String parent) {
    for (int i = 0; i < menu.size(); i++) {
      MenuItem item = menu.getItem(i);
      if (item.isVisible()) {
        shown.append(" [").append(parent).append(item.getTitle()).append(item.isChecked() ? " *" : "").append(']');
      }
      if (item.hasSubMenu()) {
        options(item.getSubMenu(), item.getTitle() + ": ");
      }
    }
  }

  /**
   * Answers the settings screen or the permission request that the activity is waiting for, as the user would.
   */
  private void answer(boolean allow) {
    ShadowActivity.IntentForResult screen = shadowOf(activity()).getNextStartedActivityForResult();
    // An activity waiting on the write-settings screen gets the answer there; otherwise the answer
    // goes to the last permission request.
    if (screen != null && Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(screen.intent.getAction())) {
      // The app-op is set before the result is delivered, so the activity sees the new mode when
      // it checks.
      writeSettings(allow);
      shadowOf(activity()).receiveResult(screen.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
      return;
    }
    String[] permissions = shadowOf(activity()).getLastRequestedPermission().requestedPermissions;
    int requestCode = shadowOf(activity()).getLastRequestedPermission().requestCode;
    if (allow) {
      // Granting only on allow keeps the permission state in line with the results sent back.
      shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }
    int[] results = new int[permissions.length];
    Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // Builds the result the system returns for a permission request and dispatches it under the
    // framework's internal request key, so the activity's permission callback runs with its
    // requestCode.
    Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity()).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, answer);
  }

  /**
   * Sets whether the user lets the app change the system settings.
   */
  private static void writeSettings(boolean allowed) {
    android.content.Context app = RuntimeEnvironment.getApplication();
    // MODE_ERRORED stands for the user's refusal; the app's op is set for its own uid and package.
    shadowOf((AppOpsManager) app.getSystemService(android.content.Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private View row(int index) {
    RecyclerView recycler = (RecyclerView) activity().findViewById(R.id.recycler);
    // Scrolling and idling lay the row out so its holder exists; index must be within the
    // adapter's item count.
    recycler.scrollToPosition(index);
    shadowOf(Looper.getMainLooper()).idle();
    return recycler.findViewHolderForAdapterPosition(index).itemView;
  }

  private int id(String name) {
    int id = activity().getResources().getIdentifier(name, "id", activity().getPackageName());
    // Looks in the app's ids first, then in the framework's, so names like button1 of a standard
    // dialog resolve.
    return id != 0 ? id : activity().getResources().getIdentifier(name, "id", "android");
  }

  private void describe() {
    Audio469166 activity = activity();
    line("title", activity.getTitle());
    line("track", text(activity, R.id.track_title));
    line("time", text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total)
        + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "  [pause shown]" : "  [play shown]"));
    RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
    for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
      TextView title = (TextView) row(i).findViewById(android.R.id.text1);
      TextView description = (TextView) row(i).findViewById(android.R.id.text2);
      // The row being played is recognised by a bold title typeface.
      boolean current = title.getTypeface() != null && title.getTypeface().isBold();
      line("row " + i, (current ? "> " : "  ") + title.getText() + " - " + description.getText());
    }
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      line("dialog", "");
      texts(dialog.getWindow().getDecorView());
    }
    if (ShadowToast.getTextOfLatestToast() != null) {
      line("toast", ShadowToast.getTextOfLatestToast());
    }
    // For each default sound type that is set, the media row it points to gives the title and
    // folder printed.
    for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
      Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type);
      if (sound != null) {
        Cursor cursor = activity.getContentResolver().query(sound, null, null, null, null);
        cursor.moveToFirst();
        line("default sound " + type, sound + " " + cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE))
            + " in " + cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
        cursor.close();
      }
    }
    // Draining the started activities lists each intent the app sent once, with its data and
    // shared text.
    for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
      line("sent", intent.getAction() + (intent.getData() != null ? " " + intent.getData() : "")
          + (intent.hasExtra(Intent.EXTRA_TEXT) ? " \"" + intent.getStringExtra(Intent.EXTRA_TEXT) + "\"" : ""));
    }
  }

  /**
   * Walks the dialog's views depth first; an invisible view hides its whole subtree, and empty
   * texts are skipped.
   */
  private void texts(View view) {
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      shown.append("  ").append(((TextView) view).getText()).append('\n');
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts(((ViewGroup) view).getChildAt(i));
      }
    }
  }

  private static String text(Activity activity, int id) {
    return String.valueOf(((TextView) activity.findViewById(id)).getText());
  }

  private void line(String label, CharSequence value) {
    shown.append(label).append(": ").append(value).append('\n');
  }

  private void save(File file) throws IOException {
    View screen = activity().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // White is drawn first, otherwise transparent areas of the window stay transparent in the PNG.
    canvas.drawColor(Color.WHITE);
    screen.draw(canvas);
    Dialog dialog = ShadowDialog.getLatestDialog();
    if (dialog != null && dialog.isShowing()) {
      View window = dialog.getWindow().getDecorView();
      // A dialog is its own window, so it is drawn on top, centred on the activity's screen.
      canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
      window.draw(canvas);
    }
    // Creates target/ when missing so the stream can be opened.
    file.getParentFile().mkdirs();
    FileOutputStream out = new FileOutputStream(file);
    try {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    finally {
      out.close();
    }
  }
}
