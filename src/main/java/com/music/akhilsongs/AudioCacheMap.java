/*
 * Tracks cache entries for downloaded audio by URL: the state, the downloaded flag, the file name
 * and the play progress. Access to the items map goes through methods synchronized on this object,
 * and outside readers such as AudioCacheSaver lock it too. addItem creates an entry on its first
 * write, which can evict the first-inserted entry once the size limit is passed. Eviction deletes
 * that entry's file on a FileDeleteTask and reports the result to the delete callback. Paths are
 * built from the cache folder plus the stored file name.
 */
package com.music.akhilsongs;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of an audio cache by URL, at most maxSize of them: one more drops the oldest
 * item and deletes its file. The files are kept in one folder on external storage.
 */
public class AudioCacheMap {
    public interface CacheDeleteListener {
        void onDeleteResult(String key,String path,boolean result);
    }

    /**
     * With a limit of zero, each entry put here is evicted right after it is added, so EMPTY stays
     * empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0,null);

    CacheStatusListener statusListener;
    CacheDeleteListener deleteCallback;

    final Map<String,CacheItem> items;

    public AudioCacheMap(final int maxSize,CacheDeleteListener deleteCallback) {
        this.deleteCallback = deleteCallback;

        // Insertion order is kept and reads do not reorder it, so the eldest entry is the first
        // one added, not the least used.
        items = new LinkedHashMap<String,CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest) {
                if (size() <= maxSize) {
                    return false;
                }

                // This runs inside put, before the eldest entry is removed, so getPath still finds
                // its stored file name. An entry with an empty name yields an empty path, and a
                // file that does not exist is not deleted.
                final String key = eldest.getKey();
                final String path = getPath(key);

                if (path.length() > 0 && new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (deleteCallback != null) {
                                deleteCallback.onDeleteResult(key,path,success);
                            }
                        }
                    }).execute(path);
                }

                return true;
            }
        };
    }

    public synchronized boolean containsItem(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);

        // An unknown URL gets a fresh empty item that is not stored, so writing to it changes
        // nothing.
        return (item != null ? item : CacheItem.empty());
    }

    public CacheItem.CacheState getState(String uri) {
        return getItem(uri).state;
    }

    public synchronized void setStatus(String uri,CacheItem.CacheState status) {
        CacheItem item = addItem(uri);

        // The listener hears only real changes; setting the same state twice notifies once.
        if (item.state != status) {
            item.state = status;

            if (statusListener != null) {
                statusListener.onStatusChanged(uri,status);
            }
        }
    }

    public synchronized void setFlag(String uri,boolean flag) {
        addItem(uri).flag = flag;
    }

    public synchronized void setProgress(String uri,int progress) {
        addItem(uri).progress = progress;
    }

    public synchronized void setProgressStatus(String uri,int progress,CacheItem.CacheState status) {
        setProgress(uri,progress);
        setStatus(uri,status);
    }

    public boolean isFileCached(String uri) {
        return getItem(uri).flag;
    }

    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);

        // Not an item: the name of a file in the cache folder
        String name = (item != null ? item.fileName : uri);

        return (name.length() > 0 ? new File(getDirectory(),name).getPath() : "");
    }

    public synchronized void setPath(String uri,String path) {
        addItem(uri).fileName = new File(path).getName();
    }

    public String createPath(String uri) {
        // The hex hash of the URL keeps two URLs that end in the same file name from sharing a
        // file, unless their hashes collide.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri,null,null);

        return new File(getDirectory(),name).getPath();
    }

    public String getName(String uri) {
        return getItem(uri).fileName;
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.music.akhilsongs/files/audio").getPath();
    }

    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized (other) {
            // Entries already here win. Missing ones are added as the same CacheItem objects, so
            // later changes show in both maps, and each put may evict as usual.
            for (Map.Entry<String,CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(),entry.getValue());
                }
            }
        }
    }

    private CacheItem addItem(String uri) {
        CacheItem item = items.get(uri);

        if (item == null) {
            item = new CacheItem();
            items.put(uri,item);
        }

        return item;
    }
}
