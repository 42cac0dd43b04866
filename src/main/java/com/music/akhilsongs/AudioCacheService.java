/*
 * Keeps the in-memory audio cache map for the current cache file and drives downloads, loads and
 * saves by starting helper services and reacting to their local broadcasts. Callers either send
 * action intents or bind and use the CacheService methods. startDownload hands a URI to
 * FileDownloader, and the downloader receiver updates item status and re-broadcasts events under
 * the AudioCache actions. A set of pending URIs and a counter of active downloads decide when the
 * foreground notification is dropped and the map saved. Maps are shared by file name through a
 * static registry that AudioCacheLoader and AudioCacheSaver work alongside, and status changes
 * stamp a change time that gates saving.
 */
package com.music.akhilsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs as both a started and a bound service. The receivers below run on the main thread, because
 * LocalBroadcastManager delivers there, and they share its fields.
 */
public class AudioCacheService extends Service implements CacheService {
    /**
     * Static, so every instance in the process sees the same file-name-to-map table. It is created
     * lazily on the first registerCache call and stays null until then.
     */
    private static Map<String,AudioCacheMap> cacheRegistry;

    /**
     * Handles FileDownloader broadcasts. Each action is acted on only when the URI is non-empty
     * and either the broadcast names the current cache file or the current map already holds that
     * URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean is_current;

            // The downloader echoes back the AUDIO_CACHE_FILENAME that startDownload attached,
            // which is what lets a reply be matched to the cache file that was current when the
            // download began.
            String cache_filename = intent.getStringExtra("com.music.akhilsongs.extra.AUDIO_CACHE_FILENAME");

            // This stays false when the extra is missing. A download started while another file
            // was current therefore counts as foreign even if its URI is in the current map.
            is_current = (cache_filename != null &&
                          cache_filename.equals(currentFileName));

            // A download has begun. The URI goes into the pending set here as well, so downloads
            // started from elsewhere for a known item are still tracked, then listeners are told.
            if ("com.music.akhilsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 &&
                    (is_current ||
                     cacheMap.containsItem(from_uri))) {
                    String to_path = intent.getStringExtra("com.music.akhilsongs.extra.TO_PATH");

                    cacheMap.setStatus(from_uri,CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(from_uri);

                    broadcastDownloading(from_uri,to_path);
                }
            }

            // Completion. The status and flag are updated, autoplay is fired if asked for, and the
            // active counter is released. Downloads for a file that isn't current are then
            // forwarded to the updater.
            if ("com.music.akhilsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 &&
                    (is_current ||
                     cacheMap.containsItem(from_uri))) {
                    String to_path = intent.getStringExtra("com.music.akhilsongs.extra.TO_PATH");

                    // The item is flagged first and then moved to DOWNLOADED, so a status listener
                    // sees the flag already set when it fires.
                    cacheMap.setFlag(from_uri,true);
                    cacheMap.setStatus(from_uri,CacheItem.CacheState.DOWNLOADED);

                    // The PendingIntent was supplied by the original DOWNLOAD caller and carried
                    // through the downloader. A cancelled intent is silently skipped.
                    if (intent.getBooleanExtra("com.music.akhilsongs.extra.AUTOPLAY",false)) {
                        PendingIntent on_save = intent.getParcelableExtra("com.music.akhilsongs.extra.AUTOPLAY_INTENT");

                        if (on_save != null) {
                            try {
                                on_save.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignore
                            }
                        }
                    }

                    // The counter is released only for downloads this instance is tracking: either
                    // the current file's downloads or URIs still in the pending set. This has to
                    // be decided before the URI is removed from the set below, or isPending would
                    // always be false.
                    boolean decrement = false;

                    if (decrement || is_current) {
                        decrement = true;
                    }

                    if (decrement || isPending(from_uri)) {
                        decrement = true;
                    }

                    // The set is reset to null once empty. That keeps the rule that an empty
                    // pending set is always represented as null, which isPending and
                    // addPendingDownload rely on.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from_uri,to_path);

                    // Example: two downloads are running, so the counter is 2. The first
                    // completion takes it to 1 and the notification stays. The second takes it to
                    // 0, which saves the map if it changed and removes the notification.
                    if (decrement) {
                        activeDownloads--;

                        // The clamp keeps the counter at zero when more completions arrive than
                        // starts were counted. That can happen, for instance, after DOWNLOADING
                        // adds a URI that startDownload never counted.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                /**
                 ** Downloads for another cache file are handed to
                 ** the updater.
                **/

                if (! is_current) {
                    String to_path = intent.getStringExtra("com.music.akhilsongs.extra.TO_PATH");

                    // The updater is started only with all three of cache file name, URI and path
                    // present. A broadcast missing any of them is dropped for the other file.
                    if (cache_filename != null && !cache_filename.isEmpty() &&
                        from_uri != null && !from_uri.isEmpty() &&
                        to_path != null && !to_path.isEmpty()) {
                        // The explicit component plus the SET_DOWNLOADED action routes the intent
                        // to AudioCacheUpdater. startForegroundService is used so this also works
                        // on Android O and later when the app is in the background.
                        Intent service_intent = new Intent("com.music.akhilsongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioCacheUpdater.class);

                        if (intent != null) {
                            // Copying every original extra first, such as AUTOPLAY and
                            // AUTOPLAY_INTENT, lets the updater's SAVED reply carry them back. The
                            // three explicit puts then set the names the updater reads.
                            service_intent.putExtras(intent.getExtras());
                        }

                        service_intent.putExtra("com.music.akhilsongs.extra.AUDIO_CACHE_FILENAME",cache_filename);
                        service_intent.putExtra("com.music.akhilsongs.extra.KEY",from_uri);
                        service_intent.putExtra("com.music.akhilsongs.extra.PATH",to_path);

                        ContextCompat.startForegroundService(AudioCacheService.this,service_intent);
                    }
                }
            }

            // Progress only updates the shared notification. Cache item state is not touched here.
            if ("com.music.akhilsongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 &&
                    (is_current ||
                     cacheMap.containsItem(from_uri))) {
                    long progress = intent.getLongExtra("com.music.akhilsongs.extra.PROGRESS_BYTES",0);
                    long total = intent.getLongExtra("com.music.akhilsongs.extra.TOTAL_BYTES",0);
                    String to_path = intent.getStringExtra("com.music.akhilsongs.extra.TO_PATH");

                    // The notification shows just the file name of the destination path. Example:
                    // "/data/music/track01.mp3" becomes "track01.mp3". A path with no separator is
                    // shown whole, and a null path shows an empty text.
                    String name = "";

                    int idx;

                    if (to_path != null) {
                        name = to_path;
                        idx = name.lastIndexOf('/');

                        // Backslash is tried only when no forward slash exists, so a path that
                        // mixes both is cut at the last '/'.
                        if (idx < 0) {
                            idx = name.lastIndexOf('\\');
                        }

                        if (idx >= 0) {
                            name = name.substring(idx + 1);
                        }
                    }

                    // The same builder is reused across updates, and the byte counts are narrowed
                    // to int for setProgress. A missing TOTAL_BYTES extra defaults to 0.
                    Notification notification = getNotificationBuilder()
                                        .setContentText(name)
                                        .setProgress((int) total,(int) progress,false)
                                        .build();

                    // Posting under the same id as startForeground replaces the foreground
                    // notification in place rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification,
                                               notification);
                }
            }

            // Cancellation marks the item CANCELLED. The counter is released only for a tracked
            // download, by the same rule as completion but without forwarding to the updater.
            if ("com.music.akhilsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 &&
                    (is_current ||
                     cacheMap.containsItem(from_uri))) {
                    cacheMap.setStatus(from_uri,CacheItem.CacheState.CANCELLED);

                    if (is_current || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Errors are re-broadcast under AudioCache ERROR. The downloader's message is passed
            // on when there is one; otherwise the generic error with an empty FILE extra is sent.
            if ("com.music.akhilsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.FROM_URI");

                if (from_uri != null && from_uri.length() > 0 &&
                    (is_current ||
                      cacheMap.containsItem(from_uri))) {
                    cacheMap.setStatus(from_uri,CacheItem.CacheState.ERROR);

                    String error_message = intent.getStringExtra("com.music.akhilsongs.extra.ERROR_MESSAGE");

                    if (error_message != null && error_message.length() > 0) {
                        Intent bintent = new Intent();

                        bintent.setAction("com.music.akhilsongs.AudioCache.broadcast.ERROR");
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        bintent.putExtra("com.music.akhilsongs.extra.ERROR_MESSAGE",error_message);

                        localBroadcaster.sendBroadcast(bintent);
                    } else {
                        broadcastError();
                    }

                    // Same release rule as cancellation: only downloads for the current file, or
                    // those still pending, lower the counter.
                    if (is_current || isPending(from_uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from_uri);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            }
        }
    }

    /**
     * Handles AudioCacheSaver replies. A reply counts only when its file name matches the save in
     * flight, so stale replies for earlier saves are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.akhilsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");

                // savingFileName is also what startSaving uses to skip a duplicate save of the
                // same file, so each outcome below must clear it or that file could never be saved
                // again.
                if (filename != null && filename.equals(savingFileName)) {
                    // Stamping the save time at completion is what makes isChangedSinceSave false
                    // until the next status change.
                    lastSaveTime = System.currentTimeMillis();

                    Intent bintent = new Intent();

                    bintent.setAction("com.music.akhilsongs.AudioCache.broadcast.SAVED");
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    bintent.putExtra("com.music.akhilsongs.extra.FILENAME",filename);

                    localBroadcaster.sendBroadcast(bintent);

                    savingFileName = "";

                    // Once a save has ended, whether saved, cancelled or failed, any file name
                    // left queued is loaded. The queue is cleared after loadFile, which may also
                    // have cleared it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            } else if ("com.music.akhilsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            } else if ("com.music.akhilsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);

                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE marks loads of another cache file whose
     * items are to be folded into the current map rather than replacing it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.akhilsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.music.akhilsongs.extra.MERGE_AND_DELETE",false);

                if (filename != null && filename.length() > 0) {
                    boolean loaded = false;

                    // Merge loads go through mergeAndDelete. The LOADED broadcast and change stamp
                    // are sent only when a map was found for that name, and loadingFileName is
                    // left as it was.
                    if (merge_and_delete) {
                        /**
                        ** Merge in missing items.
                        **/

                        loaded = mergeAndDelete(filename);

                        if (loaded) {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFileName)) {
                        // A plain load is applied only for the current file name. Because
                        // loadingFileName still equals filename at this point, a loadFile call
                        // made inside switchCurrentFile for the same name starts no second load.
                        switchCurrentFile(filename,true);

                        if (filename.equals(queuedFileName)) {
                            queuedFileName = "";
                        }

                        // Stamping a change means the merged result will be written out by the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFileName = "";
                    }
                }
            } else if ("com.music.akhilsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);

                    loadingFileName = "";
                }
            } else if ("com.music.akhilsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.music.akhilsongs.extra.MERGE_AND_DELETE",false);

                if (merge_and_delete) {
                    /**
                     ** Mark this cache file as not found.
                    **/

                    markNotFound(AudioCacheService.this,filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            } else if ("com.music.akhilsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");
                boolean merge_and_delete = intent.getBooleanExtra("com.music.akhilsongs.extra.MERGE_AND_DELETE",false);

                // Errors during a merge load are dropped without a broadcast. Only the load being
                // tracked in loadingFileName reports an error.
                if (! merge_and_delete) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies, which carry the URI under KEY and the path under PATH
     * rather than the downloader's extra names.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.music.akhilsongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.KEY");

                if (from_uri == null || from_uri.length() <= 0) {
                    return;
                }

                String to_path = intent.getStringExtra("com.music.akhilsongs.extra.PATH");

                // Autoplay fires here for downloads completed through the updater. That works
                // because the forwarded intent copied the downloader's extras.
                if (intent.getBooleanExtra("com.music.akhilsongs.extra.AUTOPLAY",false)) {
                    PendingIntent on_save = intent.getParcelableExtra("com.music.akhilsongs.extra.AUTOPLAY_INTENT");

                    if (on_save != null) {
                        try {
                            on_save.send();
                        } catch (PendingIntent.CanceledException e) {
                            // Ignore
                        }
                    }
                }

                // A pending URI also releases the foreground counter. A URI that isn't pending
                // only produces the DOWNLOADED broadcast.
                if (isPending(from_uri) == true) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(from_uri,to_path);

                    /**
                    ** Remove from active in-service downloads.
                    **/

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(from_uri,to_path);
                }
            } else if ("com.music.akhilsongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.KEY");

                if (from_uri == null || from_uri.length() <= 0) {
                    return;
                }

                // Cancel and error replies from the updater change no item state. They only
                // release tracking for a URI this instance still has pending.
                if (isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    /**
                    ** Remove from active in-service downloads.
                    **/

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.music.akhilsongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.KEY");

                if (from_uri == null || from_uri.length() <= 0) {
                    return;
                }

                if (isPending(from_uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from_uri);

                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    /**
                    ** Remove from active in-service downloads.
                    **/

                    activeDownloads--;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Instance field initializers run before this body, so deleteListener is already set when the
     * map is built. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
    }

    /**
     * Each bind returns a new binder wrapping this instance, giving in-process callers direct
     * access to the public methods.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int getDefaultCacheSize() {  return 1024; }

    /**
     * Creates the notification channel, makes sure a usable map exists, and registers the four
     * local receivers. Each receiver is guarded by its null field, so a second onCreate does not
     * register it twice.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only on Android O and later. The id "audio_cache" must match
        // the one the notification builder uses.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                                                                  getString(R.string.audio_manager_notification_channel),
                                                                  NotificationManager.IMPORTANCE_LOW);

            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);

            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A map that was nulled or replaced by the EMPTY sentinel is rebuilt, so the status
        // listener below always has a real map to attach to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
        }

        // Attaching the listener routes every item status change into broadcastStatusChanged and
        // the change-time stamp.
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.music.akhilsongs.FileDownloader.broadcast.DOWNLOADED");

            intent_filter.addAction("com.music.akhilsongs.FileDownloader.broadcast.DOWNLOADING");
            intent_filter.addAction("com.music.akhilsongs.FileDownloader.broadcast.PROGRESS");
            intent_filter.addAction("com.music.akhilsongs.FileDownloader.broadcast.CANCELLED");
            intent_filter.addAction("com.music.akhilsongs.FileDownloader.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver,intent_filter);
            }
        }

        // The name in progress is reset only when the receiver is registered, because the
        // receivers compare against it.
        if (saverReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.music.akhilsongs.AudioCacheSaver.broadcast.SAVED");

            intent_filter.addAction("com.music.akhilsongs.AudioCacheSaver.broadcast.CANCELLED");
            intent_filter.addAction("com.music.akhilsongs.AudioCacheSaver.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver,intent_filter);

                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.music.akhilsongs.AudioCacheLoader.broadcast.LOADED");

            intent_filter.addAction("com.music.akhilsongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intent_filter.addAction("com.music.akhilsongs.AudioCacheLoader.broadcast.CANCELLED");
            intent_filter.addAction("com.music.akhilsongs.AudioCacheLoader.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver,intent_filter);

                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intent_filter = new IntentFilter("com.music.akhilsongs.AudioCacheUpdater.broadcast.SAVED");

            intent_filter.addAction("com.music.akhilsongs.AudioCacheUpdater.broadcast.CANCELLED");
            intent_filter.addAction("com.music.akhilsongs.AudioCacheUpdater.broadcast.ERROR");
            intent_filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver,intent_filter);
            }
        }
    }

    /**
     * A null map removes the entry instead of storing it, since ConcurrentHashMap rejects null
     * values. An empty or null name is ignored.
     */
    public static void registerCache(String filename,AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (cacheRegistry == null) {
            cacheRegistry = new ConcurrentHashMap<>();
        }

        if (cacheRegistry != null) {
            if (map != null) {
                cacheRegistry.put(filename,map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for an empty or null name, for a registry that was never created, or for a name
     * that was never registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap map = null;

        if (filename != null && filename.length() > 0 &&
            cacheRegistry != null) {
            AudioCacheMap cm = cacheRegistry.get(filename);

            if (cm != null) {
                map = cm;
            }
        }

        return map;
    }

    /**
     * filename must not be null, because length() is called on it directly. An empty name always
     * reports false without reading preferences.
     */
    static boolean wasNotFound(Context context,String filename) {
        boolean not_found = false;

        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);

            if (prefs != null) {
                not_found = prefs.getBoolean("notfound_" + filename,false);
            }
        }

        return not_found;
    }

    /**
     * The flag is stored as "notfound_" plus the file name in the private "AudioCacheService"
     * preferences. apply() updates memory at once and writes to disk in the background.
     */
    private static void markNotFound(Context context,String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putBoolean("notfound_" + filename,true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast can arrive while the map is being torn
     * down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);

            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);

            saverReceiver = null;

            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);

            loaderReceiver = null;

            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);

            updaterReceiver = null;
        }

        // The save has to come before cacheMap is nulled, since startSaving does nothing with a
        // null map. The saver receiver is already gone by then, so this instance does not see that
        // save's reply.
        saveIfChanged();

        // Detaching the listeners stops the map, which may still be held in the static registry,
        // from calling back into this destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be non-null. Unknown actions, and the START
     * and SET_ITEM actions, do nothing beyond keeping the service started.
     */
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        String action = intent.getAction();

        if (action.equals("com.music.akhilsongs.AudioCache.action.START")) {
        } else if (action.equals("com.music.akhilsongs.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");

            // SAVE_CACHE and LOAD_CACHE fall back to the current file when no name is given. If
            // both are empty, startSaving or loadFile quietly does nothing.
            if ((filename == null || filename.length() == 0) &&
                 currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last completed save. Without it, the save always runs.
            if (! intent.getBooleanExtra("com.music.akhilsongs.extra.ONLY_IF_CHANGED",false) ||
                isChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("com.music.akhilsongs.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.music.akhilsongs.extra.FILENAME");

            if ((filename == null || filename.length() == 0) &&
                 currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }

            loadFile(filename);
        } else if (action.equals("com.music.akhilsongs.AudioCache.action.SET_ITEM")) {
            /** Not implemented **/
        } else if (action.equals("com.music.akhilsongs.AudioCache.action.DOWNLOAD")) {
            String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.music.akhilsongs.extra.OVERWRITE",false);
            boolean autoplay = intent.getBooleanExtra("com.music.akhilsongs.extra.AUTOPLAY",false);
            PendingIntent autoplay_intent = intent.getParcelableExtra("com.music.akhilsongs.extra.AUTOPLAY_INTENT");

            startDownload(from_uri,overwrite,autoplay,autoplay_intent);
        } else if (action.equals("com.music.akhilsongs.AudioCache.action.DELETE")) {
            String from_uri = intent.getStringExtra("com.music.akhilsongs.extra.FROM_URI");

            deleteItem(from_uri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * The cache file whose map is in cacheMap. It starts empty and is changed only by
     * switchCurrentFile.
     */
    String currentFileName = "";

    /**
     * A file waiting to be loaded after a save ends. It is empty when nothing is queued.
     */
    private String queuedFileName = "";
    /**
     * Name of the save in flight, or empty. It stays null until onCreate registers the saver
     * receiver.
     */
    private String savingFileName;
    /**
     * Name of the load in flight, or empty. loadFile uses it to skip starting the same load twice.
     */
    private String loadingFileName;

    /**
     * Number of download requests holding the foreground notification. startDownload raises it;
     * completion, cancel and error paths lower it. It is clamped at zero and the notification is
     * removed when it reaches zero.
     */
    private int activeDownloads;

    /**
     * Wall-clock milliseconds of the last status change or load, and of the last completed save.
     * Both start at 0, so no save is considered needed at first.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    LocalBroadcastManager localBroadcaster;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs with a download in flight. It is kept null rather than empty.
     */
    private Set<String> pendingDownloads;

    /**
     * Optional extra listener, called after each STATUS_CHANGE broadcast when it is set.
     */
    private CacheStatusListener listener;
    /**
     * The map for currentFileName. It is null after onDestroy, which is why every CacheService
     * method checks it.
     */
    AudioCacheMap cacheMap;

    /**
     * Saves the current file only when something changed since the last save. An empty
     * currentFileName is ignored by startSaving.
     */
    private void saveIfChanged() {
        boolean changed = isChangedSinceSave();

        if (changed) {
            startSaving(currentFileName,cacheMap);
        }
    }

    void saveFile(String filename) {
        startSaving(filename,cacheMap);
    }

    /**
     * Starts AudioCacheLoader for the file unless that same file is already loading. The result
     * arrives through AudioCacheLoaderReceiver.
     */
    void loadFile(String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }

        if (!filename.equals(loadingFileName)) {
            Intent intent = new Intent(this,AudioCacheLoader.class);

            intent.putExtra("com.music.akhilsongs.extra.FILENAME",filename);

            // The name is recorded before the service starts, so the receiver can match the reply
            // and repeated calls are deduplicated.
            loadingFileName = filename;

            startService(intent);

            if (filename.equals(queuedFileName)) {
                queuedFileName = "";
            }
        }
    }

    /**
     * Example: a change at 2000 ms after a save at 1500 ms gives true. Once the next SAVED
     * arrives, lastSaveTime passes lastChangeTime and the result is false.
     */
    private boolean isChangedSinceSave() {
        boolean result = false;

        if (lastChangeTime > lastSaveTime) {
            result = true;
        }

        return result;
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }

        pendingDownloads.add(uri);
    }

    /**
     * Every call counts one more active download. startForeground is called again with the same
     * id, so the visible notification is simply replaced.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification,
                        notification);
    }

    /**
     * Built once and reused, so settings made by one caller persist into later builds. For
     * example, startDownload clears the text but leaves any progress bar set by an earlier
     * PROGRESS update.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),"audio_cache")
                                            .setContentTitle(getString(R.string.status_downloading))
                                            .setCategory(NotificationCompat.CATEGORY_SERVICE)
                                            .setSmallIcon(android.R.drawable.stat_sys_download)
                                            .setTicker("")
                                            .setOnlyAlertOnce(true)
                                            .setOngoing(true)
                                            .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Sends the status as the enum's name string, with the URI in the FILE extra, then informs the
     * optional listener.
     */
    void broadcastStatusChanged(String uri,CacheItem.CacheState status) {
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.STATUS",status.name());
        intent.putExtra("com.music.akhilsongs.extra.FILE",uri);

        localBroadcaster.sendBroadcast(intent);

        if (listener != null) {
            listener.onStatusChanged(uri,status);
        }
    }

    /**
     * Attached to every map that becomes current. Each status change stamps lastChangeTime, which
     * makes the next saveIfChanged write the file.
     */
    final private CacheStatusListener statusListener = new CacheStatusListener() {
        @Override
        public void onStatusChanged(String uri,CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChanged(uri,status);
        }
    };

    /**
     * Receives the outcome of deletions performed by the map itself and turns it into a DELETED or
     * ERROR broadcast.
     */
    private AudioCacheMap.CacheDeleteListener deleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleteResult(String key,String path,boolean result) {
            if (result == true) {
                broadcastDeleted(key,path);
            } else {
                broadcastErrorMessage(key,getString(R.string.unable_to_delete_file,path));
            }
        }
    };

    /**
     * A null URI and an absent set both count as not pending.
     */
    boolean isPending(String from_uri) {
        return (pendingDownloads != null &&
                from_uri != null &&
                pendingDownloads.contains(from_uri));
    }

    /**
     * Registers the map under the file name before the saver starts, so it can be found through
     * getCacheMap by that name. A second request for the same name while its save is in flight is
     * ignored.
     */
    private void startSaving(String filename,AudioCacheMap cache_map) {
        if (filename != null && filename.length() > 0 &&
            cache_map != null) {
            if (filename.equals(savingFileName)) {
                return;
            }

            Intent intent = new Intent(AudioCacheService.this,
                                       AudioCacheSaver.class);

            registerCache(filename,cache_map);

            intent.putExtra("com.music.akhilsongs.extra.FILENAME",filename);

            savingFileName = filename;

            // Uses startForegroundService on Android O and later, and startService before that.
            ContextCompat.startForegroundService(AudioCacheService.this,intent);
        }
    }

    // Cache Service interface

    @Override
    public boolean hasItem(String uri) {
        // Each CacheService method falls back to a neutral default (false, CacheItem.empty() or an
        // empty string) when cacheMap is null, as it is after onDestroy.
        boolean has_item = false;

        if (cacheMap != null) {
            has_item = cacheMap.containsItem(uri);
        }

        return has_item;
    }

    @Override
    public boolean isCached(String uri) {
        boolean is_cached = false;

        if (cacheMap != null) {
            is_cached = cacheMap.isFileCached(uri);
        }

        return is_cached;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = CacheItem.empty();

        if (cacheMap != null) {
            item = cacheMap.getItem(uri);
        }

        return item;
    }

    @Override
    public void setItemFlag(String uri,boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(uri,flag);
        }
    }

    @Override
    public void setItemStatus(String uri,CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri,status);
        }
    }

    @Override
    public void setItemProgressStatus(String uri,int progress,CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(uri,progress,status);
        }
    }

    @Override
    public void setItemProgress(String uri,int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri,progress);
        }
    }

    @Override
    public String getItemPath(String uri) {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }

        return path;
    }

    @Override
    public String getItemName(String uri) {
        String value = "";

        if (cacheMap != null) {
            value = cacheMap.getName(uri);
        }

        return value;
    }

    @Override
    public String getCurrentFilePath() {
        String path = "";

        if (cacheMap != null) {
            path = cacheMap.getDirectory();
        }

        return path;
    }

    @Override
    public boolean requestDownload(String uri) {
        // A plain request: no overwrite and no autoplay. It is true when the download started or
        // the file was already present.
        return startDownload(uri,false,false,null);
    }

    // Messaging

    private void broadcastAlreadyInCache(String from_uri,String path) {
        // Sent instead of a download when a cached file for the URI already exists on disk,
        // carrying its path.
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.FROM_URI",from_uri);
        intent.putExtra("com.music.akhilsongs.extra.TO_PATH",path);

        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDownloaded(String from_uri,String path) {
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.FROM_URI",from_uri);
        intent.putExtra("com.music.akhilsongs.extra.TO_PATH",path);

        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDownloading(String from_uri,String path) {
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.FROM_URI",from_uri);
        intent.putExtra("com.music.akhilsongs.extra.TO_PATH",path);

        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.FILENAME",filename);

        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.FILENAME",filename);

        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastError() {
        Intent intent = new Intent();

        // The generic error carries an empty FILE and no message. Receivers share the action with
        // broadcastErrorMessage and must check for ERROR_MESSAGE.
        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.FILE","");

        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastErrorMessage(String filename,String error_message) {
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.ERROR_MESSAGE",error_message);
        intent.putExtra("com.music.akhilsongs.extra.FILE",filename);

        localBroadcaster.sendBroadcast(intent);
    }

    void broadcastDeleted(String uri,String path) {
        Intent intent = new Intent();

        intent.setAction("com.music.akhilsongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.music.akhilsongs.extra.FROM_URI",uri);
        intent.putExtra("com.music.akhilsongs.extra.TO_PATH",path);

        localBroadcaster.sendBroadcast(intent);
    }

    // Switch file

    void switchCurrentFile(String new_filename,boolean merge) {
        // When the file has no registered map, an empty map becomes current at once and a load is
        // requested. Otherwise the registered map takes over, with the outgoing map merged into it
        // only when merge is true and they differ.
        AudioCacheMap cm = getCacheMap(new_filename);

        if (cm == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(),deleteListener);
            cacheMap.statusListener = statusListener;

            registerCache(new_filename,cacheMap);

            loadFile(new_filename);
        } else {
            cm.deleteCallback = deleteListener;
            cm.statusListener = statusListener;

            // mergeFrom is called on the incoming map with the outgoing one as its argument, so
            // the outgoing map's items flow into the map that becomes current.
            if (merge && cacheMap != null && cm != cacheMap) {
                cm.mergeFrom(cacheMap);
            }

            cacheMap = cm;
        }

        currentFileName = new_filename;
    }

    /**
     ** Makes the loaded cache of another file the current one,
     ** merging the current items into it, then deletes that file.
    **/

    boolean mergeAndDelete(String filename) {
        // The current file is never merged into itself. The method returns false when no map is
        // registered under filename, which is when no LOADED broadcast is sent.
        if (filename != null && filename.length() > 0 &&
            !filename.equals(currentFileName)) {
            AudioCacheMap cm = getCacheMap(filename);

            if (cm != null) {
                cm.deleteCallback = deleteListener;
                cm.statusListener = statusListener;

                if (cm != cacheMap && cacheMap != null) {
                    cm.mergeFrom(cacheMap);
                }

                cacheMap = cm;

                // The merged map is registered under the current file name. After the removal
                // below, it is the only registry entry left for the merged data.
                registerCache(currentFileName,cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion result is ignored by the empty callback.
                File file = getFileStreamPath(filename);
                String path = file.getAbsolutePath();

                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                        }
                    }).execute(path);
                }

                // Marked not found even if no file existed, so wasNotFound reports true for this
                // name from now on.
                markNotFound(this,filename);

                if (cacheRegistry != null) {
                    cacheRegistry.remove(filename);
                }

                return true;
            }
        }

        return false;
    }

    // Download item

    public boolean startDownload(String uri,boolean overwrite,boolean autoplay,PendingIntent autoplay_intent) {
        // A URI already in flight returns true without touching the counter or the notification.
        // This keeps duplicate requests from leaving the foreground hold stuck.
        if (isPending(uri) == true) {
            return true;
        }

        // The foreground notification is raised, and the counter incremented, before any checks.
        // Every path that does not start a download must therefore lower it again below.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        showForegroundNotification(notification);

        boolean started = false;
        boolean already_downloaded = false;

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // A URI that is flagged as cached is served from disk only if its file still exists.
            // Otherwise it falls through and is downloaded again.
            if (!overwrite && cacheMap.isFileCached(uri)) {
                String to_path = cacheMap.getPath(uri);
                File file = new File(to_path);

                if (file.exists()) {
                    already_downloaded = true;

                    cacheMap.setStatus(uri,CacheItem.CacheState.READY);

                    broadcastAlreadyInCache(uri,to_path);
                }
            }

            // Nothing is queued while offline, and the method then returns false.
            if (!already_downloaded && NetworkChecker.isOnline()) {
                cacheMap.setStatus(uri,CacheItem.CacheState.QUEUED);

                // The cache directory is created if missing before the destination path is built
                // and stored on the item.
                File path = new File(cacheMap.getDirectory());

                path.mkdirs();

                String to_path = cacheMap.createPath(uri);

                cacheMap.setPath(uri,to_path);

                Intent intent = new Intent(this,
                                           FileDownloader.class);

                intent.putExtra("com.music.akhilsongs.extra.FROM_URI",uri);
                intent.putExtra("com.music.akhilsongs.extra.TO_PATH",cacheMap.getPath(uri));
                intent.putExtra("com.music.akhilsongs.extra.ACCEPT_HEADER","audio/*");
                intent.putExtra("com.music.akhilsongs.extra.AUTOPLAY",autoplay);
                // The current cache file name travels with the download so the receivers can tell
                // whether the reply belongs to the file that is current when it arrives.
                intent.putExtra("com.music.akhilsongs.extra.AUDIO_CACHE_FILENAME",currentFileName);
                intent.putExtra("com.music.akhilsongs.extra.TIMESTAMP",System.currentTimeMillis());

                if (autoplay_intent != null) {
                    intent.putExtra("com.music.akhilsongs.extra.AUTOPLAY_INTENT", autoplay_intent);
                }

                // The downloader is always sent OVERWRITE false. The overwrite argument only
                // decides whether the cached-file check above is skipped.
                intent.putExtra("com.music.akhilsongs.extra.OVERWRITE",false);

                ArrayList<String> mime_types = new ArrayList<String>();

                // An HTML response is refused, so an error page is not stored as audio.
                mime_types.add("text/html");

                intent.putStringArrayListExtra("com.music.akhilsongs.extra.UNACCEPTABLE_MIME_TYPES",
                        mime_types);

                startService(intent);

                addPendingDownload(uri);

                started = true;
            }
        }

        // Releases the hold taken above when no download started, for example when the file was
        // already cached, the device is offline or the URI is empty. Unlike the completion paths,
        // this does not save.
        if (!started) {
            activeDownloads--;

            if (activeDownloads <= 0) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }

        return (started || already_downloaded);
    }

    // Delete item

    public boolean deleteItem(String uri) {
        // Acts only on items flagged as cached, and returns true for them even if the file later
        // fails to delete or has no path.
        boolean result = false;

        if (cacheMap != null &&
           uri != null && uri.length() > 0 &&
           cacheMap.isFileCached(uri)) {
            final String path = cacheMap.getPath(uri);

            result = true;

            if (path != null && path.length() > 0) {
                File file = new File(path);

                if (file.exists()) {
                    // The callback reads the cacheMap field when it runs, so it updates whichever
                    // map is current at that moment.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result == true) {
                                cacheMap.setFlag(uri,false);
                                cacheMap.setStatus(uri,CacheItem.CacheState.READY);

                                broadcastDeleted(uri,path);
                            } else {
                                broadcastErrorMessage(uri,getString(R.string.unable_to_delete_file,
                                                      path));
                            }
                        }
                    }).execute(path);
                } else {
                    // A file already gone from disk just resets the item to uncached and READY,
                    // without a DELETED broadcast.
                    cacheMap.setFlag(uri,false);
                    cacheMap.setStatus(uri,CacheItem.CacheState.READY);
                }
            }
        }

        return result;
    }
}
