/*
 * Tests the audio cache service, its download path through FileDownloader and the cache map. setUp
 * starts a local HTTP server on a free port that records the Accept header, can hold a request
 * between two latches, and answers with the current Content-Type and 3000 bytes; it then builds an
 * AndroidSystem, takes the AudioCacheService from it and registers a local receiver. The receiver
 * keeps each cache broadcast's last word in actions and the latest download notification in
 * progress. send delivers a cache action and settles, so each assertion sees finished downloads,
 * saves and broadcasts.
 */
package com.music.akhilsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
  /**
   * 3000 zero bytes; this length is checked against the saved file and the notification's
   * progress.
   */
  private static final byte[] BODY = new byte[3000];
  /**
   * Broadcast actions are this prefix plus "broadcast." and a word; the receiver drops the prefix
   * and those 10 characters, so "...AudioCache.broadcast.SAVED" is recorded as "SAVED".
   */
  private static final String CACHE = "com.music.akhilsongs.AudioCache.";

  private final List<String> actions = new ArrayList<>();
  private HttpServer server;
  private AndroidSystem system;
  private AudioCacheService service;
  /**
   * volatile because the server's thread reads these while the test thread sets them.
   */
  private volatile String type = "audio/mpeg";
  private volatile String accept;
  /**
   * Null lets the server answer at once; when set, the handler counts it down and waits on
   * release, so a test can act while a download is in flight.
   */
  private volatile CountDownLatch reached;
  private final CountDownLatch release = new CountDownLatch(1);
  private Notification progress;

  @Before
  public void setUp() throws IOException {
    // Port 0 takes a free port; url reads back the one bound.
    server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
    server.createContext("/", exchange -> {
      accept = exchange.getRequestHeaders().getFirst("Accept");
      if (reached != null) {
        reached.countDown();
        try {
          release.await();
        }
        catch (InterruptedException e) {
          // Wrapped as IOException, which the handler is allowed to throw.
          throw new IOException(e);
        }
      }
      exchange.getResponseHeaders().set("Content-Type", type);
      exchange.sendResponseHeaders(200, BODY.length);
      exchange.getResponseBody().write(BODY);
      exchange.close();
    });
    server.start();
    system = new AndroidSystem();
    service = system.service(AudioCacheService.class);
    IntentFilter filter = new IntentFilter(FileDownloader.EVENT_PROGRESS);
    for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
      filter.addAction(CACHE + "broadcast." + action);
    }
    // The cache broadcasts carry CATEGORY_DEFAULT, and a filter matches only if it holds every
    // category of the intent.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(FileDownloader.EVENT_PROGRESS)) {
          NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
          // Only the latest notification is kept, so assertions read the final progress.
          progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
        }
        else {
          actions.add(intent.getAction().substring(CACHE.length() + 10));
        }
      }
    }, filter);
  }

  @After
  public void tearDown() {
    server.stop(0);
  }

  private String url(String name) {
    return "http://localhost:" + server.getAddress().getPort() + "/" + name;
  }

  private void send(AudioCacheService to, String action, String extra, String value) {
    // Each call uses start id 1; settle then runs the work that the action starts.
    to.onStartCommand(new Intent(CACHE + "action." + action).putExtra("com.music.akhilsongs.extra." + extra, value), 0, 1);
    system.settle();
  }

  @Test
  public void downloadsIntoTheCacheFolderOnceThenDeletes() throws IOException {
    String url = url("song.mp3");
    send(service, "DOWNLOAD", "FROM_URI", url);
    File file = new File(service.getItemPath(url));
    assertEquals(service.getCurrentFilePath(), file.getParent());
    assertEquals(BODY.length, Files.readAllBytes(file.toPath()).length);
    // The server saw the Accept header the download sends.
    assertEquals("audio/*", accept);
    CacheItem item = service.getItem(url);
    assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
    assertTrue(item.flag);
    assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
    assertEquals(BODY.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    assertEquals(file.getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

    // Asking again for a cached URL answers ALREADY_IN_CACHE and leaves the foreground state.
    send(service, "DOWNLOAD", "FROM_URI", url);
    assertTrue(shadowOf(service).isForegroundStopped());
    send(service, "DELETE", "FROM_URI", url);
    assertFalse(file.exists());
    assertFalse(service.isCached(url));
    assertEquals(Arrays.asList("DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), actions);
  }

  @Test
  public void cancelDuringADownloadEndsCancelled() throws InterruptedException {
    // Set before starting, so the server holds this request until release.
    reached = new CountDownLatch(1);
    String url = url("long.mp3");
    service.startDownload(url, false, false, null);
    FileDownloader downloader = system.service(FileDownloader.class);
    // The start intent is delivered by hand instead of settling, so the test thread stays free to
    // send the cancel while the server holds the request.
    downloader.onStartCommand(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(), 0, 1);
    reached.await();
    // Cancel arrives before the server is released, i.e. in the middle of the download.
    downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD).putExtra(FileDownloader.EXTRA_URI, url), 0, 2);
    release.countDown();
    system.settle();
    assertEquals(CacheItem.CacheState.CANCELLED, service.cacheMap.getState(url));
    assertFalse(new File(service.getItemPath(url)).exists());
  }

  @Test
  public void cancelWithoutAnAddressStopsTheDownloader() {
    FileDownloader downloader = system.service(FileDownloader.class);
    // A cancel with no URI extra makes the downloader stop itself.
    downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL_DOWNLOAD), 0, 1);
    assertTrue(shadowOf(downloader).isStoppedBySelf());
  }

  @Test
  public void htmlAnswerIsRefusedWithAnError() {
    // An HTML Content-Type must end in ERROR with no file left behind.
    type = "text/html; charset=UTF-8";
    String url = url("page");
    send(service, "DOWNLOAD", "FROM_URI", url);
    assertEquals(CacheItem.CacheState.ERROR, service.cacheMap.getState(url));
    assertFalse(new File(service.getItemPath(url)).exists());
    assertEquals(Arrays.asList("ERROR"), actions);
  }

  @Test
  public void savedItemsComeBackInANewService() {
    // Sets a paused state with progress 42 for "a" and a flag for "b", then saves them to
    // saved.dat.
    service.cacheMap.setProgressStatus("a", 42, CacheItem.CacheState.PAUSED);
    service.cacheMap.setFlag("b", true);
    send(service, "SAVE_CACHE", "FILENAME", "saved.dat");
    assertEquals("audio_cache", shadowOf(system.service(AudioCacheSaver.class)).getLastForegroundNotification().getChannelId());
    AudioCacheService.registerCache("saved.dat", null);
    service.onDestroy();

    // Built outside the AndroidSystem, so it starts with no items and must load them from the
    // file.
    AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class).create().get();
    fresh.currentFileName = "saved.dat";
    send(fresh, "LOAD_CACHE", "FILENAME", "saved.dat");
    assertEquals(CacheItem.CacheState.PAUSED, fresh.getItem("a").state);
    assertEquals(42, fresh.getItem("a").progress);
    assertTrue(fresh.isCached("b"));
    // Load keeps the items' order, "a" before "b".
    assertEquals(Arrays.asList("a", "b"), new ArrayList<>(fresh.cacheMap.items.keySet()));
    assertEquals(Arrays.asList("SAVED", "LOADED"), actions);
  }

  @Test
  public void downloadForAnotherCacheFileIsMarkedInIt() throws Exception {
    // A separate map of capacity 4 registered under other.dat, to check that the download
    // broadcast is routed by its cache file name.
    AudioCacheMap other = new AudioCacheMap(4, null);
    AudioCacheService.registerCache("other.dat", other);
    LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent(FileDownloader.EVENT_DOWNLOADED)
        .addCategory(Intent.CATEGORY_DEFAULT)
        .putExtra("com.music.akhilsongs.extra.AUDIO_CACHE_FILENAME", "other.dat")
        .putExtra(FileDownloader.EXTRA_URI, "u")
        .putExtra(FileDownloader.EXTRA_TO_PATH, "/x/f.mp3"));
    system.settle();
    assertEquals("f.mp3", other.getName("u"));
    // Reading other.dat back shows the item was also written to that file.
    assertTrue(AudioCacheLoader.read(service, "other.dat").isFileCached("u"));
    assertEquals(CacheItem.CacheState.DOWNLOADED, other.getState("u"));
    assertEquals(Arrays.asList("DOWNLOADED"), actions);
  }

  @Test
  public void fullMapDropsItsOldestItemAndFile() throws IOException {
    List<String> told = new ArrayList<>();
    // Capacity 2 with a removal listener that records key plus result.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> told.add(key + result));
    map.statusListener = (uri, status) -> told.add(uri + status);
    new File(map.getDirectory()).mkdirs();
    List<File> files = new ArrayList<>();
    for (String uri : new String[] {"a", "b", "c"}) {
      File file = new File(map.createPath(uri));
      file.createNewFile();
      files.add(file);
      map.setPath(uri, file.getPath());
      map.setStatus(uri, CacheItem.CacheState.QUEUED);
    }
    // Setting the same status again sends no second notice: told has "cQUEUED" only once.
    map.setStatus("c", CacheItem.CacheState.QUEUED);
    system.settle();
    assertFalse(map.containsItem("a"));
    assertFalse(files.get(0).exists());
    assertTrue(files.get(1).exists());
    // Adding "c" to a full map of two drops the oldest, "a": its file is deleted and the listener
    // reports "atrue", while "b" keeps its file.
    assertEquals(Arrays.asList("aQUEUED", "bQUEUED", "cQUEUED", "atrue"), told);
  }
}
