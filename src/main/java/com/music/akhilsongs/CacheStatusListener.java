package com.music.akhilsongs;

// SKELETON: to be written (issue 7).
public interface CacheStatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
