/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action. Each step records its progress through setStatus,
 * which keeps the status in a volatile field and in private shared preferences, so the static
 * helpers can read it from any component. Results go out as local broadcasts whose STATUS extra
 * carries the status just set. A loaded or expanded playlist becomes the static current playlist,
 * which EXPAND reads and SAVE writes to a file, while CANCEL intents are acted on in
 * onStartCommand on the main thread.
 */
package com.mivorio.dev27966.app214596;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20823_PlaylistManager extends IntentService
{
	/**
	 * Assigned only in setStatus, which also persists it; onDestroy and broadcastError read this
	 * copy instead of the preferences.
	 */
	private volatile PlaylistStatus         status    = PlaylistStatus.UNKNOWN;
			
	/**
	 * Static, so it outlives a single service instance and is reachable through the static
	 * accessors; it stays null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	private static Playlist        currentPlaylist = null;
	
	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean                cancelled = false;
	/**
	 * The active jobs: the worker thread assigns them, and onStartCommand and onDestroy read them
	 * on the main thread to cancel them.
	 */
	private volatile Playlist.PlaylistLoader   loader    = null;
	private volatile Playlist.PlaylistExpander expander  = null;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio20823_PlaylistManager()
	{
		super("Audio20823_PlaylistManager");
	}

	/**
	 * Builds a LOAD request with a max age of 0, which makes loadPlaylist skip the age check and
	 * accept a saved playlist of any age.
	 */
	static Intent createLoadIntent(Context c, String filename)
	{
		Intent i = new Intent(getActionPrefix() + "action.LOAD", null, c, Audio20823_PlaylistManager.class);
		i.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
		
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Created here because onCreate runs before any onHandleIntent call, and every broadcast
		// below goes through this manager.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the playlist read from filename, or null when the loader is cancelled or fails or
	 * the file is stale, missing or unreadable. On success it sets FRESH and notifies AudioService
	 * before the caller broadcasts, and a cancelled or failed loader returns without changing the
	 * status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (loader != null)
		{
			PlaylistStatus errorStatus;
			try
			{
				// Captured before load, so the age is measured from when the request started.
				long loadTimeMillis = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed())
				{
					// Request cancelled or failed; nothing to return.
					
					return playlist;
				}
				else if (maxAgeMillis > 0)
				{	// User has specified that we can load a previously saved playlist, but only if it's less than a certain age old

					// Example: a load at 10,000 ms with a saved timestamp of 4,000 gives an age of
					// 6,000, which exceeds a max age of 5,000 and ends as STALE.
					long ageMillis = loadTimeMillis - loader.timestamp;
					if ((ageMillis < 0) || (ageMillis > maxAgeMillis))
					{	// The saved playlist is too old or its timestamp lies in the future.
				
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
				}

				playlist = loader.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
			catch (FileNotFoundException e)
			{
				errorStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the two catch blocks, since every path in the try returns.
			setStatus(errorStatus);
		}
		return playlist;
	}

	/**
	 * Reads the status last persisted by setStatus without needing the running service, and gives
	 * UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper c)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences p = c.getSharedPreferences("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager", Context.MODE_PRIVATE);
		if ((p != null) && p.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(p.getString("STATUS", status.name()));
		}
		return status;
	}
	
	public static String getActionPrefix()
	{
		return "com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}
	
	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it reports ERROR_SAVING with
	 * an error broadcast that has no PLAYLIST_ID.
	 */
	private void savePlaylist(Playlist p, String filename)
	{
		if ((p == null)
		  || (filename == null)
		  || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Kept in the shared field while status is SAVING, which tells onDestroy to leave this
		// loader running.
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null) return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus called after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;
		saveStatus("STATUS", status);
	}
	
	private void broadcastSaved(String filename)
	{
		Intent i = new Intent();
		i.setAction(Audio20823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(i);			
	}
	
	private void saveStatus(String name, PlaylistStatus s)
	{
		SharedPreferences p = getSharedPreferences("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null)
		{
			SharedPreferences.Editor e = p.edit();
			if (e != null)
			{
				e.putString(name, s.name());
				e.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra comes from the current status, so each caller sets its failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction(Audio20823_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);

		i.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) i.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) i.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(i);			
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus status = readStatus(c);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
		
	@Override
	public void onDestroy()
	{
		// If currently saving, don't cancel the save's loader.
		
		if ((status != PlaylistStatus.SAVING)
		  && (loader != null)
		  && (loader.isRunning()
		  || loader.isPending()))
		{
			// The service is going away while the loader is still busy; stop it.
			
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Stop the expander if it's still busy.
		
		if ((expander != null)
		  && (expander.isRunning()
		  || expander.isPending()))
		{
		  	expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent i)
	{
		if (i == null) return;
		String action = i.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action))
		{
			// Persisted first, so isLoadingOrExpanding reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);
			String filename = i.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME");
			// One day applies only when the extra is absent; createLoadIntent always supplies 0.
			long maxAge = i.getLongExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			if ((filename == null) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// A CANCEL may arrive through onStartCommand while loadPlaylist runs, so cancellation
			// is checked after the load and takes precedence over any result.
			if (cancelled || (loader != null && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			if (playlist != null)
			{
				if (playlist != null)
				{
					// Tell any receivers that we've loaded a playlist.
					
					Intent status = new Intent();
					status.setAction(Audio20823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					status.addCategory(Intent.CATEGORY_DEFAULT);
					// Set before sending, so a receiver that calls getCurrentPlaylist sees the new
					// playlist.
					setCurrentPlaylist(playlist);
					status.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
					status.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(status);			
				}
			}
			else
			{
				// The STATUS extra carries whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell the cases apart.
				Intent status = new Intent();
				status.setAction(Audio20823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
				status.addCategory(Intent.CATEGORY_DEFAULT);
				status.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS", this.status.name());
				status.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(status);
			}					
			return; 
		}
		else if ((getActionPrefix() + "action.EXPAND").equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// EXPAND works on the playlist made current by an earlier LOAD or setCurrentPlaylist;
			// without one it stops with ERROR_EXPANDING.
			if (playlist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// All four array resource IDs must be supplied, because a missing extra gives 0, which
			// getStringArray cannot resolve.
			int filesResId  = i.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = i.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descriptionsResId = i.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId  = i.getIntExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String filename = i.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME");
			// A null filename still passes the empty-string test, so save can be true;
			// savePlaylist then reports ERROR_SAVING.
			boolean save    = (!"".equals(filename) && i.getBooleanExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));			

			Playlist expanded = null;
			if (!cancelled)
			{
				if (playlist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (expander != null)
						{
							// The four arrays are handed to addTracks in this order, so matching
							// indexes describe the same track.
							String[] files = resources.getStringArray(filesResId);
							String[] names = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] types = resources.getStringArray(typesResId);
							expander.description = playlist.description;
							expander.imageUrl = playlist.imageUrl;
							expander.author = playlist.author;
							expander.link = playlist.link;
							expanded = expander.addTracks(files, names, descriptions, types).build();
						}
					}
				}
			}
			else
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			// onStartCommand can cancel the expander while addTracks runs, and a cancelled
			// expander discards any result.
			if ((expander != null) && expander.isCancelled())
			{
				// Thread was cancelled. Exit with an appropriate status.
				
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);					
				return;
			}
			if (expanded != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// The listener receives the expanded copy, which becomes current in the block
				// below.
				AudioService.onPlaylistExpanded(expanded);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);					
				return;
			}
			if (expanded != null)
			{
				Intent status = new Intent();
				status.setAction(Audio20823_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
				status.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded copy replaces the current playlist before the broadcast, so a later
				// SAVE or EXPAND uses it.
				setCurrentPlaylist(expanded);
				status.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				broadcastManager.sendBroadcast(status);			
			}
			if (save)
			{
				// Runs on this same worker thread after the EXPANDED broadcast, moving the status
				// to SAVING and then to SAVED or ERROR_SAVING.
				savePlaylist(expanded, filename);
			}
			return; 
		}
		else if ((Audio20823_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action))
		{
			// SAVE writes whatever playlist is current; with none, savePlaylist reports
			// ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), i.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME"));
			return;
		}
		else if ((Audio20823_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action))
		{
			// Cancellation is handled in onStartCommand so that it takes
			// effect before this queued intent is reached.
		}
	}
	
	@Override
	public int onStartCommand(Intent i, int flags, int startId)
	{
		// IntentService queues intents and handles them one at a time, so a CANCEL is acted on
		// here on the main thread to reach the job that is already running.
		if ((i != null) && (Audio20823_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(i.getAction()))
		{
			// Cancel any running loader or expander.
			
			cancelled = true;
			if (loader != null)
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			// Asks for the service to be destroyed, which leads to onDestroy.
			stopSelf();
		}
		
		// The super call still queues this intent, including a CANCEL, which onHandleIntent
		// accepts without doing anything.
		return super.onStartCommand(i, flags, startId);
	}
}
