package com.mivorio.dev27966.app214596;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * PlaylistManager handles accessing the playlists that contain the audio tracks
 * played by this application. It loads, expands and saves playlists in the background
 * and broadcasts the results.
 */
public class Audio20821_PlaylistManager extends IntentService {
	// Breadcast intent actions
	/** Broadcast action: playlist has been successfuly loaded. */
	protected static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	/** Broadcast action: playlist has been successfully expanded and track information retrieved. */
	protected static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	/** Broadcast action: playlist has been successfully saved. */
	protected static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	/** Broadcast action: playlist could not be loaded. */
	protected static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast action: error has occurred loading, expanding or saving playlist. */
	protected static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR";
	
	// IntentService actions
	/** IntentService action: load playlist from file */
	protected static final String ACTION_LOAD_PLAYLIST = getPrefix() + "action.LOAD";
	/** IntentService action: expand playlist and retrieve track information */
	protected static final String ACTION_EXPAND_PLAYLIST = getPrefix() + "action.EXPAND";
	/** IntentService action: save playlist to file  */
	protected static final String ACTION_SAVE_PLAYLIST = getPrefix() + "action.SAVE";
	/** IntentService action: cancel background service */
	protected static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	
	// IntentService extras
	/** IntentService extra tag: name of the playlist */
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.PLAYLIST_ID";
	/** IntentService extra tag: name of the playlist file to be loaded/saved */
	protected static final String EXTRA_FILENAME = "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME";
	/** IntentService extra tag: maximum milliseconds since the playlist was last saved */
	protected static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/** IntentService extra tag: resource id of an array containing URLs in the playlist */
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID";
	/** IntentService extra tag: resource id of an array containing titles in the playlist */
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID";
	/** IntentService extra tag: resource id of an array containing descriptions in the playlist */
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/** IntentService extra tag: save playlist after expanding */
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** IntentService extra tag: resource id of an array containing track types of tracks in the playlist */
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** IntentService extra tag: status string */
	protected static final String EXTRA_STATUS = "com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS";
	
	/** Status of playlist manager */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Currently loaded playlist. */
	private static Playlist currentPlaylist;

	/** Loads the playlist. */
	private volatile Playlist.PlaylistLoader loader;

	/** Expands the playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** Set to <code>true</code> when playlist has been canceled */
	private volatile boolean cancelled;

	/** Send local broadcasts */
	private LocalBroadcastManager broadcastManager;

	public Audio20821_PlaylistManager() {
		super("Audio20821_PlaylistManager");
	}

	/**
	 * Returns an intent to get this service to load a playlist file. The service
	 * will create a broadcast when the playlist has loaded successfully, or if there
	 * is an error of some sort.
	 * <p>
	 * If the application window is not in the foreground then a call of 
	 * <pre>
	 * PlaylistManager.getCurrentPlaylist()
	 * </pre>
	 * can be used to get a reference to the parsed playlist after it as been loaded.
	 * 
	 * @param context of the application requesting the load operation
	 * @param filename playlist filename
	 * @return intent used to start the playlist service
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(context, Audio20821_PlaylistManager.class);
		intent.setAction(ACTION_LOAD_PLAYLIST);
		intent.putExtra(EXTRA_FILENAME, filename);
		// An age of zero switches off the staleness check in loadPlaylist, so a playlist loaded
		// through this intent is never reported as STALE whatever its timestamp. Without this
		// extra, onHandleIntent would fall back to a one-day limit.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/** Load the specified playlist file from internal storage.  */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before loading starts, so the age is measured from when the
				// request was made, not from when the file finished reading.
				long timeOfRequest = System.currentTimeMillis();

				loader.load(this, filename);
				// A cancelled or failed load leaves the status as it was (normally LOADING) and
				// returns null. The caller then decides between the cancelled and the not-loaded
				// broadcasts.
				if (!(loader.isCancelled() || loader.hasFailed())) {
					//See if playlist is too old
					long playlistAgeMilliSecs = timeOfRequest - loader.timestamp;

					// A negative age means the saved timestamp is later than the request time.
					// That is treated as stale too, so a clock change cannot make an old playlist
					// look fresh. For example, with a limit of 86400000 and an age of 90000000,
					// the status becomes STALE and null is returned.
					if (maxAgeMilliSecs > 0
							&& (playlistAgeMilliSecs < 0 || playlistAgeMilliSecs > maxAgeMilliSecs)) {
						// Change state before returning
						setStatus(PlaylistStatus.STALE);
					} else {
						// The playlist is only built once it has passed the age check. A stale
						// file therefore never replaces the one held by the audio service.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, separate from ERROR_LOADING. This
				// lets listeners of the not-loaded broadcast tell "never saved" apart from
				// "unreadable".
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Returns the playlist status. 
	 * @return current playlist status
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// Create default result
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		// Load status
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev27966.app214596.Audio20821.PlaylistManager", Context.MODE_PRIVATE);
		// The status lives in preferences rather than in the service instance, so static callers
		// can read it while the service is stopped. Until the first setStatus, the result is
		// UNKNOWN.
		if (prefs !=  null && prefs.contains("STATUS")) {
			String resultName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf needs the stored text to match a PlaylistStatus constant name exactly.
			// saveStatus always writes status.name() for this reason.
			result = PlaylistStatus.valueOf(resultName);
		}

		return result;
	}

	/**
	 * Returns the prefix of the intent actions used by PlaylistManager.
	 * @return prefix of the actions used by PlaylistManager 
	 */
	public static String getPrefix() {
		// Every action constant is built from this prefix during class initialisation. Changing it
		// changes every action string that senders and receivers must agree on.
		return "com.mivorio.dev27966.app214596.Audio20821" + ".PlaylistManager.";
	}

	/**
	 * Sets the current playlist held by PlaylistManager.<br>
	 * To get a reference to the held playlist use PlaylistManager.getCurrentPlaylist().
	 * @param playlist set the playlist held by the PlaylistManager
	 * @see #getCurrentPlaylist()
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save current playlist and broadcast result.
	 * @param playlist to save
	 * @param filename name of the file to save the playlist to
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null or empty playlist or filename skips the save and falls through to ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && filename !=null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The field is replaced by a loader wrapping the playlist to save. After this,
			// onDestroy sees this loader, not the one used for loading.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// This return skips the error status and error broadcast below, which only run
					// when the save was skipped or threw.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the playlist status.
	 * @param status playlist status
	 */
	private void setStatus(PlaylistStatus status) {
		// Save change
		this.status = status;
		// The in-memory copy is what onDestroy and the broadcasts read. The persisted copy is what
		// the static is-busy queries read.
		saveStatus("STATUS", status);
	}

	/**
	 * Broadcasts message warning interested parties the playlist has been saved.
	 * @param filename name of the file the playlist was saved to
	 */
	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		Bundle extras = new Bundle();

		extras.putString(EXTRA_FILENAME, filename);

		intent.putExtras(extras);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Persist a string value to standard preferences file.
	 * @param key used to retrieve the value from the preferences
	 * @param status to save
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev27966.app214596.Audio20821.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status can be read from preferences as
				// soon as setStatus returns.
				editor.commit();
			}
		}

	}

	/**
	 * Broadcasts message warning of error during loading, expanding or saving of the playlist.
	 * Information on the state of the playlist processing and object IDs are broadcast as extras.
	 * @param filename name of the file being loaded or saved
	 * @param playlistId ID of the playlist being expanded
	 * @see #EXTRA_FILENAME
	 * @see #EXTRA_PLAYLIST_ID
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		Bundle extras = new Bundle();

		// The extras always carry the status at the moment of the error, so receivers can tell
		// which stage failed.
		extras.putString(EXTRA_STATUS, status.name());
		if (filename != null) {
			extras.putString(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			extras.putString(EXTRA_PLAYLIST_ID, playlistId);
		}

		intent.putExtras(extras);

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Gets the currently loaded playlist.
	 * @return the playlist - will be <code>null</code> if an instance has not yet been loaded 
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns <code>true</code> if the playlist is currently being expanded retrieving stream information.
	 * @param context from which this method is called
	 * @return <code>true</code> if the expanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns <code>true</code> if the playlist is currently being loaded or expanded.
	 * @return <code>true</code> if the playlist is currently being loaded
	 */
	static boolean isBusyLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return  status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	} 

	/**
	 * Returns <code>true</code> if the playlist is currently being saved or expanded.
	 * @return <code>true</code> if the playlist is currently being saved
	 */
	static boolean isBusySaving(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return  status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Loading is only stopped when not saving, so the loader created for a save is never put into
	 * the cancelled state here. The expander is stopped whatever the status.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading or expanding 
		if (status != PlaylistStatus.SAVING) {
			// Loading - stop loader
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// Expanding - stop expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so isBusyLoading reports true
				// for the whole request, including the invalid-filename path.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24 * 60 * 60 * 1000 = 86400000 ms) applies only when the
				// extra is absent. createLoadIntent always sets it to zero.
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if (filename != null && !"".equals(filename)) {
					Playlist result = loadPlaylist(filename, maxAgeMilliSecs);
					// Cancellation can arrive through onStartCommand while loading runs on the
					// worker thread. The volatile flags are therefore checked again after the load
					// returns.
					if (!cancelled && 
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (result != null) {
							if (result != null) {
								// Loaded OK - broadcast success
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Put playlist in cache for playback
								setCurrentPlaylist(result);

								// Add playlist details to the extras
								Bundle extras = new Bundle();
								extras.putString(EXTRA_FILENAME, filename);
								extras.putString(EXTRA_PLAYLIST_ID, result.id);
								broadcastIntent.putExtras(extras);

								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Didn't get the playlist - broadcast error to allow user to make alternative plans
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Add filename to broadcast intent
							Bundle extras = new Bundle();
							// The status here is STALE, NOT_FOUND, ERROR_LOADING or, after a
							// silent failure, still LOADING.
							extras.putString(EXTRA_STATUS, status.name());
							extras.putString(EXTRA_FILENAME, filename);
							broadcastIntent.putExtras(extras);

							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Playlist has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
				} else {
					// No filename supplied 
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				// Expansion works on the playlist held in memory, so a load must have succeeded
				// earlier in this process.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlist.id;
				// A missing resource id defaults to 0, which is passed straight to getStringArray.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check, but savePlaylist then rejects it and
				// broadcasts ERROR_SAVING.
				final boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist expansion = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (playlist != null){
					Resources resources = getResources();

					if (resources != null) {
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {
							String[] tracks = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							expander.author = playlist.author;
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.imageUrl = playlist.imageUrl;

							expansion = expander.addTracks(tracks, titles, descriptions,trackTypes).build();
						} 
					}
				}

				// The cancel check comes before the success path, so a cancelled expansion is
				// never stored or saved.
				if (expander != null && expander.isCancelled()) {
					// Playlist was cancelled 
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (expansion != null) {
					setStatus(PlaylistStatus.EXPANDED);

					// The audio service is given the expanded playlist, which becomes the current
					// playlist below.
					AudioService.onPlaylistExpanded(expansion);

					if (expansion != null) {
						// Broadcast playlist has been expanded so UI can be kept up to date
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Put expanded playlist in cache for playback
						setCurrentPlaylist(expansion);

						// Add playlist ID to extras
						Bundle extras = new Bundle();
						extras.putString(EXTRA_PLAYLIST_ID, expansion.id);
						broadcastIntent.putExtras(extras);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					// The save happens after the expanded broadcast, so listeners see EXPANDED
					// first and then SAVED or an error.
					if (savePlaylist) {
						savePlaylist(expansion, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// See if playlist file has been specified
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever playlist is current, which may be null; in that case savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because onStartCommand runs on the main thread while
		// onHandleIntent may still be busy on the worker thread. A queued cancel intent would
		// otherwise wait behind the work it is meant to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			
			// Stop the service
			this.stopSelf();
		}

		// Passing on to the superclass still queues the cancel intent. onHandleIntent ignores it
		// when it arrives.
		return super.onStartCommand(intent, flags, startId);
	}

}
