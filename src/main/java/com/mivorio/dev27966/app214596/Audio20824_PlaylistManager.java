/*
 * Loads, expands and saves a playlist on the background worker thread of an IntentService, and
 * reports each outcome through local broadcasts. onHandleIntent sends each action to loadPlaylist,
 * the expand branch or savePlaylist, and those call setStatus and the broadcast helpers. Each
 * status change goes to both a volatile field and SharedPreferences, so static helpers such as
 * isExpanding can query progress from other components. The loaded or expanded playlist is kept in
 * a static field shared across service instances. Cancellation arrives on the main thread through
 * onStartCommand and sets flags that the worker checks after each step.
 */
package com.mivorio.dev27966.app214596;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20824_PlaylistManager extends IntentService {

    /**
     * Shared across service instances; a successful load or expansion replaces it, and ACTION_SAVE
     * and expansion read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus also stores it in preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Holds whichever loader is currently loading or saving, so onStartCommand and onDestroy on
     * the main thread can flag it as cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Once set, it stays true for this service instance, so any later load in the same instance
     * ends as CANCELLED_LOADING and any later expansion returns early.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.action.CANCEL";

    private static final String PLAYLIST_MANAGER_PREFERENCES = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager";
    private static String STATUS = "STATUS";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Used only when a load intent has no max-age extra: 86,400,000 ms is 24 hours.
     */
    public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    public Audio20824_PlaylistManager() {
        super("Audio20824_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a playlist loaded this way is
     * accepted however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio20824_PlaylistManager.ACTION_LOAD, null, context, Audio20824_PlaylistManager.class);
        intent.putExtra(Audio20824_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio20824_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when the loader finished without cancellation or failure and
     * passed the age check, after which it notifies AudioService. In every other case it returns
     * null, and onHandleIntent chooses between the cancelled and not-loaded broadcasts.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        Playlist playlist = null;
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // The loader is published before load starts, so a cancel arriving mid-load can mark this
        // instance.
        this.loader = loader;
        if (loader != null) {
            try {
                // The timestamp is taken before loading, so diff measures age against the start of
                // the load. For example, a file saved 2 hours earlier gives 7,200,000 ms, which is
                // within the 86,400,000 default.
                long now = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // A negative diff (timestamp later than now) fails the check whenever the max
                    // age is positive, so such a playlist is marked STALE.
                    long diff = now - this.loader.timestamp;
                    // A positive max age rejects playlists saved longer ago than that
                    if ((maxAgeMillisecs <= 0) || ((diff >= 0) && (diff <= maxAgeMillisecs))) {
                        playlist = this.loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                // Kept apart from other IO errors so receivers can tell a missing file (NOT_FOUND)
                // from an unreadable one (ERROR_LOADING).
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status last saved by setStatus, possibly from another process component, and falls
     * back to UNKNOWN when nothing is stored. Enum.valueOf throws if the stored string is not a
     * PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Preferences name plus a trailing dot, usable as a namespace for keys.
     */
    public static String getPrefix() { return PLAYLIST_MANAGER_PREFERENCES + "."; }

    static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * The SAVING check keeps a save in progress from being cancelled, because savePlaylist stores
     * its saving loader in the same field. The expander is cancelled in any state where it is
     * still running or pending.
     */
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) &&
                (this.loader.isRunning() || this.loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Always carries the current status name, which is how receivers learn the cause: NOT_FOUND,
     * ERROR_LOADING, CANCELLED_LOADING, ERROR_EXPANDING, CANCELLED_EXPANDING or ERROR_SAVING.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if ((playlistId != null)) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    /**
     * Goes by the persisted status, not by the running service, so it stays true if the process
     * died while expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        if (readStatus(context) == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            expanding = true;
        }
        return expanding;
    }

    /**
     * Runs on the main thread before the intent is queued. This lets a cancel reach the loader or
     * expander of the intent now running instead of waiting behind it. The intent is still passed
     * to super and queued, but its branch in onHandleIntent does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // The status is persisted before any checks, so isLoadingOrExpanding reports true
                // during the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the 24-hour default applies.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null result, because a cancelled load
                    // also returns null and must be reported as CANCELLED_LOADING rather than
                    // NOT_LOADED.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
                            ((this.expander != null) && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast is sent, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers know why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A null or empty filename is reported as a loading error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion needs a loaded playlist; without one it fails with ERROR_EXPANDING and
                // no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist original = currentPlaylist;
                if (original != null) {
                    String playlistId = original.id;
                    // All four resource ids default to 0, and Resources.getStringArray throws for
                    // an id that does not exist, so callers must supply every array.
                    final int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped only for an empty filename. A missing filename still
                    // enables saving, and savePlaylist then reports ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist;
                    // Checked before building so a cancel received earlier in this instance stops
                    // the expansion before any resources are read.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        playlist = null;
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(original.id, original.title);
                            if (this.expander != null) {
                                final String[] filePaths = resources.getStringArray(resId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Shuffle, index, repeat mode and playback position are copied
                                // from the original, so playback can go on in the expanded
                                // playlist from where it was.
                                this.expander.shuffleMode = original.shuffleMode;
                                this.expander.currentIndex = original.currentIndex;
                                this.expander.repeatMode = original.repeatMode;
                                this.expander.currentPosition = original.currentPosition;
                                playlist = this.expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // onStartCommand or onDestroy may cancel the expander while addTracks and
                    // build run, so the result is thrown away if the expander was flagged.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        // EXPANDED is set before the optional save, so it is soon overwritten by
                        // SAVING and then SAVED or ERROR_SAVING when saving is requested.
                        setStatus(PlaylistStatus.EXPANDED);
                        // The listener receives the expanded playlist, which replaces
                        // currentPlaylist below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist from the last load or expansion; if there is none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Writes through a new loader wrapped around the playlist. Any null playlist, null or empty
     * filename, or IO failure ends in ERROR_SAVING and an error broadcast with the filename.
     * Success sets SAVED and broadcasts it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean isError = true;
        if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces this.loader, and the SAVING status set just before it
            // keeps onDestroy from cancelling it.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }
            try {
                this.loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                isError = false;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        if (isError) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so the stored status is already updated when the broadcast that
     * follows is delivered and a receiver calls readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

}
