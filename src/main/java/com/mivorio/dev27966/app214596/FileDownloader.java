/*
 * Downloads one file per queued intent on the IntentService worker thread and reports each stage
 * through local broadcasts that carry the request's own extras. onStartCommand handles cancel
 * intents on the main thread before anything is queued. It either halts the running download
 * through the shared cancelled flag and the callback's stopped flag, or records the URI in
 * cancelledUris so onHandleIntent drops that request later. onHandleIntent resolves the target
 * file, fetches through FileFetcher with a DownloadCallback that sizes chunks and reports
 * progress, then broadcasts the outcome.
 */
package com.mivorio.dev27966.app214596;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileDownloader extends IntentService {

    /**
     * Set in onCreate; every broadcast helper sends through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * sourceUri and timestamp describe the request being handled; onHandleIntent writes them on
     * the worker thread and onStartCommand reads them on the main thread, hence volatile.
     */
    private volatile String sourceUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each fetch in downloadFile; a cancel or onDestroy sets its stopped flag.
     */
    DownloadCallback callback;
    /**
     * URIs cancelled before their turn came; synchronized because the main thread adds and the
     * worker thread removes.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());

    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev27966.app214596.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev27966.app214596.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev27966.app214596.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev27966.app214596.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app214596.FileDownloader.broadcast.ERROR";

    public static final String ACTION_CANCEL = "com.mivorio.dev27966.app214596.FileDownloader.action.CANCEL";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev27966.app214596.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev27966.app214596.extra.TO_PATH";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev27966.app214596.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev27966.app214596.extra.TOTAL_BYTES";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev27966.app214596.extra.TIMESTAMP";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev27966.app214596.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev27966.app214596.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev27966.app214596.extra.OVERWRITE";

    public FileDownloader()
    {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Progress listener bound to one download: fromUri and a copy of the request intent go into
     * each progress broadcast.
     */
    final class DownloadCallback implements FileFetcher.ProgressListener {

        private long totalBytes;
        private Intent originalIntent;
        private String fromUri;
        volatile boolean stopped;

        DownloadCallback(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Example: a 104857600-byte total gives 5242880, so chunks are 5 MB; a 10 MB total gives
         * 524288, so the 2097152 floor wins, as it also does while totalBytes is still zero before
         * setTotalBytes is called.
         */
        @Override
        public final int getChunkSize()
        {
            // Use a chunksize that is about 1/20th of the entire download
            // Never use a chunksize less than 2 MB
            return Math.max((int)(totalBytes * .05), 2097152);
        }

        @Override
        public final boolean onProgress(long currentBytes)
        {
            // Progress is broadcast only while stopped is false, and the return value is true once
            // a cancel or onDestroy has set it.
            if (!stopped) {
                broadcastProgress(fromUri, currentBytes, totalBytes, originalIntent);
            }
            return stopped;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A fetch that returns after this point ends in a cancelled broadcast rather than a
        // downloaded one.
        cancelled = true;
        if (callback != null) {
            callback.stopped = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                final long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Unless either stamp is zero, the cancel must be no older than the current
                // download: with a current stamp of 100, a cancel stamped 150 applies and one
                // stamped 90 does not.
                boolean doCancel = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running; an empty URI never matches the current
                // download.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.sourceUri) && doCancel)) {
                    cancelled = true;
                    if (callback != null) {
                        callback.stopped = true;
                    }
                    broadcastCancelled(this.sourceUri, intent);
                    // stopSelf stops the whole service, not only the current download.
                    stopSelf();
                } else if (fromUri != null) {
                    // A download still queued is dropped when its turn comes.
                    cancelledUris.add(fromUri);
                }
                // A cancel is handled here alone; queued for onHandleIntent it would be taken for
                // a download without a path.
                return START_NOT_STICKY;
            }
        }

        // All other intents go to IntentService, which queues them for onHandleIntent one at a
        // time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Stored before any check so a cancel that arrives while this request runs can match it.
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        final String targetPath = intent.getStringExtra(EXTRA_TO_PATH);
        final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // remove consumes the entry, so one recorded cancel drops only the next queued request for
        // that URI.
        if (sourceUri != null && cancelledUris.remove(sourceUri)) {
            broadcastCancelled(sourceUri, intent);
            return;
        }
        if (sourceUri == null || targetPath == null) {
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // downloadFile throws IllegalArgumentException when no file name can be guessed, and it is
        // not caught here.
        final File destinationFile = downloadFile(sourceUri, targetPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked after the fetch returns, so a cancel during the fetch gives a cancelled
        // broadcast even when a file came back.
        if (cancelled) {
            broadcastCancelled(sourceUri, intent);
            return;
        }

        // Null means the fetch failed and downloadFile has already broadcast the error.
        if (destinationFile != null) {
            broadcastDownloaded(sourceUri, destinationFile.getAbsolutePath(), intent);
        }
    }

    private File downloadFile(String sourceUri, String targetPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent)
    {
        if (sourceUri != null && targetPath != null) {
            File targetFile = new File(targetPath);
            // A directory target gets a file name guessed from the URI alone and the file is
            // placed inside that directory.
            if (targetFile.isDirectory()) {
                String guessedFileName = URLUtil.guessFileName(sourceUri, null, null);
                if (guessedFileName == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                } else {
                    targetFile = new File(targetFile, guessedFileName);
                }
            }

            // With overwrite off, an existing file is returned without fetching, and
            // onHandleIntent still reports it as downloaded.
            if (!overwrite && targetFile.exists()) {
                return targetFile;
            }

            final WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Not reference-counted, so the single release in finally frees it.
                    wifiLock.setReferenceCounted(false);
                    try {
                        // Failure to acquire is only logged; the download goes ahead without the
                        // lock.
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException ex) {
                        ex.printStackTrace();
                    }
                }

                final String resolvedTargetPath = targetFile.getAbsolutePath();

                broadcastDownloading(sourceUri, resolvedTargetPath, originalIntent);
                // Each fetch gets a fresh callback holding its own copy of the request intent.
                callback = new DownloadCallback(sourceUri, new Intent(originalIntent));
                FileFetcher.fetch(sourceUri, targetFile, acceptHeader, unacceptableMimeTypes, callback);
                return targetFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The error is broadcast here and the method falls through to return null.
                broadcastError(sourceUri, e.getMessage(), originalIntent);
            } finally {
                // Runs on every path out of the try, so the lock is released after success and
                // failure alike.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }

        return null;
    }

    private void broadcastDownloading(String fromUri, String targetPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied first, so values put afterwards replace any under the
        // same key; EXTRA_TO_PATH then carries the resolved path, not the requested one.
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // Receivers get the running byte count and the total set by setTotalBytes.
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String targetPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, targetPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // Copies the request's extras straight from the intent before EXTRA_FROM_URI is put.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            // As in the other helpers, EXTRA_FROM_URI and the error message put next override
            // copied values.
            intent.putExtras(originalIntent);
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }
}
