package com.music.akhilsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique in this process, for pending intents.
 */
public final class RequestCodes {
  /**
   * Codes start at 1001 and begin again at 1001 when the process restarts.
   */
  private static final AtomicInteger lastCode = new AtomicInteger(1000);

  private RequestCodes() {
  }

  public static int nextCode() {
    return lastCode.incrementAndGet();
  }
}
