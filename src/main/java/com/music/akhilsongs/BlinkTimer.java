/*
 * Repeats an action on the creating thread's Handler every 500 ms. tick runs the action and
 * reposts itself only while running is true, and stop clears the flag and removes any pending
 * tick.
 */
package com.music.akhilsongs;

import android.os.Handler;

/**
 * Runs an action every half second while running.
 */
public class BlinkTimer {
  final Handler handler = new Handler();
  final long intervalMillis = 500L;
  boolean running;

  final Runnable tick;

  public BlinkTimer(final Runnable action) {
    tick = new Runnable() {
      @Override
      public void run() {
        if (running) {
          action.run();
          handler.postDelayed(this, intervalMillis);
        }
      }
    };
  }

  public void stop() {
    running = false;
    handler.removeCallbacks(tick);
  }
}
