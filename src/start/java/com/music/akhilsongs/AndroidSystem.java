package com.music.akhilsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The system's part that Robolectric leaves undone, for the start and the tests: it creates and runs each
 * service that the app starts, hands a client that binds AudioService its binder, lets each IntentService's
 * thread and each AsyncTask finish its work, and gives the media player and the metadata retriever the duration and the tags
 * that the WAV files themselves hold.
 */
public final class AndroidSystem {
  /**
   * The duration that Robolectric's player is given for a live stream, which a device plays until stopped.
   */
  public static final int ENDLESS = 24 * 60 * 60 * 1000;

  /**
   * Maps RIFF INFO sub-chunk ids to metadata keys. Ids not listed are ignored, and IPRD is taken
   * as the album.
   */
  private static final Map<String, Integer> INFO_KEYS = new HashMap<>();

  static {
    INFO_KEYS.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
    INFO_KEYS.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
    INFO_KEYS.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
    INFO_KEYS.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
  }

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new LinkedHashMap<>();
  private final Queue<Future<?>> tasks = new ConcurrentLinkedQueue<>();
  private int startId;

  public AndroidSystem() {
    // A new process has no receivers of an earlier one.
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    final ExecutorService threads = Executors.newCachedThreadPool();
    // Every AsyncTask runs on a real pool thread, and its future is queued so settle can wait for
    // it and rethrow its failure.
    ShadowPausedAsyncTask.overrideExecutor(new Executor() {
      @Override
      public void execute(Runnable command) {
        tasks.add(threads.submit(command));
      }
    });
    // A descriptor's data source is named by fileKey, the same key readWav reads, so the player
    // and the retriever find the tags and duration of that very file.
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(FileDescriptor fd, long offset) {
        return fileKey(fd, offset);
      }
    });
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        try {
          // The player gets the WAV's own duration, or ENDLESS for a stream with no length.
          return new ShadowMediaPlayer.MediaInfo(readWav((String) ReflectionHelpers.getField(source, "dataSource"), null), 0);
        }
        catch (IOException e) {
          // Robolectric's MediaPlayer refuses a source that has no media info, as a device refuses one it cannot read.
          return null;
        }
      }
    });
    // Any bindService to AudioService gets this instance's binder. Creating the service here makes
    // it exist before the activity binds.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service(AudioService.class).onBind(new Intent(app, AudioService.class)));
    // Only .wav entries get tags. Other entries are skipped and give the retriever nothing.
    for (String file : app.getResources().getStringArray(R.array.Audio469166_track_files)) {
      if (!file.endsWith(".wav")) {
        continue;
      }
      Map<Integer, String> tags = new HashMap<>();
      try {
        DataSource source;
        if (file.contains("://")) {
          source = DataSource.toDataSource(file);
          readWav(file, tags);
        }
        else {
          AssetFileDescriptor fd = app.getAssets().openFd("Audio469166/" + file);
          source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
          // The key must match what the transform produces for this descriptor, or the retriever
          // will not find these tags.
          readWav(fileKey(fd.getFileDescriptor(), fd.getStartOffset()), tags);
          fd.close();
        }
        for (Map.Entry<Integer, String> tag : tags.entrySet()) {
          ShadowMediaMetadataRetriever.addMetadata(source, tag.getKey(), tag.getValue());
        }
      }
      catch (IOException e) {
        // A device reads nothing from a file it cannot reach.
      }
    }
  }

  /**
   * Returns the running instance of a service, created on first use.
   */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> serviceClass) {
    // Services are keyed by class name, so each class has one instance for the life of this
    // system.
    Service service = services.get(serviceClass.getName());
    if (service == null) {
      service = Robolectric.buildService(serviceClass).create().get();
      services.put(serviceClass.getName(), service);
    }
    return (T) service;
  }

  /**
   * Delivers each started service's intents and runs the main looper and the services' threads until
   * nothing is left to do.
   */
  @SuppressWarnings("unchecked")
  public void settle() {
    // Stops after 1000 rounds even if work keeps arriving, and in that case returns without error.
    for (int round = 0; round < 1000; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        try {
          Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
          // Each delivered intent gets the next start id, counting from 1 across all services.
          service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
        catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
      // Tasks queued while an earlier one is awaited are also drained here. A failed task surfaces
      // as IllegalStateException.
      for (Future<?> task; (task = tasks.poll()) != null; ) {
        try {
          task.get();
        }
        catch (InterruptedException | ExecutionException e) {
          throw new IllegalStateException(e);
        }
      }
      for (Service service : services.values()) {
        if (service instanceof IntentService) {
          // Waits for the message that the service's thread may be running too.
          shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
      }
      // Returns only after a round that delivered no intent and left the main looper, pending
      // starts and tasks empty. A round that did work always runs another round.
      if (intent == null && shadowOf(Looper.getMainLooper()).isIdle() && shadowOf(app).peekNextStartedService() == null
          && tasks.isEmpty()) {
        return;
      }
    }
  }

  /**
   * Names the media at a file descriptor by its file's path and the offset, the same for each descriptor of it.
   */
  private static String fileKey(FileDescriptor fd, long offset) {
    try {
      // The descriptor's private int is resolved through /proc/self/fd, so every descriptor of one
      // file and offset gives the same key.
      int number = ReflectionHelpers.getField(fd, "fd");
      return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)) + ":" + offset;
    }
    catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Reads a WAV file at "path:offset" or a URL: returns its duration, ENDLESS for a stream with no length,
   * and puts the title, artist, album and year of its INFO chunk into tags.
   */
  private static int readWav(String source, Map<Integer, String> tags) throws IOException {
    InputStream in;
    boolean endless = false;
    // The "http" prefix also matches https.
    if (source.startsWith("http")) {
      HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
      connection.setConnectTimeout(3000);
      connection.setReadTimeout(3000);
      in = connection.getInputStream();
      // No content length marks a live stream: reading stops at the data chunk and the duration
      // stays ENDLESS.
      endless = connection.getContentLengthLong() < 0;
    }
    else {
      // The last colon separates the offset, so a path may itself contain colons.
      int colon = source.lastIndexOf(':');
      in = new FileInputStream(source.substring(0, colon));
      in.skip(Long.parseLong(source.substring(colon + 1)));
    }
    try {
      DataInputStream data = new DataInputStream(new BufferedInputStream(in));
      byte[] header = new byte[12];
      data.readFully(header);
      if (!new String(header, 0, 4, "US-ASCII").equals("RIFF")) {
        throw new IOException("Not a WAV file: " + source);
      }
      // The RIFF size is unsigned little-endian and counts the 4-byte "WAVE" form type already
      // read. A RIFF size of 36 + N leaves 32 + N bytes of chunks.
      long left = (Integer.reverseBytes(ByteBuffer.wrap(header, 4, 4).getInt()) & 0xffffffffL) - 4;
      int byteRate = 0;
      int duration = ENDLESS;
      // Each chunk starts with an 8-byte id and size, and fewer bytes left means the end.
      while (left >= 8) {
        byte[] id = new byte[4];
        data.readFully(id);
        long size = Integer.reverseBytes(data.readInt()) & 0xffffffffL;
        String name = new String(id, "US-ASCII");
        if (name.equals("data") && endless) {
          break;
        }
        // The data chunk's samples are skipped, not read into memory.
        byte[] body = new byte[name.equals("data") ? 0 : (int) size];
        data.readFully(body);
        // Chunks are padded to even length, so a 5-byte chunk occupies 6 bytes.
        data.skipBytes((int) (size - body.length + (size & 1)));
        left -= 8 + size + (size & 1);
        if (name.equals("fmt ")) {
          // The byte rate is little-endian at offset 8 of fmt. For example, 44100 Hz stereo 16-bit
          // gives 176400.
          byteRate = Integer.reverseBytes(ByteBuffer.wrap(body, 8, 4).getInt());
        }
        else if (name.equals("data")) {
          // Milliseconds are bytes * 1000 / byte rate, so 352800 bytes at 176400 gives 2000. This
          // needs fmt to come before data.
          duration = (int) (size * 1000 / byteRate);
        }
        else if (name.equals("LIST") && tags != null) {
          // The LIST body begins with its 4-byte list type, so sub-chunks start at 4.
          for (int at = 4; at + 8 <= body.length; ) {
            String key = new String(body, at, 4, "US-ASCII");
            int length = Integer.reverseBytes(ByteBuffer.wrap(body, at + 4, 4).getInt());
            Integer metadataKey = INFO_KEYS.get(key);
            if (metadataKey != null) {
              // Trailing NUL padding inside the value is dropped.
              tags.put(metadataKey, new String(body, at + 8, length, "UTF-8").replace("\0", ""));
            }
            at += 8 + length + (length & 1);
          }
        }
      }
      return duration;
    }
    finally {
      in.close();
    }
  }
}
