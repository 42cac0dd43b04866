package com.music.akhilsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Action of a start intent that requests cancelling a download.
     */
    static final String ACTION_CANCEL_DOWNLOAD = "com.music.akhilsongs.FileDownloader.action" +
            ".CANCEL";
    /**
     * Broadcast that is sent to indicate that a file download has started.
     */
    public static final String EVENT_DOWNLOADING = "com.music.akhilsongs.FileDownloader" +
            ".broadcast.DOWNLOADING";
    /**
     * Broadcast that is sent to indicate that a file has finished downloading.
     */
    public static final String EVENT_DOWNLOADED = "com.music.akhilsongs.FileDownloader.broadcast" +
            ".DOWNLOADED";
    /**
     * Broadcast that is sent to indicate that an error occurred while downloading a file.
     */
    static final String EVENT_ERROR = "com.music.akhilsongs.FileDownloader.broadcast.ERROR";
    /**
     * Broadcast that is sent to indicate a file download was cancelled.
     */
    static final String EVENT_CANCELLED = "com.music.akhilsongs.FileDownloader.broadcast" +
            ".CANCELLED";
    /**
     * Broadcast that is sent when there is an update to a download's progress.
     */
    public static final String EVENT_PROGRESS = "com.music.akhilsongs.FileDownloader.broadcast" +
            ".PROGRESS";
    /**
     * [Required Service Start Extra] The URI to download. It is returned in broadcasts to help
     * distinguish among simultaneous downloads.
     */
    public static final String EXTRA_URI = "com.music.akhilsongs.extra.FROM_URI";
    /**
     * [Required Service Start Extra] The path of the destination file, which may be a directory.
     * Also used in broadcasts to identify the path of the downloaded file.
     */
    public static final String EXTRA_TO_PATH = "com.music.akhilsongs.extra.TO_PATH";
    /**
     * [Optional Service Start Extra] Allows the caller to specify an Accept header.
     */
    public static final String EXTRA_ACCEPT_HEADER = "com.music.akhilsongs.extra.ACCEPT_HEADER";
    /**
     * [Optional Service Start Extra] Allows the caller to supply a list of MIME types that should
     * be rejected.
     */
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.music.akhilsongs.extra" +
            ".UNACCEPTABLE_MIME_TYPES";
    /**
     * [Optional Service Start Extra] Boolean indicating whether an existing target file should be
     * overwritten. Defaults to true if not supplied.
     */
    public static final String EXTRA_OVERWRITE = "com.music.akhilsongs.extra.OVERWRITE";
    /**
     * [Optional Service Start Extra] Timestamp of the request. A cancel request with an older
     * timestamp than the running download is ignored.
     */
    static final String EXTRA_TIMESTAMP = "com.music.akhilsongs.extra.TIMESTAMP";
    /**
     * [Broadcast Extra] Returned with {@link #EVENT_ERROR} to provide the error message.
     */
    static final String EXTRA_ERROR_MESSAGE = "com.music.akhilsongs.extra.ERROR_MESSAGE";
    /**
     * [Broadcast Extra] Returned with {@link #EVENT_PROGRESS}, indicating how many bytes
     * have been downloaded so far.
     */
    public static final String EXTRA_PROGRESS_BYTES = "com.music.akhilsongs.extra.PROGRESS_BYTES";
    /**
     * [Broadcast Extra] Returned with {@link #EVENT_PROGRESS}, indicating the total
     * number of bytes for the file.
     */
    public static final String EXTRA_TOTAL_BYTES = "com.music.akhilsongs.extra.TOTAL_BYTES";

    LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand reads and writes these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    volatile ProgressListener progressListener;

    private volatile boolean cancelled;
    private volatile long timestamp;
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction(EVENT_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Original extras are copied first so the EXTRA_URI put afterwards overrides any value
        // they carry.
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {

        Intent intent = new Intent();
        intent.setAction(EVENT_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent);
        intent.putExtra(EXTRA_URI, fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private File downloadFile(final String cleanUri, final String toPath, final String acceptHeader,
                              final Collection<String> unacceptableMimeTypes,
                              final boolean overwrite, final Intent originalIntent) {

        File outFile = null;
        // If either argument is null, no download is attempted, no broadcast is sent and null is
        // returned.
        if (cleanUri != null && toPath != null) {
            outFile = new File(toPath);
            // Build local filename if not already set
            if (outFile.isDirectory()) {
                String outFilename = URLUtil.guessFileName(cleanUri, null, null);
                if (outFilename == null) {
                    throw new IllegalArgumentException(getString(R.string
                            .unable_to_determine_filename));
                }
                // When the target is a directory, the file name is guessed from the URI and placed
                // inside that directory.
                outFile = new File(outFile, outFilename);
            }

            // If overwrite is false and the file already exists, return its File.
            if (!overwrite && outFile.exists()) return outFile;

            // Hold a wifi lock while downloading
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

            try {
                // Request wifi lock
                if (wifiLock != null) {
                    // With reference counting off, the single release in the finally block frees
                    // the lock however often acquire was called.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        // Not fatal; continue without the lock.
                        e.printStackTrace();
                    }
                }

                // Perform the download
                final String targetPath = outFile.getAbsolutePath();

                // Send the starting download broadcast
                Intent intent = new Intent();
                intent.setAction(EVENT_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    intent.putExtras(originalIntent.getExtras());
                }
                intent.putExtra(EXTRA_URI, cleanUri);
                intent.putExtra(EXTRA_TO_PATH, targetPath);
                this.broadcastManager.sendBroadcast(intent);

                // Download the file
                this.progressListener = new ProgressListener(cleanUri, new Intent(originalIntent));
                // When the file exists and overwrite is false, this point is never reached, so no
                // downloading or progress broadcasts are sent, but the caller still reports the
                // existing file as downloaded.
                UrlDownloader.download(cleanUri, outFile, acceptHeader, unacceptableMimeTypes,
                        this.progressListener);
            } catch (IOException e) {
                // Only IOException is turned into an error broadcast and a null result; the
                // IllegalArgumentException above propagates to the caller.
                e.printStackTrace();
                outFile = null;
                sendErrorBroadcast(cleanUri, e.getMessage(), originalIntent);
            } finally {
                // Only release if held, since acquire may have thrown and been skipped.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return outFile;
    }

    // The system calls this when you first create the service.
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // The system calls this when the service is being torn down.
    @Override
    public void onDestroy() {
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    // Processes a newly started service (and possibly more added since then).
    // This method runs on a single background thread.
    // It is called after onStartCommand(), once for each queued intent that was delivered.
    // Only when all intents are processed will the service be stopped automatically.
    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents still reach the work queue through super.onStartCommand, so they are
        // ignored here.
        if (ACTION_CANCEL_DOWNLOAD.equals(intent.getAction())) return; // Handled in onStartCommand()

        this.fromUri = intent.getStringExtra(EXTRA_URI);
        // A missing timestamp is stored as 0, which lets any matching cancel request pass the
        // timestamp check.
        this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(
                EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (this.fromUri == null || toPath == null) {
            sendErrorBroadcast(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return; // Early exit
        }

        File downloadedFile = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes,
                overwrite, intent);

        // Cancellation wins over success: a file that finished while cancelled is reported only as
        // cancelled.
        if (this.cancelled) {
            // Send cancelled broadcast
            sendCancelledBroadcast(this.fromUri, intent);
        } else if (downloadedFile != null) {
            // Send downloaded broadcast
            Intent broadcast = new Intent();
            broadcast.setAction(EVENT_DOWNLOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcast.putExtras(intent.getExtras());
            }
            broadcast.putExtra(EXTRA_URI, this.fromUri);
            broadcast.putExtra(EXTRA_TO_PATH, downloadedFile.getAbsolutePath());
            this.broadcastManager.sendBroadcast(broadcast);
        }
    }

    // The system calls this each time the service is started via Context.startService().
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for a cancel request
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL_DOWNLOAD)) {
                // Test the request timestamp to see if we should discard it
                String fromUri = intent.getStringExtra(EXTRA_URI);
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // For example, with a running download stamped 1000, a cancel stamped 999 is
                // ignored, while 1000 or 0 is accepted.
                boolean timestampOk = (timestamp == 0) ||
                        (this.timestamp == 0) || // task may not have started yet
                        (timestamp >= this.timestamp);
                // A null URI cancels whatever is running; an empty URI never matches.
                if (fromUri == null ||
                        (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {
                    // Cancel the service
                    cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    // This broadcast is sent immediately; onHandleIntent sends another cancelled
                    // broadcast once the download returns.
                    sendCancelledBroadcast(this.fromUri, intent);
                    // Stop the service
                    stopSelf();
                }
            }
        }

        // Every intent, including cancel requests, is queued for onHandleIntent by the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Receives download progress on the worker thread; its cancelled flag can be set from the main
     * thread.
     */
    final class ProgressListener implements UrlDownloader.ProgressCallback {
        private long totalBytes;
        private String fromUri;
        private Intent originalIntent;
        volatile boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * For example, a 100 MB file gives a 5 MB threshold, while a 10 MB file gives 500 KB, so 2
         * MB (2097152 bytes) is used; before the total is known it is 2 MB.
         */
        @Override
        public final int getUpdateThreshold() {
            // Progress broadcasts are sent every 5% of the total size, but at most every 2MB.
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean onProgress(long currentBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(EVENT_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, currentBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            // The return value reports cancellation to the downloader; no progress broadcast is
            // sent once cancelled.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Changes the threshold returned by getUpdateThreshold.
            this.totalBytes = totalBytes;
        }
    }
}
