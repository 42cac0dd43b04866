/*
 * Records one finished download in an audio cache map and saves it, on the worker thread of an
 * IntentService. It uses the map registered with AudioCacheService for that file name, or reads
 * one from the file, and sets the item's path, flag and state. It then writes through
 * AudioCacheSaver.write and broadcasts SAVED, CANCELLED or ERROR.
 */
package com.music.akhilsongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks an item of an audio cache file that is not the current one as downloaded, in its
 * registered map or else in the file itself, and saves the file.
 */
public class AudioCacheUpdater extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(2,AudioCacheSaver.notification(this));
    }

    @Override
    public void onDestroy() {
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.akhilsongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.music.akhilsongs.extra.KEY");
        String result = "SAVED";

        try {
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheMap cache_map = AudioCacheService.getCacheMap(filename);

                if (cache_map == null) {
                    cache_map = AudioCacheLoader.read(this,filename);
                }

                // State is set last, so a status listener called from setStatus sees the path and
                // flag already in place.
                cache_map.setPath(key,intent.getStringExtra("com.music.akhilsongs.extra.PATH"));
                cache_map.setFlag(key,true);
                cache_map.setStatus(key,CacheItem.CacheState.DOWNLOADED);

                AudioCacheSaver.write(this,filename,cache_map);
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent bintent = new Intent("com.music.akhilsongs.AudioCacheUpdater.broadcast." + result);

        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so receivers get back the file name, key and path
        // they sent.
        bintent.putExtras(intent.getExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }
}
