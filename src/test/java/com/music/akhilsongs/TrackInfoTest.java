/*
 * Tests the "Track info" context action (group 6) of Audio469166. setUp swaps the AsyncTask
 * executor so task bodies wait in work until finish runs them and idles the main looper; a test
 * can therefore inspect or seed a task's input before it runs. Metadata is faked through
 * ShadowMediaMetadataRetriever, keyed by data source. Live tracks fetch a status page from a local
 * server whose body and status come from page and code, and parses7Html calls ShoutcastInfo
 * directly.
 */
package com.music.akhilsongs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
  /**
   * Task bodies captured by the swapped executor in submission order; finish runs and clears them.
   */
  private final List<Runnable> work = new ArrayList<>();
  private Audio469166 a;
  /**
   * Body and HTTP status that the live-track handler serves, read at request time so a test can
   * change them between asks.
   */
  private String page;
  private int code;

  @Before
  public void setUp() {
    AndroidSystem system = new AndroidSystem();
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable r) {
        work.add(r);
      }
    });
    a = Robolectric.buildActivity(Audio469166.class).setup().get();
    system.settle();
  }

  private AudioItem item(int i) {
    // Returns the adapter's own item, so changing its url changes what the activity later uses.
    return ((RecyclerAdapter) a.recyclerView.getAdapter()).getItem(i);
  }

  /** Chooses "Track info" for a row and returns whether a task started. */
  private boolean ask(int i) {
    // Robolectric prepares a managed dialog only when it creates it.
    a.removeDialog(2);
    // The row travels as the item id, and group 6 selects track info.
    RoboMenuItem m = new RoboMenuItem(i);
    m.setGroupId(6);
    a.onContextItemSelected(m);
    shadowOf(Looper.getMainLooper()).idle();
    // False when the activity decides not to start a task, as for a live page that already failed
    // as malformed or with an HTTP error.
    return a.trackInfoTask != null;
  }

  /**
   * Runs the queued bodies on the test thread, then idles the main looper so the results posted
   * back reach the dialog.
   */
  private void finish() {
    for (Runnable r : work) {
      r.run();
    }
    work.clear();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String text(int id) {
    TextView v = (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    // A hidden view reads as "", so an expected "" covers both empty and hidden fields.
    return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
  }

  @Test
  public void assetTrackShowsItsMetadataOrItsTitle() {
    assertTrue(ask(0));
    // Reaches the task's first execute argument through AsyncTask's private worker, then builds a
    // DataSource with the same descriptor, offset and length so the faked metadata matches what
    // the retriever is given.
    Object[] params = ReflectionHelpers.getField(ReflectionHelpers.getField(a.trackInfoTask, "mWorker"), "mParams");
    AssetFileDescriptor fd = (AssetFileDescriptor) params[0];
    DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Tag Title");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Tag Artist");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Tag Album");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");
    finish();
    assertEquals("Tag Title", text(R.id.title_text));
    assertEquals("Tag Artist", text(R.id.artist_text));
    assertEquals("Tag Album", text(R.id.album_text));
    assertEquals("1999", text(R.id.year_text));
    // The description comes from the playlist item, not the tags.
    assertEquals("The first song, from the app", text(R.id.description_text));
    // Clears the faked metadata, so track 1 shows its playlist title and no artist.
    ShadowMediaMetadataRetriever.reset();
    assertTrue(ask(1));
    finish();
    assertEquals("Second Song", text(R.id.title_text));
    assertEquals("", text(R.id.artist_text));
  }

  @Test
  public void remoteTrackShowsMetadataFromItsUrl() {
    // A remote track is keyed by its URL string.
    DataSource source = DataSource.toDataSource(item(2).url);
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_TITLE, "Web Title");
    ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "2001");
    assertTrue(ask(2));
    finish();
    assertEquals("Web Title", text(R.id.title_text));
    assertEquals("2001", text(R.id.year_text));
    assertEquals("A song from the web", text(R.id.description_text));
    // A source that cannot be read still opens the dialog.
    ShadowMediaMetadataRetriever.addException(source, new IllegalArgumentException());
    // With the retriever throwing, the dialog still opens; the title falls back to the item's and
    // the year is empty.
    assertTrue(ask(2));
    finish();
    assertEquals("Remote Song", text(R.id.title_text));
    assertEquals("", text(R.id.year_text));
  }

  @Test
  public void cancellingTheProgressDialogCancelsTheTask() {
    ask(0);
    TrackInfoTask task = a.trackInfoTask;
    Dialog progress = ShadowDialog.getLatestDialog();
    // Cancelling the progress dialog cancels the task and clears the field, and no result dialog
    // follows, since the latest dialog is still the progress one.
    progress.cancel();
    finish();
    assertTrue(task.isCancelled());
    assertNull(a.trackInfoTask);
    assertSame(progress, ShadowDialog.getLatestDialog());
  }

  @Test
  public void liveTrackShowsServerStatus() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/7.html", new HttpHandler() {
      @Override
      public void handle(HttpExchange x) throws java.io.IOException {
        // The handler checks the request's User-Agent header before answering.
        assertEquals("Mozilla/5.0", x.getRequestHeaders().getFirst("User-Agent"));
        byte[] body = page.getBytes("UTF-8");
        x.sendResponseHeaders(code, body.length);
        x.getResponseBody().write(body);
        x.close();
      }
    });
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort();
    // Only /7.html is served, so the status request for a live URL is expected to go to that path
    // on the same host.
    item(3).url = base + "/live.m3u";
    code = 200;
    // Fields in order: 3 current listeners, status 1 (online), 9 peak, 100 max, 2 unique, 128
    // kbps, then a song title that itself holds a comma.
    page = "<html><body>3,1,9,100,2,128,Band - Song, Live</body></html>";
    assertTrue(ask(3));
    finish();
    // The title view shows the item title, two line separators, then the song title.
    assertEquals(item(3).title + System.getProperty("line.separator") + System.getProperty("line.separator")
        + "Band - Song, Live", text(R.id.title_text));
    String status = text(R.id.shoutcast_text);
    assertTrue(status, status.startsWith("Online") && status.contains("Listeners: 3 (2 unique)")
        && status.contains("Peak listeners: 9") && status.contains("Max listeners: 100") && status.endsWith("Bitrate: 128 kbps"));
    // A malformed page (-1) and an HTTP error (-3) are not fetched again; a stopped server (-2) is.
    page = "<html><body>Not found</body></html>";
    // The page lacks the six numbers, so no status is shown, and asking again for the same URL
    // starts no task.
    assertTrue(ask(3));
    finish();
    assertEquals("", text(R.id.shoutcast_text));
    assertFalse(ask(3));
    code = 404;
    // Each failing case uses a new URL, so its first ask starts a task; a 404 then blocks the next
    // ask like a malformed page.
    item(3).url = base + "/other.m3u";
    assertTrue(ask(3));
    finish();
    assertFalse(ask(3));
    server.stop(0);
    // With the server stopped, only the item title shows, yet the next ask starts a task again.
    item(3).url = base + "/stopped.m3u";
    assertTrue(ask(3));
    finish();
    assertEquals(item(3).title, text(R.id.title_text));
    assertTrue(ask(3));
  }

  @Test
  public void parses7Html() {
    // The fields sit inside the body tags, and the title is everything after the sixth comma,
    // commas included.
    ShoutcastInfo info = new ShoutcastInfo("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><BODY>5,0,7,50,4,64,A, B,C</body></html>");
    assertEquals(5, info.currentListeners);
    assertEquals(0, info.streamStatus);
    assertEquals(7, info.peakListeners);
    assertEquals(50, info.maxListeners);
    assertEquals(4, info.uniqueListeners);
    assertEquals(64, info.bitrate);
    assertEquals("A, B,C", info.getSongTitle());
    // A body with six numbers and a trailing comma but no title gives an empty title.
    assertEquals("", new ShoutcastInfo("1,1,1,1,1,1,\n").getSongTitle());
    // An empty input, six numbers with no trailing field, and a non-number field must each throw
    // IllegalArgumentException.
    for (String bad : new String[]{"", "1,1,1,1,1,1", "<body>1,x,1,1,1,1,t</body>"}) {
      try {
        new ShoutcastInfo(bad);
        fail(bad);
      }
      catch (IllegalArgumentException e) {
        // malformed
      }
    }
  }
}
