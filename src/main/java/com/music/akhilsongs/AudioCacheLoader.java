package com.music.akhilsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Loads an audio cache file of the app's files, one JSON object an item, and registers
 * its map with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        // Set on destroy so that a read finishing afterwards is not registered.
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");
        String result = "LOADED";

        try {
            AudioCacheMap cache_map = read(this,filename);

            // Checked after the read: a map read while the service goes away is dropped and
            // reported as CANCELLED.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.registerCache(filename,cache_map);
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        // The result ends the action, e.g. com.music.akhilsongs.AudioCacheLoader.broadcast.LOADED.
        Intent bintent = new Intent("com.music.akhilsongs.AudioCacheLoader.broadcast." + result);

        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies all the request's extras so that receivers can match the reply to it.
        bintent.putExtras(intent.getExtras());

        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }

    static AudioCacheMap read(Context context,String filename) throws IOException, JSONException {
        // Lines beyond the default size drop the earliest items, and may delete their files.
        AudioCacheMap cache_map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(),null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename),"UTF-8"));

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                // Each line is one JSON object. A malformed line or a missing key throws
                // JSONException and the whole read fails.
                JSONObject json = new JSONObject(line);
                CacheItem item = new CacheItem();

                item.state = CacheItem.CacheState.valueOf(json.getString("state"));
                item.flag = json.getBoolean("flag");
                item.fileName = json.getString("file");
                item.progress = json.getInt("progress");

                // A repeated url replaces the earlier item and keeps that item's place in the
                // order.
                cache_map.items.put(json.getString("url"),item);
            }
        } finally {
            reader.close();
        }

        return cache_map;
    }
}
