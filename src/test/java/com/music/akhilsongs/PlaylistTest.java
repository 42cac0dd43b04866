/*
 * Checks how playlists are built, saved, loaded and expanded through Audio469166_PlaylistManager
 * and Playlist's builder, loader and expander. The cases covered are: a first launch that expands
 * and saves; a second launch that loads an equal copy; the refresh menu; a play held back until
 * the playlist exists; null fields surviving a round trip; staleness judged from the saved
 * timestamp; and M3U and PLS bodies served from a local HTTP server or parsed directly.
 */
package com.music.akhilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
  @Test
  public void firstLaunchExpandsAndSavesTheNextLoadsTheSavedPlaylist() {
    AndroidSystem system = new AndroidSystem();
    ActivityController<Audio469166> first = Robolectric.buildActivity(Audio469166.class).setup();
    system.settle();
    // After the first launch the manager reports SAVED and the JSON file exists; the expanded
    // playlist holds four tracks.
    assertSame(PlaylistStatus.SAVED, Audio469166_PlaylistManager.getStatus(first.get()));
    assertTrue(first.get().getFileStreamPath("Audio469166_playlist.json").exists());
    Playlist expanded = Audio469166_PlaylistManager.getCurrentPlaylist();
    assertEquals(4, expanded.size());
    first.pause().stop().destroy();
    system.settle();

    Audio469166 second = Robolectric.buildActivity(Audio469166.class).setup().get();
    system.settle();
    // The second launch yields a different Playlist object with equal items, so it was read back
    // from the file and the first one was not reused.
    assertNotSame(expanded, Audio469166_PlaylistManager.getCurrentPlaylist());
    assertEquals(expanded.items, Audio469166_PlaylistManager.getCurrentPlaylist().items);

    // The refresh item's action view is expanded right after selection and collapsed once pending
    // work settles, and the status returns to SAVED.
    MenuItem refresh = ((Toolbar) second.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    second.onOptionsItemSelected(refresh);
    assertTrue(refresh.isActionViewExpanded());
    system.settle();
    assertFalse(refresh.isActionViewExpanded());
    assertSame(PlaylistStatus.SAVED, Audio469166_PlaylistManager.getStatus(second));
  }

  @Test
  public void aPlayWaitingForThePlaylistStartsOnTheExpandedOne() {
    AndroidSystem system = new AndroidSystem();
    Robolectric.buildActivity(Audio469166.class).setup();
    AudioService service = system.service(AudioService.class);
    // Auto-start is set before settling, so the service must end up holding the very playlist the
    // manager loaded and start on its first track.
    service.setAutoStart(true);
    system.settle();
    assertSame(Audio469166_PlaylistManager.getCurrentPlaylist(), service.getPlaylist());
    assertEquals("First Song", service.getTitle());
  }

  @Test
  public void aTrackWithoutADescriptionIsLoadedWithout() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.id = "Audio469166/playlist_0";
    // The description is null, and the artist is nulled after building; assertEquals on the lists
    // compares items with equals, so both nulls must survive the save and load.
    builder.setTracks(new String[]{"track1.wav"}, new String[]{"One"}, new String[]{null}, new String[]{"FILE"});
    Playlist playlist = builder.build();
    playlist.getItem(0).artist = null;
    new Playlist.PlaylistLoader(playlist).save(app, "saved.json");
    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(app, "saved.json");
    assertEquals(playlist.items, new Playlist(loader, app).items);
  }

  @Test
  public void aSavedPlaylistOlderThanTheMaxAgeIsNotLoaded() throws Exception {
    AndroidSystem system = new AndroidSystem();
    Application app = RuntimeEnvironment.getApplication();
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
    builder.id = "Audio469166/playlist_0";
    // Saves a playlist that has only an id, then loads it with a 60000 ms max age; the start ids 1
    // and 2 stand for two separate start requests.
    new Playlist.PlaylistLoader(builder.build()).save(app, "saved.json");
    Intent load = new Intent(Audio469166_PlaylistManager.ACTION_PLAYLIST_LOAD, null, app, Audio469166_PlaylistManager.class)
        .putExtra(Audio469166_PlaylistManager.EXTRA_FILENAME, "saved.json")
        .putExtra(Audio469166_PlaylistManager.EXTRA_MAX_AGE_MILLISECONDS, 60000L);
    Audio469166_PlaylistManager manager = system.service(Audio469166_PlaylistManager.class);
    manager.onStartCommand(load, 0, 1);
    system.settle();
    assertSame(PlaylistStatus.FRESH, Audio469166_PlaylistManager.getStatus(manager));

    JSONObject saved = new JSONObject(Playlist.readAll(app.openFileInput("saved.json")));
    // Moves the saved timestamp 60001 ms earlier, one more than the max age, so the file counts as
    // stale even if no time passes.
    saved.put("timestamp", saved.getLong("timestamp") - 60001);
    OutputStream out = app.openFileOutput("saved.json", 0);
    out.write(saved.toString().getBytes("UTF-8"));
    out.close();
    manager.onStartCommand(load, 0, 2);
    system.settle();
    assertSame(PlaylistStatus.STALE, Audio469166_PlaylistManager.getStatus(manager));
  }

  @Test
  public void expandingReplacesAFetchedPlaylistFileByItsEntries() throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/radio/live.m3u", new HttpHandler() {
      @Override
      public void handle(HttpExchange exchange) throws IOException {
        // The M3U body has a header, an EXTINF line with a title, a relative entry, a blank line
        // and an absolute URL.
        byte[] body = "#EXTM3U\n#EXTINF:-1,Channel One\nstream1\n\nhttp://other/stream2\n".getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      }
    });
    server.start();
    String base = "http://localhost:" + server.getAddress().getPort() + "/radio/";
    try {
      Playlist playlist = new Playlist.PlaylistExpander("Audio469166/playlist_0", "Songs").expand(
          new String[]{"track1.wav", base + "live.m3u", base + "missing.pls"}, new String[]{"One", "Live", "Gone"},
          new String[]{"", "Radio", ""}, new String[]{"FILE", "LIVE", "LIVE"}).toPlaylist();
      // Row 0 stays the file track, live.m3u becomes rows 1 and 2, and missing.pls, which has no
      // context on the server, is kept as itself at row 3, giving four in all.
      assertEquals(4, playlist.size());
      // The relative entry is resolved against the URL of the playlist it came from; the entry
      // without EXTINF keeps the parent title "Live" and its live type.
      assertEquals(base + "stream1", playlist.getItemUrl(1));
      assertEquals("Channel One", playlist.getItem(1).title);
      assertEquals("Live", playlist.getItem(2).title);
      assertTrue(playlist.getItem(2).type.isLive());
      assertEquals(base + "missing.pls", playlist.getItemUrl(3));
      // Here the folder matches the part of the id before the slash.
      assertEquals("Audio469166", playlist.folder);
    }
    finally {
      server.stop(0);
    }
  }

  @Test
  public void plsEntriesTakeTheirTitlesInOrder() throws IOException {
    AudioItem pls = new AudioItem("http://host/a/radio.pls", "Radio", "", AudioItem.Type.LIVE);
    List<AudioItem> listed = Playlist.PlaylistExpander.parse(pls,
        "[playlist]\nTitle2=Second\nFile2=http://host/two\nFile1=one\nNumberOfEntries=2\n");
    assertEquals(2, listed.size());
    assertEquals("http://host/a/one", listed.get(0).url);
    assertEquals("Radio", listed.get(0).title);
    assertEquals("Second", listed.get(1).title);
  }
}
