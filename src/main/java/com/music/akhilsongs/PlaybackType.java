/*
 * An enum with one value, STREAM, naming the streaming playback kind.
 */
package com.music.akhilsongs;

public enum PlaybackType {
  STREAM
}
