/*
 * Lists the calls a bound client makes on the audio cache: query an item by URL, update its flag,
 * status and progress, read its path and name, and ask for a download.
 */
package com.music.akhilsongs;

/**
 * What a bound client asks of the audio cache.
 */
public interface CacheService {
    boolean hasItem(String uri);

    boolean isCached(String uri);

    CacheItem getItem(String uri);

    void setItemFlag(String uri,boolean flag);

    void setItemStatus(String uri,CacheItem.CacheState status);

    void setItemProgressStatus(String uri,int progress,CacheItem.CacheState status);

    void setItemProgress(String uri,int progress);

    String getItemPath(String uri);

    String getItemName(String uri);

    String getCurrentFilePath();

    boolean requestDownload(String uri);
}
