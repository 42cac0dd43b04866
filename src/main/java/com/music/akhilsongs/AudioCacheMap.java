package com.music.akhilsongs;

// SKELETON: to be written (issue 7).
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String key, String path, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheStatusListener statusListener;
    CacheDeleteListener deleteCallback;

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteCallback) { this.deleteCallback = deleteCallback; }

    public boolean containsItem(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public CacheItem getItem(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public CacheItem.CacheState getState(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public void setStatus(String uri, CacheItem.CacheState status) { throw new UnsupportedOperationException("skeleton"); }
    public void setFlag(String uri, boolean flag) { throw new UnsupportedOperationException("skeleton"); }
    public void setProgress(String uri, int progress) { throw new UnsupportedOperationException("skeleton"); }
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) { throw new UnsupportedOperationException("skeleton"); }
    public boolean isFileCached(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public String getPath(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public void setPath(String uri, String path) { throw new UnsupportedOperationException("skeleton"); }
    public String createPath(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public String getName(String uri) { throw new UnsupportedOperationException("skeleton"); }
    public String getDirectory() { throw new UnsupportedOperationException("skeleton"); }
    public void mergeFrom(AudioCacheMap other) { throw new UnsupportedOperationException("skeleton"); }
}
