/*
 * Describes one playable track and classifies it from its URL: a plain name is an asset file, an
 * http or https URL is remote, and a remote LIVE item is a web stream. Equality and hashing build
 * on url and title. The item travels between components as a Parcelable of seven strings.
 */
package com.music.akhilsongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a playlist: an asset file, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
  private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

  public enum Type {
    FILE, LIVE;

    public boolean isLive() {
      return this == LIVE;
    }
  }

  public String title;
  public String artist = "";
  public String album = "";
  public String year = "";
  public String url;
  public String description;
  public Type type;

  public AudioItem(String url, String title, String description, Type type) {
    this.url = url;
    this.title = title;
    this.description = description;
    this.type = type;
  }

  public static AudioItem empty() {
    return EMPTY;
  }

  /**
   * Returns true if the url names a file in the playlist's asset folder.
   */
  public boolean isAsset() {
    return url != null && url.length() > 0 && !url.contains("://");
  }

  public boolean isRemote() {
    return url != null && (url.startsWith("http://") || url.startsWith("https://"));
  }

  public boolean isWebStream() {
    return isRemote() && type.isLive();
  }

  /**
   * Only url and title are compared, so the same track with different tags still counts as the
   * same item.
   */
  public static boolean isSameItem(AudioItem a, AudioItem b) {
    return a != null && b != null && ObjectUtils.areEqual(a.url, b.url) && ObjectUtils.areEqual(a.title, b.title);
  }

  /**
   * Returns the file name at the end of a URL or path, without its query.
   */
  public static String baseName(String url) {
    String path = url.replaceAll("[?#].*$", "");
    return path.substring(path.lastIndexOf('/') + 1);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof AudioItem)) {
      return false;
    }
    AudioItem other = (AudioItem) o;
    return isSameItem(this, other) && type == other.type && ObjectUtils.areEqual(description, other.description)
        && ObjectUtils.areEqual(artist, other.artist) && ObjectUtils.areEqual(album, other.album) && ObjectUtils.areEqual(year, other.year);
  }

  @Override
  public int hashCode() {
    // Uses only url and title, which equals also compares, so equal items hash alike.
    return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel out, int flags) {
    // The order of these seven strings must match the indexes read in createFromParcel.
    out.writeStringArray(new String[]{url, title, description, type.name(), artist, album, year});
  }

  public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
    @Override
    public AudioItem createFromParcel(Parcel in) {
      String[] values = in.createStringArray();
      // Type.valueOf throws for a name that is not FILE or LIVE.
      AudioItem item = new AudioItem(values[0], values[1], values[2], Type.valueOf(values[3]));
      item.artist = values[4];
      item.album = values[5];
      item.year = values[6];
      return item;
    }

    @Override
    public AudioItem[] newArray(int size) {
      return new AudioItem[size];
    }
  };
}
