package com.music.akhilsongs;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The status of a SHOUTcast server, as its 7.html page tells it.
 */
public class ShoutcastInfo {
  /**
   * All counts are zero and the title is empty.
   */
  private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
  /**
   * The values may be wrapped in an HTML body. (?is) ignores case and lets '.' match line breaks.
   */
  private static final Pattern BODY = Pattern.compile("(?is)<body[^>]*>(.*)</body>");

  public int streamStatus;
  public int currentListeners;
  public int uniqueListeners;
  public int peakListeners;
  public int maxListeners;
  public int bitrate;
  private String songTitle = "";

  private ShoutcastInfo() {
  }

  /**
   * Parses a 7.html page: "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle".
   *
   * @throws IllegalArgumentException if the page is not such a line
   */
  ShoutcastInfo(String page) {
    Matcher body = BODY.matcher(page);
    // The limit of 7 keeps commas of the song title in the last field: "3,1,10,100,5,128,A, B"
    // gives the title "A, B".
    String[] fields = (body.find() ? body.group(1) : page).trim().split(",", 7);
    if (fields.length < 7) {
      throw new IllegalArgumentException(page);
    }
    // A field that is not a number throws NumberFormatException, an IllegalArgumentException, as
    // documented.
    currentListeners = Integer.parseInt(fields[0].trim());
    streamStatus = Integer.parseInt(fields[1].trim());
    peakListeners = Integer.parseInt(fields[2].trim());
    maxListeners = Integer.parseInt(fields[3].trim());
    uniqueListeners = Integer.parseInt(fields[4].trim());
    bitrate = Integer.parseInt(fields[5].trim());
    songTitle = fields[6];
  }

  /**
   * Returns the single info that stands for no status.
   */
  public static ShoutcastInfo empty() {
    return EMPTY;
  }

  public String getSongTitle() {
    return songTitle;
  }
}
