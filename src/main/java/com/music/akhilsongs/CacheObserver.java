package com.music.akhilsongs;

/**
 * Observes the status changes of the audio cache.
 */
public interface CacheObserver extends CacheStatusListener {
}
