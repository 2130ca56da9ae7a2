/*
 * Runs playlist work on IntentService's single background thread: LOAD reads a stored playlist,
 * EXPAND builds a fuller playlist from the current one plus string-array resources, and SAVE
 * writes the current playlist to a file. Each step records its PlaylistStatus both in a field and
 * in private SharedPreferences, so other components can poll it through the static helpers without
 * binding to the service. Outcomes go out as local broadcasts carrying the filename, playlist id
 * or status name. The loaded or expanded playlist is kept in a static field that later EXPAND and
 * SAVE requests read, while CANCEL is handled in onStartCommand so it can stop work already
 * running.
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

public class Audio20812_PlaylistManager extends IntentService
{
    /**
     * Shared by every instance and by static callers; set after a successful load or expansion and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand writes these on the main thread while onHandleIntent reads
     * them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private volatile PlaylistStatus status;

    public Audio20812_PlaylistManager()
    {
        super("Audio20812_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Returns the playlist only when loading ends without cancellation or failure and the stored
     * timestamp passes the age check; every other path returns null. A maxAgeMillis of 0 or less
     * skips the age check, which is what createLoadIntent requests.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        // The new loader is stored in the field first, so a cancel arriving in onStartCommand can
        // mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        Playlist.PlaylistLoader currentLoader = loader;
        Playlist playlist = null;
        if(currentLoader != null)
        {
            PlaylistStatus failedStatus;
            try
            {
                // The time is taken before loading, so a slow load does not make the data look
                // older. Example: maxAgeMillis 86400000 and a timestamp 90000000 ms old give
                // STALE.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null with status still LOADING;
                // onHandleIntent then reports either cancellation or PLAYLIST_NOT_LOADED.
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;
                    // A negative age means the stored time lies in the future
                    if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends its broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
                return playlist;
            }
            catch(FileNotFoundException notFound)
            {
                failedStatus = PlaylistStatus.NOT_FOUND;
            }
            catch(IOException e)
            {
                e.printStackTrace();
                failedStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(failedStatus);
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so a getStatus call elsewhere sees the new value as soon as
     * this returns.
     */
    private void putStatus(String key, PlaylistStatus newStatus)
    {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager", MODE_PRIVATE);
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field used for broadcast extras and the stored
     * copy stay equal.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        putStatus("STATUS", newStatus);
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check; leaving the
     * extra out would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.LOAD", null, context, Audio20812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Reads the stored status, so it reflects the service's last recorded step even after the
     * service is gone, and UNKNOWN when nothing was stored. valueOf throws if the stored text is
     * not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager", MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS"))
            return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        else
            return status;
    }

    public static String getActionPrefix()
    {
        return "com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * These checks read the stored status, so they answer from the last recorded step, not from
     * whether the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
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
        // A loader still running or pending is marked cancelled, except while saving, because
        // savePlaylist reuses the loader field for the write. A pending or running expander is
        // cancelled too.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent == null)
            return;
        String action = intent.getAction();
        if("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.LOAD".equals(action))
        {
            // Status becomes LOADING before the filename is checked, so pollers see the request as
            // started at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME");
            // A missing max-age extra defaults to 86400000 ms, which is one day.
            long maxAgeMillis = intent.getLongExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, since a cancel from onStartCommand only marks state;
            // any of the three markers turns the result into CANCELLED_LOADING, even if a playlist
            // was read.
            if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The static playlist is replaced before broadcasting, so receivers that call
            // getCurrentPlaylist see the new one.
            if(playlist != null)
            {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                loadedIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
                loadedIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            // The STATUS extra tells receivers why: STALE, NOT_FOUND or ERROR_LOADING, or LOADING
            // after a failed load.
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            notLoadedIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS", status.name());
            notLoadedIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
            return;
        }
        if("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.EXPAND".equals(action))
        {
            // Expansion needs a playlist already in the static field; without one it ends as
            // ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist sourcePlaylist = currentPlaylist;
            if(sourcePlaylist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = sourcePlaylist.id;
            // Each id must name a string-array resource; the default 0 is not a valid id, and
            // getStringArray throws for it.
            int filesResId = intent.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME");
            // Saving after expansion needs the flag and a filename that is not empty; a null
            // filename passes this test, but savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expanded;
            if(cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, sourcePlaylist.id);
                expanded = null;
                return;
            } else
            if(sourcePlaylist != null)
            {
                Resources resources = getResources();
                if(resources != null)
                {
                    // The expander is kept in the field so onStartCommand and onDestroy can cancel
                    // it during addTracks and build.
                    expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                    if(expander != null)
                    {
                        String files[] = resources.getStringArray(filesResId);
                        String titles[] = resources.getStringArray(titlesResId);
                        String descriptions[] = resources.getStringArray(descriptionsResId);
                        String trackTypes[] = resources.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander = expander;
                        // Metadata the expander's constructor does not take is copied from the
                        // source playlist so the result keeps it.
                        playlistExpander.description = sourcePlaylist.description;
                        playlistExpander.author = sourcePlaylist.author;
                        playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                        playlistExpander.link = sourcePlaylist.link;
                        expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else
                    {
                        expanded = null;
                    }
                } else
                {
                    expanded = null;
                }
            } else
            {
                expanded = null;
            }
            // A cancel during expansion discards any built result.
            if(expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if(expanded != null)
            {
                // Order matters: AudioService is told first, then the static playlist is replaced
                // and the broadcast sent, and only then is the file written, which moves status on
                // to SAVING and then SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(expanded);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expanded;
                expandedIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                broadcastManager.sendBroadcast(expandedIntent);
                if(saveAfterExpanding)
                    savePlaylist(expanded, filename);
            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.SAVE".equals(action))
        {
            // Saves whatever the static field holds; a null playlist or filename ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME"));
            return;
        } else
        {
            "com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.CANCEL".equals(action);
            // CANCEL needs no work here, since onStartCommand has already acted on it; other
            // actions are ignored.
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expansion the worker is busy with. The CANCEL intent is still passed on and later
        // reaches onHandleIntent, where it does nothing.
        if(intent != null && "com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if(loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if(expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * STATUS always carries the current status; the filename and playlist id are added only when
     * present.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
            intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
            intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A new loader wrapping the playlist is stored in the loader field, which onDestroy leaves
     * alone while status is SAVING. Success broadcasts PLAYLIST_SAVED; an IOException, a null
     * playlist, or a null or empty filename ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if(playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if(loader == null)
                return;
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
}
