package com.music.akhilsongs;

// SKELETON: to be written (issue 7).
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR }

    public CacheState state = CacheState.NONE;
    public boolean flag;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() { return new CacheItem(); }
}
