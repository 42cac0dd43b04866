/*
 * Handles one request per intent on the IntentService worker thread: it reads an AudioItem, its
 * asset folder and a RingtoneManager type from the extras, picks the public directory for that
 * type, inserts a media store entry, copies the track's bytes into it and sets it as the default
 * sound of that type. Either outcome is announced with a local broadcast, RINGTONE_SET on success
 * or ERROR after any IOException.
 */
package com.music.akhilsongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the public ringtone, notification or alarm folder, adds it to the media store as
 * that kind of sound and makes it the default sound of its type.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.music.akhilsongs.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.music.akhilsongs.SetRingtoneService.AUDIO_FOLDER");
        // Without the extra the type is TYPE_RINGTONE; any type other than alarm or notification
        // also lands in the ringtones directory.
        int type = intent.getIntExtra("com.music.akhilsongs.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String action = "com.music.akhilsongs.SetRingtoneService.RINGTONE_SET";
        try {
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // Asset items are read from the app's assets at folder/url; every other item is opened
            // as a URL, so its url must be absolute.
            InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.url)
                    : new URL(item.url).openStream();
            // The same base name serves as the file name, the display name and the input for the
            // MIME guess.
            String name = AudioItem.baseName(item.url);
            ContentValues values = new ContentValues();
            // Before Android 10 the media store takes the file's path; since then it places the file itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // guessContentTypeFromName works from the extension alone and returns null for one it
            // does not know.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            OutputStream out = null;
            try {
                // A failed insert is turned into an IOException so the finally block still closes
                // the input and the ERROR broadcast is sent.
                if (uri == null) {
                    throw new IOException("The media store did not add " + name);
                }
                out = getContentResolver().openOutputStream(uri);
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The input is closed whether or not the copy succeeded; the output only if it was
                // opened.
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            // Reached only after the whole track was copied, so the default never points at a
            // partly written entry from this run.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException e) {
            action = "com.music.akhilsongs.SetRingtoneService.ERROR";
        }
        // Sent in both cases, carrying only the action, so receivers learn the outcome but not
        // which item it was.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }
}
