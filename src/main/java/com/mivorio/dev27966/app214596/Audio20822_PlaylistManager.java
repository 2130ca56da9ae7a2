/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent picks a branch by intent action.
 * Load goes through loadPlaylist and a PlaylistLoader. Expand builds a new playlist from
 * lastPlaylist plus string-array resources and can then save it. Save writes lastPlaylist through
 * savePlaylist. Every step records a PlaylistStatus both in memory and in shared preferences, and
 * the static read helpers poll that stored value. A cancel request is acted on in onStartCommand
 * on the main thread, which raises flags that the worker checks after each long step.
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

public class Audio20822_PlaylistManager extends IntentService {
	/**
	 * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These four fields are volatile because onStartCommand and onDestroy write them on the main
	 * thread while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError, the not-loaded
	 * broadcast and onDestroy read it rather than the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives one service instance; successful loads and expands replace it, and
	 * expand and save read from it.
	 */
	private static Playlist lastPlaylist;
	
	public Audio20822_PlaylistManager() {
		super("Audio20822_PlaylistManager");
	}
	
	/**
	 * This intent always carries a max age of 0; an intent without that extra falls back to
	 * MAX_CACHE_AGE_MILLISECS in onHandleIntent.
	 */
	static Intent buildLoadIntent(Context startingContext, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, startingContext, Audio20822_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
		return intent;
	}
	
	/**
	 * Returns null in several cases: the loader is cancelled or failed, the data is stale, the
	 * file is missing, or an IOException occurs. In the cancelled and failed cases no status is
	 * set here, so the status stays LOADING as set by the caller.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
	    Playlist playlist = null;
	    
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before load, so age is measured from the start of this load request
                // against the loader's timestamp.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Worked example: maxAge 86400000 and a timestamp 1000 ms before now gives age
                    // 1000, which is fresh. A timestamp later than now gives a negative age, which
                    // is treated as stale unless the check is disabled by maxAge <= 0.
                    if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loader.readPlaylist(this);
                        
                        setStatus(PlaylistStatus.FRESH);
                        
                        // AudioService hears about the playlist before onHandleIntent stores it in
                        // lastPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
	}
	
    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING plus an error
     * broadcast; an IOException ends the same way after its stack trace is printed. Replacing
     * loader makes a later cancel target this saver, but onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
	
    /**
     * Persisting each change lets other components poll progress through readStatus without
     * binding to the service.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }
    
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(intent);
    }
    
    private void writeStatus(String valueName, PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name and read back with valueOf, so renaming a
                // constant makes an already stored value throw IllegalArgumentException in
                // readStatus.
                editor.putString(valueName, value.name());
                editor.commit();
            }
        }
    }
	
	static Playlist getLastPlaylist() { return lastPlaylist; }
	static void setLastPlaylist(Playlist value) { lastPlaylist = value; }
    
    /**
     * Gives UNKNOWN when no status has ever been written under the STATUS key.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return result;
    }
	
	/**
	 * True while a load or expand request is in progress, judged only by the last persisted
	 * status.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
	    final PlaylistStatus status = readStatus(contextWrapper);
	    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
	
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
	/**
	 * Always carries the current status name so receivers can tell which failure occurred;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
	}
	
    @Override
	public void onCreate() {
	    super.onCreate();
	    
	    // Broadcasts go through LocalBroadcastManager, so they stay inside this app's process.
	    broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
        // The loader is left alone while a playlist is being saved.
	    if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
	        // Marks the loader cancelled; loadPlaylist then skips reading the playlist, and
	        // onHandleIntent reports the cancel.
	        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    }
        
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        
        super.onDestroy();
    }

    /**
     * Each intent is handled on the worker thread, and a cancel intent reaching this method does
     * nothing because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The extra is present when the intent comes from buildLoadIntent; an intent
                // without it uses the 24-hour default.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_CACHE_AGE_MILLISECS);
                
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // The cancel check runs before the playlist is used. The expander test can
                    // match an expander left over from an earlier expand handled by this same
                    // instance, because the field is never cleared.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver calling
                            // getLastPlaylist sees the new playlist.
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader failed without throwing.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name()); // May be STALE
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // A missing or empty filename is reported as a load error without touching the
                    // loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                String playlistId = null;
                Playlist playlist = null;
                // Read once, so the whole expand works on one snapshot even if lastPlaylist is
                // replaced meanwhile.
                Playlist src = lastPlaylist;
                
                if (src != null) {
                    playlistId = src.id;
                    
                    // Callers must supply all four resource IDs; a missing extra is read as 0, and
                    // getStringArray is then called with that ID.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME); 
                    
                    // A null filename passes this test, so saveAfter can be true with no filename;
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfter = (!"".equals(filename)) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    
                    // A cancel that arrived before this point ends the request without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                        return;
                    } else if (src != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // The expander takes the id and title from the source playlist, and
                            // the following lines copy the rest of its metadata.
                            expander = new Playlist.PlaylistExpander(src.id, src.title);
                            if (expander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descsResId);
                                final String[] trackTypes = res.getStringArray(trackTypeResId);
                                
                                expander.description = src.description;
                                expander.imageUrl = src.imageUrl;
                                expander.author = src.author;
                                expander.link = src.link;
                                
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // Catches a cancel from onStartCommand that arrived while addTracks or build
                    // was running.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, src.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        // With saving, the status moves from EXPANDED to SAVING and then to SAVED
                        // or ERROR_SAVING, and each result sends its own broadcast after the
                        // expanded one.
                        if (saveAfter) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; with a null
                // lastPlaylist or a bad filename it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                
                Playlist src = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(src, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running work at
     * once instead of waiting behind it. Once set, cancelled stays true for the rest of this
     * instance's life.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which also cancels any loader or expander
            // that is still pending or running.
            stopSelf();
        }
        
        // The base class queues every intent, including the cancel intent, and onHandleIntent then
        // ignores that one.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Exposes the prefix shared by all action and broadcast names, so receivers can match them.
     */
    public static String getActionPrefix() { return FULLY_QUALIFIED_PREFIX; }
    
	private static final String PREFIX = "Audio20822.PlaylistManager.";
	private static final String PACKAGE_NAME = "com.mivorio.dev27966.app214596";
    /**
     * Example: ACTION_LOAD is PACKAGE_NAME, a dot, "Audio20822.PlaylistManager." and then
     * "action.LOAD".
     */
    private static final String FULLY_QUALIFIED_PREFIX = PACKAGE_NAME + '.' + PREFIX;
	private static final String ACTION_LOAD = FULLY_QUALIFIED_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = FULLY_QUALIFIED_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = FULLY_QUALIFIED_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = FULLY_QUALIFIED_PREFIX + "action.CANCEL";
	protected static final String BROADCAST_PLAYLIST_LOADED = FULLY_QUALIFIED_PREFIX + "broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = FULLY_QUALIFIED_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = FULLY_QUALIFIED_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = FULLY_QUALIFIED_PREFIX + "broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = FULLY_QUALIFIED_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys are built on PACKAGE_NAME plus ".PlaylistManager.extra.", without the Audio20822
	 * part found in the action names.
	 */
	protected static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
	protected static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";

	private static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
    /**
     * Applies only when a load intent lacks the max-age extra.
     */
    private static final long MAX_CACHE_AGE_MILLISECS = 86400000L; // 24 hours
	
    /**
     * Within this class, this preferences file holds only the STATUS key written by writeStatus.
     */
    private static final String SHARED_PREFERENCES_NAME = PACKAGE_NAME + ".Audio20822.PlaylistManager";
}
