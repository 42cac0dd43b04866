/*
 * Runs in the background: the stream URL in params[0] is resolved to "/7.html" on the same host,
 * the page is downloaded and parsed into a ShoutcastInfo, and on the UI thread the listener
 * receives that info, which stays the shared empty instance if anything failed. Failures also
 * reach onStatus with a code: -3 for a non-200 answer, -2 for an I/O error, -1 for a page that
 * does not parse.
 */
package com.music.akhilsongs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the SHOUTcast server of a live stream.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
  public interface Listener {
    void onShoutcastInfo(ShoutcastInfo info);
    void onStatus(String message, int code);
  }

  private final Listener listener;
  private ShoutcastInfo info = ShoutcastInfo.empty();

  public ShoutcastInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected Void doInBackground(String... params) {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(params[0]), "/7.html").openConnection();
      // SHOUTcast servers answer a browser with the page, and a player with the stream.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      connection.setConnectTimeout(15000);
      connection.setReadTimeout(15000);
      try {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          // onStatus runs on the background thread, unlike onShoutcastInfo, which runs in
          // onPostExecute.
          listener.onStatus(params[0], -3);
          return null;
        }
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int count; (count = in.read(buffer)) != -1; ) {
          page.write(buffer, 0, count);
        }
        info = new ShoutcastInfo(page.toString("UTF-8"));
      }
      finally {
        connection.disconnect();
      }
    }
    catch (IOException e) {
      listener.onStatus(params[0], -2);
    }
    catch (IllegalArgumentException e) {
      listener.onStatus(params[0], -1);
    }
    return null;
  }

  @Override
  protected void onPostExecute(Void result) {
    listener.onShoutcastInfo(info);
  }
}
