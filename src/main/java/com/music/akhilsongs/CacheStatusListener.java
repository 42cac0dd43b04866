package com.music.akhilsongs;

/**
 * Is told each change of the state of an item of the audio cache.
 */
public interface CacheStatusListener {
    /**
     * AudioCacheMap calls this only when the state really changes, while holding that map's lock.
     */
    void onStatusChanged(String uri,CacheItem.CacheState status);
}
