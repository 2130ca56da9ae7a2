/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. A process-wide current playlist is kept in a
 * static field: it is set when a load or expand succeeds, and expand and save read it. Each step
 * records a PlaylistStatus both in memory and, by name, in shared preferences, so other components
 * can poll progress through readStatus and its helpers. Cancel intents are caught in
 * onStartCommand on the main thread. There they set flags and cancel the live loader or expander,
 * and the worker checks these after loading or expanding.
 */
package com.mivorio.dev27966.app214596;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio20813_PlaylistManager extends IntentService {
	/**
	 * ACTION_PREFIX ends in a dot, and PREFS_NAME drops only that last character, giving
	 * "...Audio20813.PlaylistManager".
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.";
	public static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * Removing the "Audio20813." segment gives extras the prefix
	 * "com.mivorio.dev27966.app214596.PlaylistManager.", so extra keys differ from action and
	 * broadcast names, which keep it.
	 */
	public static final String EXTRA_PREFIX = ACTION_PREFIX.replace("Audio20813.", "");
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACKTYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared by every instance of the service and outlives each one;
	 * broadcastPlaylistLoaded, broadcastPlaylistExpanded and setCurrentPlaylist write it, while
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, so volatile
	 * makes the write visible; it is only ever set to true.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by the worker for each load or save, and read by onStartCommand and onDestroy on
	 * the main thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * In-memory copy of the last setStatus value; onDestroy reads it, and broadcasts send its name
	 * as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio20813_PlaylistManager() {
		super("Audio20813_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist; without this extra, onHandleIntent
	 * would fall back to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio20813_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
 		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return Audio20813_PlaylistManager.ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audio20813_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Keeps memory and preferences in step; commit() writes synchronously, so a readStatus call
	 * made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
	 * if the stored string names no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static Playlist getCurrentPlaylist() {
		return Audio20813_PlaylistManager.currentPlaylist;
	}

	/**
	 * Like the two helpers below, this reads the persisted status rather than the in-memory field,
	 * so it works from any ContextWrapper without a reference to the service.
	 */
	static boolean isLoadingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(android.content.ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast helpers use this manager, so they can only run after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returns the parsed playlist, or null on a stale, missing, failed or cancelled load; every
	 * path except cancel or failure sets a status, and those two leave LOADING in place.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistLoader();

		if (playlistLoader != null) {
			try {
				// Captured before load() so that the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long ageMillis = now - playlistLoader.timestamp;

					// The check runs only when maxAgeMillis > 0, and a future timestamp also
					// counts as stale; with one day (86,400,000 ms) and a file two days old, the
					// age is 172,800,000 ms, which exceeds the limit, so the status becomes STALE.
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					result = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService hears of the load here, before onHandleIntent sends the
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before any work, so isLoadingOrExpanding returns true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Any of the three cancel signals overrides the status that loadPlaylist set
					// and is reported as an error, not as a not-loaded result.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						broadcastPlaylistLoaded(filename, playlist);
					} else {
						// The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
						// if the loader failed; the broadcast carries its name so receivers can
						// tell these apart.
						broadcastPlaylistNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = Audio20813_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;

				if (playlist != null) {
					String playlistId = playlist.id;
					// The four ids name parallel string-array resources that give each new track's
					// file, title, description and type.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RES_ID, 0);
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test but then fails in savePlaylist, which
					// reports ERROR_SAVING.
					boolean autosave = !"".equals(saveFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// Checked before any resources are read, so a cancel that arrived earlier
					// skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();

							if (resources != null) {
								// The expander starts from the current playlist's id and title and
								// copies its metadata; only the tracks come from the resources.
								playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

								if (playlistExpander != null) {
									String[] files;
									String[] titles;
									String[] descriptions;
									String[] trackTypes;

									files = resources.getStringArray(filesResId);
									titles = resources.getStringArray(titlesResId);
									descriptions = resources.getStringArray(descriptionsResId);
									trackTypes = resources.getStringArray(trackTypesResId);

									playlistExpander.author = playlist.author;
									playlistExpander.imageUrl = playlist.imageUrl;
									playlistExpander.description = playlist.description;
									playlistExpander.link = playlist.link;

									expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// onStartCommand may cancel the expander while addTracks or build runs, so
					// cancellation is checked again after the work.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The broadcast below also replaces currentPlaylist with the expanded one,
						// so a later ACTION_SAVE writes the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							broadcastPlaylistExpanded(expandedPlaylist);
						}

						if (autosave) {
							// Runs in the same worker call, so the status goes from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, saveFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist was last loaded, expanded or set through
				// setCurrentPlaylist.
				Playlist playlist = Audio20813_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Success returns early after broadcasting SAVED; a null playlist, a null or empty filename,
	 * or an IOException all fall through to the ERROR_SAVING broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces playlistLoader, so a cancel that arrives during the save targets this
			// saving loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	//Receive cancel Intents here
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread when the intent arrives, before it is queued, so
		// a cancel takes effect even while the worker is busy with an earlier intent.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				this.stopSelf();
			}
		}

		// The cancel intent is still queued through super, but onHandleIntent does nothing with
		// it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is left alone, so the save is not marked
		// cancelled when the service is destroyed.
		if (status != PlaylistStatus.SAVING) {
			if (	playlistLoader != null &&
					(	playlistLoader.isRunning() ||
						playlistLoader.isPending()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (	playlistExpander != null &&
				(	playlistExpander.isRunning() ||
					playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastPlaylistLoaded(String filename, Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The static playlist is updated before sending, so receivers that call getCurrentPlaylist
		// get the new playlist.
		setCurrentPlaylist(newPlaylist);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist newPlaylist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// As with a load, the expanded playlist becomes current before receivers are notified.
		setCurrentPlaylist(newPlaylist);
		intent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The filename and playlist id are added only when non-null, so receivers must treat both as
	 * optional and rely on EXTRA_STATUS.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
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
}
