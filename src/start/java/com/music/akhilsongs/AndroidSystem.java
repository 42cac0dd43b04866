package com.music.akhilsongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The system's part that Robolectric leaves undone, for the start and the tests: it creates and runs each
 * service that the app starts, hands a client that binds AudioService its binder, lets each IntentService's
 * thread finish its work, and gives the media players a duration read from the media itself.
 */
public final class AndroidSystem {
  /**
   * The duration that Robolectric's player is given for a live stream, which a device plays until stopped.
   */
  public static final int ENDLESS = 24 * 60 * 60 * 1000;

  private final Application app = RuntimeEnvironment.getApplication();
  private final Map<String, Service> services = new LinkedHashMap<>();
  private int startId;

  public AndroidSystem() {
    DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
      @Override
      public String toString(FileDescriptor fd, long offset) {
        int number = ReflectionHelpers.getField(fd, "fd");
        return "fd:" + number + ":" + offset;
      }
    });
    ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
      @Override
      public ShadowMediaPlayer.MediaInfo get(DataSource source) {
        return mediaInfo((String) ReflectionHelpers.getField(source, "dataSource"));
      }
    });
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
        service(AudioService.class).onBind(new Intent(app, AudioService.class)));
  }

  /**
   * Returns the running instance of a service, created on first use.
   */
  @SuppressWarnings("unchecked")
  public <T extends Service> T service(Class<T> serviceClass) {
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
    for (int round = 0; round < 1000; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent intent = shadowOf(app).getNextStartedService();
      if (intent != null) {
        try {
          Class<? extends Service> serviceClass = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
          service(serviceClass).onStartCommand(intent, 0, ++startId);
        }
        catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      }
      boolean busy = false;
      for (Service service : services.values()) {
        if (service instanceof IntentService) {
          Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
          if (!shadowOf(looper).isIdle()) {
            shadowOf(looper).idle();
            busy = true;
          }
        }
      }
      if (intent == null && !busy && shadowOf(Looper.getMainLooper()).isIdle()) {
        return;
      }
    }
  }

  /**
   * Reads the duration of a WAV file at a file descriptor or a URL; a stream with no length plays on.
   */
  private static ShadowMediaPlayer.MediaInfo mediaInfo(String source) {
    try {
      InputStream in;
      long length;
      if (source.startsWith("fd:")) {
        String[] parts = source.split(":");
        in = new FileInputStream("/proc/self/fd/" + parts[1]);
        in.skip(Long.parseLong(parts[2]));
        length = Long.MAX_VALUE;
      }
      else {
        HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
        connection.setConnectTimeout(3000);
        connection.setReadTimeout(3000);
        in = connection.getInputStream();
        length = connection.getContentLengthLong();
      }
      try {
        byte[] header = new byte[44];
        new DataInputStream(in).readFully(header);
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        long dataSize = (header[40] & 0xffL) | (header[41] & 0xffL) << 8 | (header[42] & 0xffL) << 16 | (header[43] & 0xffL) << 24;
        if (length < 0 || byteRate <= 0) {
          return new ShadowMediaPlayer.MediaInfo(ENDLESS, 0);
        }
        return new ShadowMediaPlayer.MediaInfo((int) (Math.min(dataSize, length - 44) * 1000 / byteRate), 0);
      }
      finally {
        in.close();
      }
    }
    catch (IOException e) {
      // Robolectric's MediaPlayer refuses a source that has no media info, as a device refuses one it cannot read.
      return null;
    }
  }
}
