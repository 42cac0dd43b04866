/*
 * Writes a registered audio cache map to a private app file on the service's worker thread and
 * reports the outcome as a local broadcast. onHandleIntent takes the file name from the intent,
 * looks the map up through AudioCacheService and calls write, which AudioCacheUpdater also uses.
 * The broadcast action ends in SAVED, CANCELLED or ERROR and carries the file name back.
 */
package com.music.akhilsongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

/**
 * Saves the registered map of an audio cache file into the app's files, one JSON object an item.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Runs in the foreground under notification id 1 while saving; the updater uses id 2.
        startForeground(1,notification(this));
    }

    @Override
    public void onDestroy() {
        // Volatile because it is set here on the main thread and read by onHandleIntent on the
        // worker thread.
        cancelled = true;

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");
        String result = "SAVED";

        try {
            if (cancelled) {
                result = "CANCELLED";
            } else {
                write(this,filename,AudioCacheService.getCacheMap(filename));
            }
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }

        Intent bintent = new Intent("com.music.akhilsongs.AudioCacheSaver.broadcast." + result);

        bintent.addCategory(Intent.CATEGORY_DEFAULT);
        bintent.putExtra("com.music.akhilsongs.extra.FILENAME",filename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(bintent);
    }

    static void write(Context context,String filename,AudioCacheMap cache_map) throws IOException, JSONException {
        StringBuilder text = new StringBuilder();

        // The lines are built while holding the map's lock, so they form one consistent snapshot;
        // the file write happens after the lock is released.
        synchronized (cache_map) {
            for (Map.Entry<String,CacheItem> entry : cache_map.items.entrySet()) {
                CacheItem item = entry.getValue();

                // State is stored by its enum name, and each line ends in a newline, so a reader
                // can parse the file line by line.
                text.append(new JSONObject()
                                .put("url",entry.getKey())
                                .put("state",item.state.name())
                                .put("flag",item.flag)
                                .put("file",item.fileName)
                                .put("progress",item.progress))
                    .append('\n');
            }
        }

        // MODE_PRIVATE replaces any earlier contents of the file.
        Writer writer = new OutputStreamWriter(context.openFileOutput(filename,Context.MODE_PRIVATE),"UTF-8");

        try {
            writer.write(text.toString());
        } finally {
            writer.close();
        }
    }

    /**
     * The small notification of a foreground cache service, on AudioCacheService's channel.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context,"audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .build();
    }
}
