/*
 * Keeps a map of audio URLs to cached-file state for the selected cache file and serves it through
 * the CacheHelper methods, startService actions and a local binder. Downloads, saves, loads and
 * updates of other cache files are handed to separate services. Their local broadcasts come back
 * to four inner receivers, which update the map, the set of pending URLs and the count of active
 * downloads, then rebroadcast results under AudioCache actions. While that count is above zero the
 * service stays in the foreground with one progress notification. When the count falls to zero, or
 * the service is destroyed, the map is written if it changed since the last completed save. Maps
 * live in a static registry keyed by cache filename that outlives each instance; onCreate must run
 * first so the broadcast manager, channel and receivers exist.
 */
package com.mivorio.dev27966.app214596;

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
 * The CacheHelper methods near the end forward to cacheMap and fall back to fixed defaults when
 * onDestroy has released it.
 */
public class AudioCacheService extends Service implements CacheHelper {
    /**
     * Cache filename whose map is held in cacheMap; it starts empty, meaning no file is selected.
     * Download and cancel requests are tagged with it so results can be matched to the map that
     * was current when they were sent.
     */
    private String currentFilename = "";
    /**
     * Name of the load request in flight. loadFile skips a repeat of it, and the loader broadcasts
     * for CANCELLED, FILE_NOT_FOUND and ERROR act only when their name matches. It stays null
     * until onCreate sets it empty.
     */
    private String loadingFilename;
    /**
     * File to load once the running save ends: each saver outcome loads it when non-empty, and
     * loadFile clears it when it requests that name.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in flight. startSaving refuses a second save of the same name, and saver
     * broadcasts count only when their name matches. Every saver outcome empties it, as do
     * onCreate and onDestroy.
     */
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * URLs of downloads this service is waiting on. Every removal site sets it back to null once
     * it empties, so null and empty both mean none; isPending checks for null first.
     */
    private Set<String> pendingUrls;
    /**
     * Set in onCreate and used for every receiver registration and every outgoing broadcast, so
     * nothing here may broadcast before onCreate has run.
     */
    LocalBroadcastManager localBroadcast;
    /**
     * lastSaveTime and lastChangeTime are compared by hasChangedSinceSave. A save is due only when
     * a change is strictly newer than the start of the last completed save.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    /** When the running save started; a change after it is not in that save. */
    private long saveStartTime;
    /**
     * Given to every AudioCacheMap this service creates or adopts. A successful delete becomes a
     * DELETED broadcast with URL and path, and a failed one becomes an ERROR broadcast whose
     * message names the path. It is declared before cacheMap, so that field's initializer receives
     * it non-null, because Java runs field initializers in textual order.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

        @Override
        public final void onDeleteResult(String url, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Optional extra receiver of status changes: statusCallback forwards to it after broadcasting
     * and skips it when null.
     */
    private StatusListener listener;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created with the instance, so the delegating methods have a map even before onCreate.
     * statusCallback is declared below this field and is still null here, which is why onCreate
     * attaches it afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Number of downloads holding the service in the foreground. startForegroundNotification adds
     * one, and each finish handler subtracts one, clamps at zero, and at zero saves and leaves the
     * foreground. Example: two started downloads give 2; the first finish gives 1 and the
     * notification stays, the second gives 0 and stopForeground runs.
     */
    private int activeDownloads;
    /**
     * Status changes reported by the map pass through here. Stamping lastChangeTime makes
     * hasChangedSinceSave true, so the next saveIfChanged writes the map. The change is then
     * broadcast locally as STATUS_CHANGE, carrying the state's enum name and the URL.
     */
    private StatusListener statusCallback = new StatusListener() {

        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent localIntent = new Intent();
            localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.STATUS_CHANGE");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.mivorio.dev27966.app214596.extra.STATUS", status.name());
            localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILE", filename);
            AudioCacheService.this.localBroadcast.sendBroadcast(localIntent);
            if (listener != null) {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /**
     * Capacity argument used for every AudioCacheMap this service creates: at construction, in
     * onCreate and in setCurrentFile.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Handles the cache actions sent through startService.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        // START and SET_ITEM do no work here. The startService call that delivers them is what
        // makes this a started service, which keeps it running.
        if (action.equals("com.mivorio.dev27966.app214596.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev27966.app214596.AudioCache.action.SAVE_CACHE")) {
            // An empty or missing FILENAME falls back to the current file. If both are empty, the
            // empty name reaches startSaving, which ignores it.
            String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                cacheFilename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE goes to saveFile without a
            // change check. Example with the flag set: lastChangeTime 5000 and lastSaveTime 4000
            // proceeds, while both at 4000 skips.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChangedSinceSave())
                saveFile(cacheFilename);
        } else if (action.equals("com.mivorio.dev27966.app214596.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                cacheFilename = currentFilename;
            }
            // loadFile drops empty names and a name already loading, so repeated LOAD_CACHE
            // intents for one file send a single request while it runs.
            loadFile(cacheFilename);
        } else if (action.equals("com.mivorio.dev27966.app214596.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD")) {
            // Missing booleans default to false and a missing AUTOPLAY_INTENT is null, so by
            // default startDownload neither overwrites nor plays.
            String fromUri = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.OVERWRITE", false);
            boolean playAfterDownload = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
            PendingIntent playAfterIntent = intent.getParcelableExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, playAfterDownload, playAfterIntent);
        } else if (action.equals("com.mivorio.dev27966.app214596.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FROM_URI");
            // deleteCachedFile reports whether the URL was cached; an action delivered through
            // startService has nowhere to return that result.
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY means the system does not recreate the service on its own after killing
        // it; it runs again only on a new start or bind.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be obtained before the receivers below are registered. LocalBroadcastManager
        // delivers only within this app's process, so none of these broadcasts leave it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // The channel id audio_cache must match the one in getNotificationBuilder, since on API 26
        // and up a notification needs an existing channel. Low importance, hidden on the lock
        // screen, and no badge, lights or vibration keep progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            String channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // onDestroy nulls cacheMap, and the EMPTY sentinel is replaced as well, so the service
        // starts with a map of its own that listeners can be attached to.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cacheMap.statusListener = statusCallback;

        // Each receiver is registered only while its field is null, and onDestroy unregisters and
        // nulls it, so no receiver is registered twice. The filters include CATEGORY_DEFAULT, and
        // an incoming intent matches only if each of its categories is in the filter.
        if (downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev27966.app214596.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev27966.app214596.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev27966.app214596.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app214596.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app214596.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app214596.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // The in-flight save name is reset together with registering the receiver that
                // clears it; the loader block does the same for loadingFilename.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Listens for results of AudioCacheUpdater requests, which FileDownloaderReceiver starts
        // for downloads tagged with a cache file other than the current one.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev27966.app214596.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev27966.app214596.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(AudioCacheService.this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // request onRebind for clients that bind again later
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches a service whose map is
        // about to be detached.
        if (downloaderReceiver != null) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFilename here lets saveIfChanged below start a save of the current
            // file even while a save of that name was in flight, because startSaving only skips a
            // name equal to savingFilename.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching both listeners stops the map from calling back into this destroyed service,
        // since the map may stay reachable through the static registry.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Finishes downloads that were recorded into another cache file. Each outcome is matched by
     * the URL in KEY, and only a still-pending key gives back its share of activeDownloads.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app214596.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
                    // The playback PendingIntent fires whether or not the key is pending; a
                    // cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent playbackIntent = intent.getParcelableExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT");
                        if (playbackIntent != null) {
                            try {
                                playbackIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // A key that is no longer pending gets only the DOWNLOADED broadcast and
                    // leaves activeDownloads alone. This happens, for example, when the current
                    // map also held the URL and the DOWNLOADED handler already released it.
                    if (!isPending(key)) {
                        broadcastDownloaded(key, path);
                    } else {
                        pendingUrls.remove(key);
                        if (pendingUrls.isEmpty())
                            pendingUrls = null;
                        // broadcast message
                        broadcastDownloaded(key, path);

                        // decrement and check for stopForeground
                        {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save pending changes before leaving the foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error outcomes send no broadcast of their own; they only release a
                // pending key and its share of activeDownloads.
                String key = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                    // decrement and check for stopForeground
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save pending changes before leaving the foreground
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    pendingUrls.remove(key);
                    if (pendingUrls.isEmpty())
                        pendingUrls = null;
                    // decrement and check for stopForeground
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // save pending changes before leaving the foreground
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into map changes, AudioCache broadcasts and foreground
     * bookkeeping. An event is accepted when its AUDIO_CACHE_FILENAME equals the current file, or
     * when the current map already holds the URL. The tag is the currentFilename placed in the
     * request, so it stops matching after selectFile switches files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while a.cache was current, which finishes after
            // b.cache was selected, has isCurrent false and is handled only if b.cache's map
            // contains the URL.
            boolean isCurrent = cacheFilename != null && cacheFilename.equals(currentFilename);
            if ("com.mivorio.dev27966.app214596.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // put in cache
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FROM_URI");
                // verify it came from the AudioCache
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        // Adding to a set makes this a no-op for a URL that startDownload already
                        // marked pending.
                        addPendingUrl(fromUri);
                        broadcastDownloading(fromUri, path);
                    }
                }
            }
            if ("com.mivorio.dev27966.app214596.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FROM_URI");
                // verify it came from the AudioCache
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        String path = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.TO_PATH");
                        cacheMap.setHasItem(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent playbackIntent = intent.getParcelableExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT");
                            if (playbackIntent != null) {
                                try {
                                    playbackIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // decrement is computed before the URL leaves pendingUrls, because after
                        // removal isPending would return false and a non-current download would
                        // never release its share of the count.
                        boolean decrement = isCurrent || isPending(fromUri);
                        if (pendingUrls != null) {
                            pendingUrls.remove(fromUri);
                            if (pendingUrls.isEmpty())
                                pendingUrls = null;
                        }
                        // broadcast message
                        broadcastDownloaded(fromUri, path);

                        // decrement and check for stopForeground
                        if (decrement) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save pending changes before leaving the foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download tagged with another cache file must still be recorded in that
                    // file. Its extras, plus the file name, KEY and PATH, go to AudioCacheUpdater,
                    // whose outcomes AudioCacheUpdaterReceiver handles. This runs even when the
                    // current map also took the download above.
                    if (!isCurrent) {
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.TO_PATH");
                        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.mivorio.dev27966.app214596.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updateIntent.putExtra("com.mivorio.dev27966.app214596.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev27966.app214596.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // set progress
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FROM_URI");
                // verify it came from the AudioCache
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev27966.app214596.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev27966.app214596.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.TO_PATH");
                        // Only the last path segment is shown. Example: /data/x/cache/abc.mp3
                        // gives abc.mp3. With no slash the last backslash is used, with neither
                        // the whole path is kept, and a missing TO_PATH leaves the text empty.
                        String toShort = "";
                        if (toPath != null) {
                            toShort = toPath;
                            int ix = toShort.lastIndexOf('/');
                            if (ix < 0)
                                ix = toShort.lastIndexOf('\\');
                            if (ix >= 0) {
                                toShort = toShort.substring(ix + 1);
                            }
                        }
                        // The shared builder is changed in place and posted under the foreground
                        // notification's id, so it replaces that notification rather than adding
                        // another. Both byte counts are narrowed to int for setProgress.
                        Notification notification = getNotificationBuilder()
                                .setContentText(toShort)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FROM_URI");
                // verify it came from the AudioCache
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        // The entry stays in the map with CANCELLED status; only a current or
                        // pending download gives back its share of the foreground count.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            // decrement and check for stopForeground
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save pending changes before leaving the foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FROM_URI");
                // verify it came from the AudioCache
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrent || cacheMap.containsItem(fromUri)) {
                        // The item is marked ERROR before anything is broadcast. With no
                        // downloader message, broadcastError sends an error with no message and an
                        // empty FILE.
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // A non-empty downloader message is sent in ERROR_MESSAGE, with the
                            // URL in FILE, as broadcastErrorMessage does.
                            Intent errIntent = new Intent();
                            errIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.ERROR");
                            errIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errIntent.putExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE", errorMessage);
                            errIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILE", fromUri);
                            localBroadcast.sendBroadcast(errIntent);
                        } else
                            broadcastError();
                        if (isCurrent || isPending(fromUri)) {
                            if (pendingUrls != null) {
                                pendingUrls.remove(fromUri);
                                if (pendingUrls.isEmpty())
                                    pendingUrls = null;
                            }
                            // decrement and check for stopForeground
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // save pending changes before leaving the foreground
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results of save requests, acting only on a FILENAME equal to savingFilename. Every
     * accepted outcome clears savingFilename, then starts any load waiting in pendingFilename, so
     * a load queued behind a save begins once the save ends.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app214596.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    // The start time of the save is recorded, so a change made while the save
                    // was running is newer than this time and triggers another save.
                    lastSaveTime = saveStartTime;
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILENAME", cacheFilename);
                    localBroadcast.sendBroadcast(localIntent);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    broadcastCancelled(cacheFilename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Static registry of maps by cache filename, shared by all instances and kept across
     * onDestroy. It is created on the first putCacheMap as a ConcurrentHashMap, which rejects null
     * values, so a null map is handled by removing the entry.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * The count rises before the call, and every call posts under the same id, so several
     * downloads share one notification while each adds one to the count.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The map is registered under the current name here and again in startSaving, so the registry
     * entry is set even when startSaving skips because a save of that name is running. selectFile
     * calls this before switching files.
     */
    private void saveCurrent() {
        putCacheMap(currentFilename, cacheMap);
        saveFile(currentFilename);
    }

    /**
     * Writes the current map under whatever name is given; startSaving also registers the current
     * map under that name.
     */
    private void saveFile(String cacheName) {
        startSaving(cacheName, cacheMap);
    }

    /**
     * loadingFilename is set before the request goes out, so the repeat guard holds from this
     * point until a loader broadcast clears it. Requesting the name held in pendingFilename also
     * clears that.
     */
    final void loadFile(String loadName) {
        if (loadName != null && loadName.length() > 0 && !loadName.equals(loadingFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILENAME", loadName);
            loadingFilename = loadName;
            startService(loadIntent);
            if (loadName.equals(pendingFilename))
                pendingFilename = "";
        }
    }

    /**
     * Example: a change at 1000 with a save started at 1000 gives false; a change at 1001 gives
     * true.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the current file when it has changed since the last save. It does nothing when there
     * is no current file or a save for it is already running.
     */
    private void saveIfChanged() {
        // Called where the last download ends and from onDestroy, so changes are written before
        // the service leaves the foreground or stops.
        if (hasChangedSinceSave()) {
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * Empty names, a null map and a name already saving are dropped without any record. Otherwise
     * the map is registered under cacheName and saveStartTime is stamped before the request is
     * sent. ContextCompat.startForegroundService uses startForegroundService on API 26 and up and
     * startService below.
     */
    private void startSaving(String cacheName, AudioCacheMap map) {
        if (cacheName != null && cacheName.length() > 0 && map != null && !cacheName.equals(savingFilename)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(cacheName, map);
            saveIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILENAME", cacheName);
            savingFilename = cacheName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * Public and static so entries can be set without a service instance. A null map removes the
     * entry, and a null or empty name is ignored.
     */
    public static void putCacheMap(String cacheName, AudioCacheMap cacheMap) {
        if (cacheName != null && cacheName.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(cacheName, cacheMap);
                } else {
                    cacheMaps.remove(cacheName);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the registry exists, or when no map is registered.
     * setCurrentFile treats null as the cue to create a map and load it from storage.
     */
    public static AudioCacheMap getCacheMap(String cacheName) {
        if (cacheName != null && cacheName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(cacheName);
        }
        return null;
    }

    /**
     * Records in the private preferences file AudioCacheService that a cache file must not be
     * merged again, under the key notfound_ plus the name. apply writes asynchronously, and
     * isMarkedNotFound reads the same key with a default of false.
     */
    private static void markNotFound(Context context, String currentFilename) {
        if (currentFilename != null && currentFilename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor prefsEditor = sharedPreferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("notfound_" + currentFilename, true);
                    prefsEditor.apply();
                }
            }
        }
    }

    private static boolean isMarkedNotFound(Context context, String currentFilename) {
        if (currentFilename != null && currentFilename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                return sharedPreferences.getBoolean("notfound_" + currentFilename, false);
            }
        }
        return false;
    }

    /**
     * Built once and reused, so setContentText and setProgress calls carry over to the next build.
     * Ongoing keeps the notification from being swiped away, and alert-once keeps progress updates
     * from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Creates the set on first use, in line with pendingUrls being null when empty; adding a URL
     * already present changes nothing.
     */
    private void addPendingUrl(String fromUri) {
        if (pendingUrls == null)
            pendingUrls = new ArraySet<>();
        pendingUrls.add(fromUri);
    }

    /**
     * Every AudioCache broadcast below is built the same way: the action, CATEGORY_DEFAULT so it
     * matches filters declaring that category, then the extras.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.DOWNLOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Carries an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorMessage.
     */
    final void broadcastError() {
        Intent errIntent = new Intent();
        errIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILE", "");
        localBroadcast.sendBroadcast(errIntent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent errIntent = new Intent();
        errIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.ERROR");
        errIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errIntent.putExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE", msg);
        errIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILE", file);
        localBroadcast.sendBroadcast(errIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.LOADED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.DOWNLOADING");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.CANCELLED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(localIntent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.DELETED");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Sent by startDownload instead of DOWNLOADED when the file is already on storage, so
     * listeners can tell no download took place.
     */
    final void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev27966.app214596.AudioCache.broadcast.ALREADY_IN_CACHE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", fromUri);
        localIntent.putExtra("com.mivorio.dev27966.app214596.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(localIntent);
    }

    /**
     * Handles results of load requests. Normal loads are matched against currentFilename or
     * loadingFilename. Loads flagged MERGE_AND_DELETE fold another cache file into the current
     * map, then remove that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
                if (cacheFilename != null && cacheFilename.length() > 0) {
                    // see if this was for purging
                    boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        AudioCacheMap mergeMap = null;
                        // The loaded map is taken from the registry only when its name is not the
                        // current file. If no map is found, nothing below runs and the broadcast
                        // has no effect.
                        if (cacheFilename.length() > 0 && !cacheFilename.equals(currentFilename)) {
                            mergeMap = AudioCacheService.getCacheMap(cacheFilename);
                        }
                        if (mergeMap != null) {
                            if (mergeMap != null) {
                                mergeMap.deleteListener = deleteCallback;
                                mergeMap.statusListener = statusCallback;
                                // The current map's entries are merged into the loaded one, which
                                // then becomes the current map and is registered under the current
                                // name, so the merged result is what the next save writes.
                                if (mergeMap != cacheMap) {
                                    if (cacheMap != null)
                                        mergeMap.merge(cacheMap);
                                }
                                cacheMap = mergeMap;
                                AudioCacheService.putCacheMap(currentFilename, cacheMap);
                            }
                            // delete the merged cache file
                            File cacheFile = new File(getFileStreamPath(cacheFilename).getAbsolutePath());
                            final String cacheFilePath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                                    @Override
                                    public void onDeleted(boolean success) {
                                        // do nothing
                                    }
                                }).execute(cacheFilePath);
                            }
                            markNotFound(AudioCacheService.this, cacheFilename);
                            // remove from cache
                            AudioCacheService.putCacheMap(cacheFilename, null);
                            // Stamping the change time makes saveIfChanged write the merged map;
                            // the return skips the non-merge branches.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFilename);
                            return;
                        }
                    } else if (cacheFilename.equals(currentFilename)) {
                        // keepOld true adopts the loaded map from the registry and merges in
                        // entries gathered meanwhile. If no map is registered and loadingFilename
                        // still holds this name, the loadFile call inside setCurrentFile is
                        // skipped, because loadingFilename is cleared only after it.
                        setCurrentFile(cacheFilename, true);
                        if (cacheFilename.equals(pendingFilename))
                            pendingFilename = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(cacheFilename);
                        loadingFilename = "";
                    } else if (cacheFilename.equals(loadingFilename)) {
                        // A finished load for a file that is no longer current only releases the
                        // in-flight name; its map is not adopted.
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.MERGE_AND_DELETE", false);
                // During a merge, a missing file is flagged so later mergeAndDelete calls skip it;
                // the merge errors handled below are dropped without a broadcast.
                if (mergeDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev27966.app214596.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.FILENAME");
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev27966.app214596.extra.MERGE_AND_DELETE", false);
                if (!mergeDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * The parameter shadows the field, which is assigned last. With no registered map, a fresh one
     * is created, registered and loaded from storage. Otherwise the registered map gets this
     * service's listeners, and keepOld merges the outgoing map into it. Example: a first selection
     * keeps entries gathered while no file was selected; a switch between two files does not.
     */
    private void setCurrentFile(String currentFilename, boolean keepOld) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(currentFilename);
        if (newMap == null) {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            cacheMap.statusListener = statusCallback;
            AudioCacheService.putCacheMap(currentFilename, cacheMap);
            loadFile(currentFilename);
        } else {
            newMap.deleteListener = deleteCallback;
            newMap.statusListener = statusCallback;
            if (keepOld) {
                if (cacheMap != null && newMap != cacheMap) {
                    newMap.merge(cacheMap);
                }
            }
            cacheMap = newMap;
        }
        this.currentFilename = currentFilename;
    }

    public final String getCachePath() {
        // Returns an empty string once onDestroy has released the map.
        return cacheMap != null ? cacheMap.getCachePath() : "";
    }

    @Override
    public final void selectFile(String nextCurrentFilename) {
        if (nextCurrentFilename.length() > 0) {
            if (cacheMap != null) {
                if (nextCurrentFilename.equals(currentFilename))
                    return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    setCurrentFile(nextCurrentFilename, true);
                    return;
                }
                // start saving the current one
                saveCurrent();
            }
            setCurrentFile(nextCurrentFilename, false);
        }
    }

    /**
     * Used by the finish handlers to decide whether a download holds a share of activeDownloads,
     * and by startDownload to reject repeats.
     */
    final boolean isPending(String fromUri) {
        return pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri);
    }

    @Override
    public final boolean download(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already on storage, or a request was sent.
     * Returns false when there is no map, the URL is empty or storage is unavailable; in those
     * cases no status is changed.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean playAfterDownload, PendingIntent playAfterIntent) {
        // already in progress?
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry whose file has gone falls through to a new download, and overwrite
            // skips this lookup entirely.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                // already in the cache
                String path = cacheMap.getFilePath(fromUri);
                if (new File(path).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    if (playAfterDownload && playAfterIntent != null) {
                        try {
                            playAfterIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                    // notify(broadcast) cached item
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (StorageHelper.isAvailable()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                File cacheFolder = new File(cacheMap.getCachePath());
                cacheFolder.mkdirs();

                // assign the download path
                cacheMap.setFilePath(fromUri, cacheMap.newFilePath(fromUri));
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", fromUri);
                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", playAfterDownload);
                // The current file name tags the request so FileDownloaderReceiver can compare it
                // with the file current when the result arrives.
                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUDIO_CACHE_FILENAME", currentFilename);
                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.TIMESTAMP", System.currentTimeMillis());
                if (playAfterIntent != null)
                    downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT", playAfterIntent);
                // OVERWRITE is sent as false whatever the overwrite argument is; that argument
                // only decides whether the cache lookup above is skipped.
                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.mivorio.dev27966.app214596.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // The foreground service is started, and activeDownloads incremented, only for a
                // download that is actually started; its finish handlers decrement it.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // The URL becomes pending right after the request is sent, so a repeat call
                // returns early at the isPending check.
                addPendingUrl(fromUri);
                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState cacheState = cacheMap.getStatus(fromUri);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev27966.app214596.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev27966.app214596.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev27966.app214596.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    @Override
    public final void mergeAndDelete(String cacheName) {
        if (cacheName.length() > 0 && !isMarkedNotFound(AudioCacheService.this, cacheName)
                && !cacheName.equals(currentFilename)) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev27966.app214596.extra.FILENAME", cacheName);
            loadIntent.putExtra("com.mivorio.dev27966.app214596.extra.MERGE_AND_DELETE", true);
            startService(loadIntent);
        }
    }

    @Override
    public final boolean deleteCachedFile(final String url) {
        if (cacheMap != null && url != null && url.length() > 0 && StorageHelper.isAvailable()) {
            if (cacheMap.isCached(url)) {
                final String path = cacheMap.getFilePath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // deleting the file can be slow - do it async, on the map it started for,
                        // which onDestroy may have let go of meanwhile
                        final AudioCacheMap map = cacheMap;
                        new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    map.setHasItem(url, false);
                                    map.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, path);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        // file already gone, just clear the hasItem flag
                        cacheMap.setHasItem(url, false);
                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setItem(String fromUri, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setHasItem(fromUri, cached);
        }
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean containsItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.containsItem(fromUri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public final void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setItemStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public final void setItemStatusAndProgress(String fromUri, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatusAndProgress(fromUri, progress, status);
        }
    }

    @Override
    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    @Override
    public final String getTempPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }
}
