/*
 * Holds a playlist's tracks, its current index, and its shuffle and repeat modes. It computes
 * moves between tracks from a play order that is either sequential or a stored shuffle with the
 * current track first. PlaylistBuilder makes a playlist from resource arrays, and PlaylistExpander
 * fetches .m3u and .pls files named in those arrays and splices in their entries. PlaylistLoader
 * saves and restores a playlist as JSON in a private file. AudioService calls advance or previous
 * and then plays getCurrentIndex, so those methods only move the index. The loader and expander
 * states are volatile, so another thread can read or change them.
 */
package com.music.akhilsongs;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of an activity, with the current track and the shuffle and repeat modes. An asset track
 * lies in the playlist's folder, named after the activity that the id begins with.
 */
public class Playlist {
  public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

  public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

  public enum ExpandPolicy { AUTOMATIC }

  public enum AdvanceReason { MANUAL, COMPLETED }

  public String id;
  public String title;
  public String folder;
  public String className;
  public ExpandPolicy expandPolicy;
  public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
  public RepeatMode repeatMode = RepeatMode.OFF;
  public PlaylistBuilder.Source source;
  public List<AudioItem> items = new ArrayList<>();
  public ArrayList<Integer> shuffledItems;
  public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
  /**
   * -1 means no current track: advance then picks the first track in play order, and previous
   * picks the last.
   */
  private int currentIndex = -1;

  private Playlist(String id) {
    this.id = id;
    // The folder is the id up to its first '/'; for example, "Music/main" gives "Music". An id
    // without '/', or one starting with it, gives "".
    this.folder = id != null && id.indexOf('/') > 0 ? id.substring(0, id.indexOf('/')) : "";
  }

  public Playlist(PlaylistLoader loader, Context context) {
    // The items and shuffle order lists are shared with the loaded playlist, not copied;
    // playerState starts as Stopped.
    this(loader.playlist.id);
    Playlist loaded = loader.playlist;
    title = loaded.title;
    className = loaded.className;
    expandPolicy = loaded.expandPolicy;
    shuffleMode = loaded.shuffleMode;
    repeatMode = loaded.repeatMode;
    source = loaded.source;
    items = loaded.items;
    shuffledItems = loaded.shuffledItems;
    currentIndex = loaded.currentIndex;
  }

  /**
   * Playlists are shared by the activity and the audio service on the main thread.
   */
  static void checkState() {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException("Playlists are changed on the main thread only");
    }
  }

  /**
   * Returns true when the track files hold a .m3u or .pls playlist to be fetched.
   */
  public static boolean isExpandable(Context context) {
    for (String file : context.getResources().getStringArray(R.array.Audio469166_track_files)) {
      if (isPlaylistFile(file)) {
        return true;
      }
    }
    return false;
  }

  static boolean isPlaylistFile(String url) {
    String name = AudioItem.baseName(url).toLowerCase();
    return url.startsWith("http") && (name.endsWith(".m3u") || name.endsWith(".pls"));
  }

  public boolean matches(Playlist other) {
    return other != null && ObjectUtils.areEqual(id, other.id);
  }

  public int size() {
    return items.size();
  }

  public boolean isValidIndex(int index) {
    return index >= 0 && index < items.size();
  }

  public boolean isItemPlayable(int index) {
    // A track with a null or empty url stays in the list but cannot be played.
    return isValidIndex(index) && items.get(index).url != null && items.get(index).url.length() > 0;
  }

  public AudioItem getItem(int index) {
    return isValidIndex(index) ? items.get(index) : null;
  }

  public String getItemUrl(int index) {
    return isValidIndex(index) ? items.get(index).url : null;
  }

  public int getCurrentIndex() {
    return currentIndex;
  }

  public void setCurrentIndex(int index) {
    currentIndex = index;
  }

  public AudioItem getCurrentItem() {
    return getItem(currentIndex);
  }

  /**
   * Orders the tracks at random, the current track first.
   */
  public void shuffle() {
    shuffledItems = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      shuffledItems.add(i);
    }
    // Example: with 4 tracks and current index 2, a result such as [2, 0, 3, 1] starts with 2.
    // With no valid current index, the order is left as shuffled.
    Collections.shuffle(shuffledItems);
    if (isValidIndex(currentIndex)) {
      shuffledItems.remove(Integer.valueOf(currentIndex));
      shuffledItems.add(0, currentIndex);
    }
  }

  private List<Integer> playOrder() {
    if (shuffleMode == ShuffleMode.SHUFFLE) {
      // Reshuffles when there is no stored order or the track count has changed since it was
      // built.
      if (shuffledItems == null || shuffledItems.size() != items.size()) {
        shuffle();
      }
      return shuffledItems;
    }
    // The sequential order is rebuilt as 0 to size-1 on each call.
    List<Integer> order = new ArrayList<>();
    for (int i = 0; i < items.size(); i++) {
      order.add(i);
    }
    return order;
  }

  /**
   * Moves to the next track: the same one again when a track completes with ONE_TRACK, the first one
   * after the last with ALL_TRACKS. Returns false when there is no next track.
   */
  public boolean advance(AdvanceReason reason) {
    if (items.isEmpty()) {
      return false;
    }
    // Only a completed track repeats itself; a manual NEXT moves on even with ONE_TRACK.
    if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
      return true;
    }
    List<Integer> order = playOrder();
    // indexOf gives -1 when there is no current track, so the move lands on the first entry.
    // Example: 3 tracks in sequence at index 2 give position 3, which ends play with OFF or wraps
    // to 0 with ALL_TRACKS.
    int position = order.indexOf(currentIndex) + 1;
    if (position >= order.size()) {
      if (repeatMode != RepeatMode.ALL_TRACKS) {
        return false;
      }
      position = 0;
    }
    currentIndex = order.get(position);
    return true;
  }

  /**
   * Moves to the track before the current one, to the last one from the first with ALL_TRACKS.
   */
  public boolean previous() {
    if (items.isEmpty()) {
      return false;
    }
    List<Integer> order = playOrder();
    // Example: at the first track, position is -1; with ALL_TRACKS it wraps to the last track,
    // otherwise nothing moves. With no valid current index, -1 - 1 = -2, and the last track is
    // chosen whatever the repeat mode.
    int position = order.indexOf(currentIndex) - 1;
    if (position < 0) {
      if (repeatMode != RepeatMode.ALL_TRACKS && isValidIndex(currentIndex)) {
        return false;
      }
      position = order.size() - 1;
    }
    currentIndex = order.get(position);
    return true;
  }

  static AudioItem createItem(String file, String title, String description, String type) {
    // Throws IllegalArgumentException when type is not FILE or LIVE.
    return new AudioItem(file, title, description, AudioItem.Type.valueOf(type));
  }

  public static class PlaylistBuilder {
    public enum Source { RESOURCES }

    public String id;
    public String title;
    public String className;
    public ExpandPolicy expandPolicy;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Source source;
    private final List<AudioItem> items = new ArrayList<>();

    public PlaylistBuilder(Context context) {
      // The title starts as the activity title resource and can be changed before build.
      title = context.getString(R.string.Audio469166_activity_title);
    }

    public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
      // Replaces any earlier tracks; titles, descriptions and types must be at least as long as
      // files.
      items.clear();
      for (int i = 0; i < files.length; i++) {
        items.add(createItem(files[i], titles[i], descriptions[i], types[i]));
      }
    }

    public Playlist build() {
      // The new playlist gets its own copy of the track list, so a later setTracks does not change
      // it; its current index stays -1.
      Playlist playlist = new Playlist(id);
      playlist.title = title;
      playlist.className = className;
      playlist.expandPolicy = expandPolicy;
      playlist.shuffleMode = shuffleMode;
      playlist.repeatMode = repeatMode;
      playlist.source = source;
      playlist.items = new ArrayList<>(items);
      return playlist;
    }
  }

  /**
   * Saves a playlist to a JSON file in the app's files, or loads one from it.
   */
  public static class PlaylistLoader {
    public enum LoadState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

    /**
     * Volatile so a state set from another thread is seen; load does not overwrite CANCELLED with
     * FINISHED.
     */
    public volatile LoadState state = LoadState.PENDING;
    public long timestamp;
    /**
     * Set by the constructor for save, or replaced by load only when the whole file parses.
     */
    Playlist playlist;

    public PlaylistLoader() {
    }

    public PlaylistLoader(Playlist playlist) {
      this.playlist = playlist;
    }

    public boolean isCancelled() {
      return state == LoadState.CANCELLED;
    }

    public void save(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      timestamp = System.currentTimeMillis();
      try {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items) {
          // Each track is an array of seven values in a fixed order; load reads them back by index
          // 0 to 6.
          items.put(new JSONArray().put(item.url).put(item.title).put(item.description).put(item.type.name())
              .put(item.artist).put(item.album).put(item.year));
        }
        // org.json drops a key whose value is null, so a missing expandPolicy, source or shuffle
        // order leaves its key out, which load checks with has and optJSONArray.
        JSONObject json = new JSONObject()
            .put("timestamp", timestamp)
            .put("id", playlist.id)
            .put("title", playlist.title)
            .put("className", playlist.className)
            .put("expandPolicy", playlist.expandPolicy != null ? playlist.expandPolicy.name() : null)
            .put("source", playlist.source != null ? playlist.source.name() : null)
            .put("shuffleMode", playlist.shuffleMode.name())
            .put("repeatMode", playlist.repeatMode.name())
            .put("currentIndex", playlist.currentIndex)
            .put("items", items)
            .put("shuffledItems", playlist.shuffledItems != null ? new JSONArray(playlist.shuffledItems) : null);
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
          out.write(json.toString().getBytes("UTF-8"));
        }
        finally {
          out.close();
        }
        state = LoadState.FINISHED;
      }
      catch (JSONException e) {
        // A JSON failure marks the state FAILED and reaches callers as an IOException wrapping it.
        state = LoadState.FAILED;
        throw new IOException(e);
      }
    }

    /**
     * Loads the playlist of the file; a file that is not a saved playlist leaves the state FAILED.
     */
    public void load(Context context, String filename) throws IOException {
      state = LoadState.RUNNING;
      // A missing or unreadable file throws IOException here, before any parsing.
      String text = readAll(context.openFileInput(filename));
      try {
        JSONObject json = new JSONObject(text);
        // id, shuffleMode, repeatMode, currentIndex, items and timestamp are required; a missing
        // one throws JSONException, which ends as FAILED.
        Playlist loaded = new Playlist(json.getString("id"));
        loaded.title = json.optString("title", null);
        loaded.className = json.optString("className", null);
        if (json.has("expandPolicy")) {
          loaded.expandPolicy = ExpandPolicy.valueOf(json.getString("expandPolicy"));
        }
        if (json.has("source")) {
          loaded.source = PlaylistBuilder.Source.valueOf(json.getString("source"));
        }
        loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        loaded.currentIndex = json.getInt("currentIndex");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
          JSONArray values = items.getJSONArray(i);
          // Description, artist, album and year may be JSON null and come back as null; url, title
          // and type must be present.
          AudioItem item = createItem(values.getString(0), values.getString(1),
              values.isNull(2) ? null : values.getString(2), values.getString(3));
          item.artist = values.isNull(4) ? null : values.getString(4);
          item.album = values.isNull(5) ? null : values.getString(5);
          item.year = values.isNull(6) ? null : values.getString(6);
          loaded.items.add(item);
        }
        JSONArray shuffled = json.optJSONArray("shuffledItems");
        if (shuffled != null) {
          loaded.shuffledItems = new ArrayList<>();
          for (int i = 0; i < shuffled.length(); i++) {
            loaded.shuffledItems.add(shuffled.getInt(i));
          }
        }
        timestamp = json.getLong("timestamp");
        playlist = loaded;
        // If another thread changed the state during the load, for example to CANCELLED, that
        // state is kept.
        if (state == LoadState.RUNNING) {
          state = LoadState.FINISHED;
        }
      }
      catch (JSONException | IllegalArgumentException e) {
        // Bad enum names throw IllegalArgumentException from valueOf and are treated like
        // malformed JSON; playlist keeps its earlier value.
        state = LoadState.FAILED;
      }
    }
  }

  /**
   * Turns the tracks of the resource arrays into playlist items; a .m3u or .pls playlist file is fetched
   * and replaced by the entries it lists, or stays as it is when it cannot be fetched.
   */
  public static class PlaylistExpander {
    public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

    /**
     * Matches lines such as "File1=a.mp3" or "title2=Song" in any case; group 2 is the 1-based
     * entry number.
     */
    private static final Pattern PLS_LINE = Pattern.compile("(?i)(File|Title)(\\d+)=(.*)");

    public volatile ExpandState state = ExpandState.PENDING;
    public List<AudioItem> entries;
    public ShuffleMode shuffle = ShuffleMode.SEQUENTIAL;
    public int position = -1;
    public RepeatMode repeat = RepeatMode.OFF;
    private final String id;
    private final String title;

    public PlaylistExpander(String id, String title) {
      this.id = id;
      this.title = title;
    }

    public void cancel() {
      state = ExpandState.CANCELLED;
    }

    public boolean isCancelled() {
      return state == ExpandState.CANCELLED;
    }

    public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
      state = ExpandState.RUNNING;
      // Earlier entries are copied into a new list before appending, so a list already handed out
      // by toPlaylist is not changed.
      entries = entries != null ? new ArrayList<>(entries) : new ArrayList<AudioItem>();
      // Cancelling between files stops the loop; entries added so far stay.
      for (int i = 0; i < files.length && !isCancelled(); i++) {
        AudioItem item = createItem(files[i], titles[i], descriptions[i], types[i]);
        List<AudioItem> listed = null;
        if (isPlaylistFile(item.url)) {
          try {
            listed = parse(item, fetch(item.url));
          }
          catch (IOException e) {
            e.printStackTrace();
          }
        }
        // A file that cannot be fetched, lists nothing or is not a playlist file stays as one
        // item.
        if (listed != null && !listed.isEmpty()) {
          entries.addAll(listed);
        }
        else {
          entries.add(item);
        }
      }
      // A cancelled expansion keeps CANCELLED rather than FINISHED.
      if (!isCancelled()) {
        state = ExpandState.FINISHED;
      }
      return this;
    }

    public Playlist toPlaylist() {
      Playlist playlist = new Playlist(id);
      playlist.title = title;
      playlist.expandPolicy = ExpandPolicy.AUTOMATIC;
      playlist.source = PlaylistBuilder.Source.RESOURCES;
      playlist.shuffleMode = shuffle;
      playlist.repeatMode = repeat;
      // The playlist uses the entries list itself; position becomes the current index only when it
      // is valid for that list.
      playlist.items = entries;
      if (playlist.isValidIndex(position)) {
        playlist.currentIndex = position;
      }
      return playlist;
    }

    /**
     * Returns the entries of a .pls or .m3u playlist, each with the title given for it or the title of
     * the playlist file's own item.
     */
    static List<AudioItem> parse(AudioItem playlistItem, String text) throws IOException {
      List<AudioItem> listed = new ArrayList<>();
      URL base = new URL(playlistItem.url);
      boolean pls = AudioItem.baseName(playlistItem.url).toLowerCase().endsWith(".pls");
      String nextTitle = null;
      List<String> plsTitles = new ArrayList<>();
      for (String line : text.split("\r?\n")) {
        line = line.trim();
        if (pls) {
          Matcher m = PLS_LINE.matcher(line);
          if (m.matches()) {
            int index = Integer.parseInt(m.group(2)) - 1;
            // Both lists are padded with null up to the entry number, so File and Title lines may
            // come in any order. Example: "File2=b.mp3" alone gives [null, b], and the null is
            // removed at the end.
            while (plsTitles.size() <= index) {
              plsTitles.add(null);
              listed.add(null);
            }
            if (m.group(1).equalsIgnoreCase("File")) {
              listed.set(index, new AudioItem(new URL(base, m.group(3).trim()).toString(), playlistItem.title,
                  playlistItem.description, playlistItem.type));
            }
            else {
              plsTitles.set(index, m.group(3).trim());
            }
          }
        }
        else if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
          // An #EXTINF title, the text after its first comma, applies only to the next URL line.
          nextTitle = line.substring(line.indexOf(',') + 1).trim();
        }
        else if (line.length() > 0 && !line.startsWith("#")) {
          // Any other non-empty line that does not start with '#' is an entry; other '#' lines are
          // skipped.
          AudioItem entry = new AudioItem(new URL(base, line).toString(), playlistItem.title, playlistItem.description, playlistItem.type);
          if (nextTitle != null && nextTitle.length() > 0) {
            entry.title = nextTitle;
          }
          listed.add(entry);
          nextTitle = null;
        }
      }
      // Titles are applied after all lines are read, and only to entries that have a File line.
      for (int i = 0; i < plsTitles.size(); i++) {
        if (plsTitles.get(i) != null && listed.get(i) != null) {
          listed.get(i).title = plsTitles.get(i);
        }
      }
      // Removes every null left by numbering gaps or by Title lines without a File line.
      listed.removeAll(Collections.singleton(null));
      return listed;
    }

    private static String fetch(String url) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      // Connecting and reading each give up after 10 seconds with an IOException.
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(10000);
      try {
        // Any status other than 200 becomes an IOException, which expand treats as a file that
        // cannot be fetched.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        }
        return readAll(connection.getInputStream());
      }
      finally {
        // Disconnects on both success and failure.
        connection.disconnect();
      }
    }
  }

  static String readAll(InputStream in) throws IOException {
    StringBuilder text = new StringBuilder();
    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
    try {
      // Each line gets a newline, so the text ends with one and \r\n endings become \n.
      for (String line; (line = reader.readLine()) != null; ) {
        text.append(line).append('\n');
      }
    }
    finally {
      // Closing the reader also closes the given stream.
      reader.close();
    }
    return text.toString();
  }
}
