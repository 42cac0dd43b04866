package com.music.akhilsongs;

/**
 * An item of the audio cache: its state, whether its file is downloaded, the name of that file in the
 * cache folder and the saved play progress.
 */
public class CacheItem {
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    public CacheState state = CacheState.NONE;
    public boolean flag;
    public String fileName = "";
    public int progress;

    /**
     * A new item each call, so changing one touches no shared state.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
