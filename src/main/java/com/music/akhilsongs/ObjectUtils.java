/*
 * Null-safe equality: two nulls are equal; otherwise a.equals(b) decides.
 */
package com.music.akhilsongs;

public final class ObjectUtils {
  private ObjectUtils() {
  }

  public static boolean areEqual(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }
}
