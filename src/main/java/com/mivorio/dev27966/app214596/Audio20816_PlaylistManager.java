/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by local broadcast. Each step records a PlaylistStatus both in the status
 * field and in private shared preferences, so static helpers such as readStatus and isExpanding
 * can see progress from any context. A successful load or expansion becomes the static
 * lastPlaylist, which later expand and save requests work on, so a load must come before an expand
 * or a save. Cancel requests are handled in onStartCommand on the main thread, where they set the
 * cancelled flag and cancel the current loader and expander instead of waiting in the work queue.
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

public class Audio20816_PlaylistManager extends IntentService
{
    /**
     * Private shared-preferences file whose STATUS entry holds the last status name written by
     * setStatus; readStatus reads the same file and key, so both sides must keep using these
     * constants.
     */
    private static final String PREFS_NAME = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent, except CANCEL, which onStartCommand acts on
     * before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions, all sent with CATEGORY_DEFAULT; ERROR covers every failed or
     * cancelled load, expansion and save, with the cause given by the status name in EXTRA_STATUS.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys share a prefix without the Audio20816 segment, so they do not start with the
     * string getPrefix returns.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives each service instance: it is set by a successful load or expansion or
     * by setLastPlaylist, and read by expand and save requests and by getLastPlaylist.
     */
    private static Playlist lastPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onHandleIntent writes these fields on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio20816_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio20816_PlaylistManager");
    }

    /**
     * Returns an intent to load a playlist from a file.
     * 
     * @param context
     *            The context to use to create the intent.
     * @param filename
     *            The name of the file containing the playlist data.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        // Explicit intent with no data URI, so it is delivered straight to this service.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio20816_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its age; without this extra,
        // onHandleIntent falls back to 86400000 ms, which is 24 hours.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist.
     * @param filename The filename of the file containing the playlist data.
     * @param maxAge The maximum age of the file in milliseconds, or 0 for any age.
     * @return The playlist, or null if the file is stale or there was an error loading from this file
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // The time is taken before load, so time spent loading is not counted in the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A load that is cancelled or fails without throwing sets no status here, so the
                // status stays LOADING and the method returns null.
                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    // See how old the file is.
                    long age = now - loader.timestamp;

                    // Check to see if the file is stale. If max age is 0, we load
                    // it regardless of age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge))
                    {
                        // Reached only when the file is young enough. Example: now 10,000 and
                        // timestamp 4,000 give an age of 6,000, so maxAge 5,000 marks it STALE
                        // while maxAge 7,000 or 0 reads it. A timestamp later than now gives a
                        // negative age, which is stale unless maxAge is 0 or less.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service gets the playlist as soon as it is read, before
                        // onHandleIntent broadcasts the load result.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException e)
            {
                // A missing file gets its own status, so the NOT_LOADED broadcast can tell
                // NOT_FOUND apart from other I/O failures.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns the status of the last playlist operation.
     * 
     * @param context
     *            The context whose shared preferences hold the status.
     * @return The status
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when no status has ever been stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS))
        {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns the prefix of this service's actions.
     * 
     * @return The prefix.
     */
    public static String getPrefix()
    {
        // Matches the start of PREFS_NAME and of every action and broadcast constant, but not of
        // the EXTRA_ keys.
        return "com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.";
    }

    /**
     * Sets the last playlist that was loaded or expanded.
     * 
     * @param playlist
     *            The playlist.
     */
    static void setLastPlaylist(Playlist playlist)
    {
        // Replaces the playlist that the next expand or save request will use, across all service
        // instances.
        lastPlaylist = playlist;
    }
    
    /**
     * Saves a playlist to a file.
     * 
     * @param playlist
     *            The playlist to save.
     * @param filename
     *            The name to use for the file to save to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist or a null or empty filename fails at once with ERROR_SAVING; a null
        // filename is then left out of the error broadcast.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // SAVING also keeps onDestroy from cancelling the loader while the file is written.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here means the error steps below run only after an IOException.
                    return;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds this instance's broadcasts, while the stored copy lets readStatus see
        // the status from other components.
        this.status = status;
        putStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        // broadcastManager is set in onCreate, so this works only once the service has been
        // created.
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String id)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The cause comes from the status field, so every caller runs setStatus before this to
        // report the right status.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist()
    {
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        // These helpers read the stored status, not the field, so they need only a context and no
        // service instance.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Make sure we interrupt any long-running work in progress. If the
        // loader happens to be saving, let it finish.
        if (status != PlaylistStatus.SAVING)
        {
            // Only a loader that is running or pending is cancelled, by setting its state
            // directly.
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            // The expander is cancelled even during a save, unlike the loader.
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Requests reach this method one at a time on the worker thread, in the order they
            // were started.
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is stored first, so isLoadingOrExpanding is true for the whole request.
                setStatus(PlaylistStatus.LOADING);

                // Get the name of the file to load.
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Get the maximum age in milliseconds that we support.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);

                // See if we have a valid filename.
                Playlist playlist = null;
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    // The call replaces the loader field, which onStartCommand and onDestroy may
                    // cancel while it runs.
                    playlist = loadPlaylist(filename, maxAge);

                    // Don't broadcast a result if the loading was cancelled.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        // A cancelled expander left from an earlier request also counts, as does
                        // the cancelled flag, which nothing resets during this service instance.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        // Did we get a playlist?
                        if (playlist == null)
                        {
                            // Broadcast failure
                            Intent broadcast = new Intent();
                            // status here is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
                            // or still LOADING if the loader reported failure without throwing.
                            broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        else
                        {
                            if (playlist != null)
                            {
                                // Broadcast success
                                Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Stored before broadcasting, so a receiver that calls
                                // getLastPlaylist sees the new playlist.
                                lastPlaylist = playlist;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Expansion always starts from lastPlaylist, whatever loaded or expanded last.
                setStatus(PlaylistStatus.EXPANDING);

                // Get the last loaded playlist.
                Playlist playlist = lastPlaylist;
                Playlist newPlaylist = null;
                // Without a playlist from an earlier load or expansion, the request fails with
                // ERROR_EXPANDING and an error broadcast carrying no id.
                if (playlist != null)
                {
                    // Get the playlist id as we need it in various places
                    // below.
                    String playlistId = playlist.id;

                    // Get the Ids of the string arrays to use.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // A missing extra leaves 0, and getStringArray throws
                    // Resources.NotFoundException for that id.
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // See if we should save the expanded playlist and, if so,
                    // what filename it's to be saved as.
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean shouldSave = false;
                    // A null filename passes this test, so shouldSave can be true; savePlaylist
                    // then rejects the null name with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        shouldSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // See if the user cancelled the expansion.
                    if (cancelled)
                    {
                        // Cancellation before expansion starts returns at once and skips every
                        // check below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else
                    {
                        Resources resources = playlist != null ? getResources() : null;
                        if (resources != null)
                        {
                            // The expanded playlist keeps the source playlist's id and title; its
                            // options are copied from the source below.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null)
                            {
                                // Get the string arrays to expand from.
                                String[] filenames = resources.getStringArray(filesId);
                                String[] trackNames = resources.getStringArray(titlesId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
    
                                // Copy the expansion options from the playlist.
                                expander.sourceOptions = playlist.sourceOptions;
                                expander.fileOptions = playlist.fileOptions;
                                expander.trackOptions = playlist.trackOptions;
                                expander.displayOptions = playlist.displayOptions;
    
                                // Start the expansion.
                                newPlaylist = expander.addTracks(filenames, trackNames, trackDescriptions, trackTypes).build();
                            }
                        }
                    }

                    // See if the user cancelled the expansion.
                    if (expander != null && expander.isCancelled())
                    {
                        // Cancellation is checked before the null result, so a cancelled expansion
                        // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist == null)
                    {
                        // Broadcast failure
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        // The steps run in order: EXPANDED is stored, the audio service gets the
                        // playlist, the broadcast goes out with lastPlaylist updated, and then any
                        // save moves the status on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Pass the expanded playlist to the audio service.
                        AudioService.onPlaylistExpanded(newPlaylist);

                        // Broadcast success
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, as in the load path, so receivers see the
                            // expanded playlist.
                            lastPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // Save if we should.
                        if (shouldSave)
                        {
                            // The save runs inside this request, so the next queued request waits
                            // until it ends.
                            savePlaylist(newPlaylist, filename);
                        }
                    }
                }
                else
                {
                    // Broadcast failure
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever lastPlaylist holds at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
            	// We don't do anything here because onStartCommand handles it.
            }
        }
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
            	// This runs on the main thread, so the cancel takes effect while onHandleIntent is
            	// still busy instead of waiting its turn in the queue.
            	cancelled = true;
                if (loader != null)
                {
                	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

    			if (expander != null)
    			{
    				expander.cancel();
    			}
            
    			// stopSelf without a start ID stops the service even while other requests are
    			// still queued.
    			stopSelf();
            }
		}
		// The super call still queues the cancel intent, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
