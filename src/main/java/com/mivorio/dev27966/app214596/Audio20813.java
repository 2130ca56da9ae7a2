/*
 * An Android screen that lists a playlist of audio tracks, drives playback through a bound
 * AudioService, and mirrors the player's state in a seek bar, a title line, play/pause buttons and
 * shuffle/repeat indicators. Playlists come from a playlist-manager service: onCreate either
 * requests a load (expandable lists) or builds one from resource arrays, and
 * PlaylistManagerReceiver installs the result, hands it to the audio service and redraws the
 * RecyclerView. onStart binds the audio and cache services and registers local broadcast
 * receivers; onStop unbinds and unregisters them. Playback broadcasts touch the UI only while the
 * service holds this screen's playlist. Row context menus set ringtones after write-settings and
 * storage permission checks, share text, open track-info dialogs filled by background metadata
 * tasks, and drive cache downloads, whose per-row state CacheSyncTask reconciles off the main
 * thread.
 */
package com.mivorio.dev27966.app214596;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio20813 extends MivorioActivity 
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * One checker is shared by every instance of this screen; isParentReachable asks it whether
	 * the parent screen can be reached.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	/**
	 * Context-menu group ids. ringtoneId, notificationId and alarmId (1–3) are also the ringId
	 * values passed to setAudioWithPermission and the permission request codes that
	 * onRequestPermissionsResult switches on, so renumbering one breaks that routing.
	 */
	static private final int ringtoneId = 1;
	static private final int notificationId = 2;
	static private final int alarmId = 3;
	static private final int shareId = 4;
	static private final int trackInfoId = 6;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private int toolbarColor;
	private String statusText;
	/**
	 * Set when audioConnection connects and cleared in onDestroy; every use checks it for null
	 * because the bind completes asynchronously.
	 */
	private AudioService audioService;
	private AudioServiceReceiver receiver;
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * At most one reconciliation is meant to be live: syncCacheState cancels the previous task
	 * before starting a new one, and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated by onCreateDialog for dialog 2 and reused by onPrepareDialog and
	 * onSaveInstanceState to reach the dialog's rows and its scroll view.
	 */
	View trackInfoView;
	/**
	 * Vertical scroll of the track-info dialog, saved in onSaveInstanceState and applied after
	 * layout in onPrepareDialog; new info resets it to 0.
	 */
	int trackInfoScrollY;

	/**
	 * The track-info fields below are filled before dialog 2 is shown, rendered by onPrepareDialog
	 * (an empty field hides its section), and saved and restored across recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info lookup is under way; non-null means dialog 3 is pending. It is saved as
	 * "GettingTrackInfo" so a recreated screen knows a lookup was running.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata task, kept so a cancelled progress dialog or onDestroy can cancel it.
	 */
	InfoTask infoTask;
	/**
	 * Volatile, so a write made on another thread is seen by isNewSource on the main thread; a
	 * stream URL equal to this value is not queried again.
	 */
	volatile String lastFailedUrl;

	private boolean playlistExpandable;
	/**
	 * When true, the next playlist hand-over (service connection or refreshPlaylistView) starts
	 * track 0; onCreate sets it false and each consumer clears it.
	 */
	private boolean refreshPending;
	// Set while the activity is retained across a configuration change
	private boolean retainingConfig;

	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it once the item is found.
	 */
	private boolean progressPending;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
	 * playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while dialog 2 is open; the OK button and cancel clear it. It is saved so a recreated
	 * screen reopens with the same info.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheHelper cacheHelper;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate looks the id up through AppLabels; the share fallback text uses it.
	 */
	int appId = -1;
	/**
	 * Action and row waiting on a permission answer; -1 in either means nothing is pending. Both
	 * are set before every permission prompt and reset once it is answered, declined or cancelled.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * A single Toast is reused so rapid mode toggles replace the text instead of queueing one
	 * toast per tap.
	 */
	private Toast toast = null;
	/**
	 * Starting values only; applyToolbarColor, which onCreate calls, replaces both with theme or
	 * swatch colors.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * serviceBound follows the connection; serviceBinding marks a bind request issued but not yet
	 * undone. onStart binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * All five flags start true and nothing shown changes them; they gate which context-menu and
	 * options-menu entries appear.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Phase of the blink; the timer toggles it on each tick.
	 */
	private boolean titleBlinkOn = false;
	/**
	 * Created with the activity, so posted work runs on the main thread; background lookups use it
	 * to show dialogs.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index to start as soon as a playlist and the service are both available; -1 means none.
	 * Only a fresh launch reads it from the intent.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder is this app's LocalBinder, whose serviceRef may hold null. On connect the UI
		// is refreshed and the two playlists are reconciled: if the service holds a non-empty copy
		// of the same playlist, that instance is adopted (it carries the player's index and
		// state); if it holds none or an empty one, ours is handed over; a different playlist in
		// the service is left playing.
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			audioService = (AudioService) ((LocalBinder) iBinder).serviceRef.get();

			serviceBound = true;

			updatePlaybackUi();

			// A paused track from this playlist is shown by blinking the current-time label.
			if (audioService != null && isCurrentPlaylistPlaying()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Each hand-over in this screen resets the service's resume position and
						// turns auto start off before any explicit play request.
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);

						// The adapter must show the adopted instance, otherwise row highlighting
						// would follow the stale local copy.
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(servicePlaylist);
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					
					audioService.setAutoStart(false);
				}

				// An explicit auto-play row wins over a pending refresh; both paths clear
				// refreshPending so the later refreshPlaylistView does not start playback a second
				// time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				} else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}					
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			cacheService = (AudioCacheService) ((LocalBinder) iBinder).serviceRef.get();
			cacheBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio20813_cache.dat");
			syncCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick toggles the current-time label: starting with titleBlinkOn false, the first tick
	 * hides it and the next shows it. stopTitleBlink forces it visible again.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {			
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
				titleBlinkOn = !titleBlinkOn;
			}
		}
	});

	/**
	 * Repeats itself every 1000 ms through the seek bar's queue for as long as the service reports
	 * playing; once playback stops the chain ends until updatePlaybackUi posts it again. A
	 * position of -1 shows "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio20813.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With title "Song", artist "A", no album and year "1999"
	 * the middle part is "Song (A, 1999)"; a remote item then appends a space and its URI. An item
	 * without a title falls back to its URI, and a null item to an empty string; the result is
	 * always passed through the listening_to format string.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
		String nowPlaying = "";

		//Build Now playing string
		if (currentItem != null) {
			String title = currentItem.title;
			if (title != null && title.length() > 0) {

				String artist = currentItem.artist;
				String album = currentItem.album;
				String year = currentItem.year;

				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (hasArtist || hasAlbum || hasYear) {
					title += " (";

					if (hasArtist)
						title += artist; 
					if (hasAlbum) {
						if (hasArtist)
							title += ", ";
						title += album;
					}
					if (hasYear) {
						if (hasArtist || hasAlbum)
							title += ", ";
						title += year;
					}
					title += ")";
				}

				if (currentItem.isRemote()) {
					if (title.length() > 0)
						title += " ";
					title += currentItem.uri;
				}

				nowPlaying = title;
			}
			else {
				String url = currentItem.uri;
				if (url != null && url.length() > 0)
					nowPlaying = currentItem.uri;
			}
		}

		return getString(R.string.listening_to, nowPlaying);
	}
	
	/**
	 * Second permission step for ringtone, notification and alarm (ringId 1, 2, 3). The target is
	 * stored first because the answer arrives later in onRequestPermissionsResult, which receives
	 * ringId as its request code; with storage already granted the sound is set at once and the
	 * pending values are cleared.
	 */
	private void setAudioWithPermission(int ringId, int contextPosition) {
		this.pendingRingtoneType = ringId;
		this.pendingTrackIndex = contextPosition;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the system says to; the positive button then
			// requests using the stored type, since ringId is not captured by the listener.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				
				String title = getString(R.string.file_save_permission_request);
				showConfirmDialog(title,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Audio20813.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											Audio20813.this.pendingRingtoneType);
									break;

								// showConfirmDialog installs this listener on both buttons, so the
								// button id is what separates confirm from decline.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio20813.this.pendingRingtoneType = -1;
									Audio20813.this.pendingTrackIndex = -1;
									break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								Audio20813.this.pendingRingtoneType = -1;
								Audio20813.this.pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 
						ringId);
			}			
		} else {
			// Maps ringId to the RingtoneManager type; any other value sets nothing but still
			// clears the pending state.
			switch(ringId) {
			case 1:
				setAsRingtone(contextPosition, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(contextPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(contextPosition, RingtoneManager.TYPE_ALARM);
				break;

			}
			this.pendingRingtoneType = -1;
			this.pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist-manager service to load the saved JSON playlist, passing maxAge in
	 * milliseconds (86400000 is 24 hours). The outcome arrives at PlaylistManagerReceiver as a
	 * LOADED or NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
		Intent load = new Intent("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.action.LOAD", 
				null, this, Audio20813_PlaylistManager.class);

		load.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20813_playlist.json");
		load.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(load);
	}

	/**
	 * Prepares dialog 2's fields for an item. ShoutcastInfo.empty() is compared by reference, so
	 * only the shared empty instance counts as "no info". With a song title the dialog title
	 * becomes the item title, a blank line, then the song title, and the stream's listener
	 * statistics fill the stream section. Artist, album and year are blanked so onPrepareDialog
	 * hides those sections.
	 */
	private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
		String shoutcastText;
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			else
				trackInfoTitle = item.title;

			shoutcastText =  
					getString(info.status != 0
							? R.string.metadata_status_online 
							: R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, 
							info.currentListeners, info.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, info.peakListeners)
					+ lineSeparator
					+ getString(R.string.metadata_max_listeners, info.maxListeners)
					+ lineSeparator
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a lookup finishes. The pending task and item are cleared at once; the dialog
	 * switch is posted to the handler because the caller may not be on the main thread. The
	 * progress dialog 3 is removed before dialog 2 opens at its top.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		this.infoTask = null;
		this.trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					fillTrackInfo(item, info);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewSource(item.uri);
				}
			});
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and takes the active color; SEQUENTIAL and any other mode
	 * show the plain shuffle icon in the inactive color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {    	
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			int color;
			switch (shuffleMode) {
			case SEQUENTIAL:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = inactiveColor;
				break;

			case SHUFFLE:
				color = activeColor;
				break;

			default:
				shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
	 * indicator and stores the mode as PLAYLIST_MODE, which getEffectiveShuffleMode reads first.
	 * The service's playlist is shuffled separately only when it does not match the local one. A
	 * null or empty message shows no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}

		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist != null ? !servicePlaylist.matches(playlist) : true))
				servicePlaylist.shuffle();
		}

		updateShuffleIndicator(shuffleMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("PLAYLIST_MODE", shuffleMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one icon; OFF, ALL_TRACKS and any other mode use the plain
	 * repeat icon. The color filter set at the end replaces any filter set earlier in the switch.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		int color;
		if (repeatView != null) {
			switch (repeatMode) {
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = inactiveColor;
				break;

			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = activeColor;
				break;

			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
				color = activeColor;
				break;

			default:
				repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}

			repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sends the repeat mode to the service, the local playlist and the indicator, then stores it
	 * as REPEAT_MODE; commit writes synchronously, so a read right after sees the new value.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		updateRepeatIndicator(repeatMode);

		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", repeatMode.name());
				edit.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons, while back or an outside touch goes to the cancel
	 * listener; callers reset their pending state in both the negative and cancel paths.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the service is playing and
	 * holds this screen's playlist, so a different playlist playing elsewhere still shows play
	 * here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * A file counts as cached only if the cache service is bound and the file, named by its full
	 * path, exists on disk.
	 */
	private boolean cachedFileExists(String filePath) {
		return cacheService != null && filePath != null && filePath.length() > 0
				&& new File(filePath).exists();
	}

	/** The lookup is over: the pending task and item are cleared. */
	void hideLoadingDialog() {
		infoTask = null;
		trackInfoItem = null;
	}

	/** The new track info shows from its top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Dialog 2 is built anew for the next track info. */
	void resetTrackInfoState() {
		removeDialog(2);
	}

	/**
	 * False for a null URL or one equal to lastFailedUrl; onPrepareDialog uses it to decide
	 * whether a live stream is queried for metadata.
	 */
	private boolean isNewSource(String trackUrl) {
		return trackUrl != null && !trackUrl.equals(lastFailedUrl);
	}

	/**
	 * First permission step for sound actions on newer platforms: after the user confirms, the
	 * system write-settings screen opens with request code 50, and onActivityResult continues with
	 * the storage step using the stored type and row.
	 */
	private void requestWriteSettingsPermission(int ringId, int contextPosition) {
		this.pendingRingtoneType = ringId;
		this.pendingTrackIndex = contextPosition;

		String title = getString(R.string.write_settings_permission_request);
		showConfirmDialog(title,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.mivorio.dev27966.app214596"));
							startActivityForResult(intent, 50);
							break;

						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio20813.this.pendingRingtoneType = -1;
							Audio20813.this.pendingTrackIndex = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						Audio20813.this.pendingRingtoneType = -1;
						Audio20813.this.pendingTrackIndex = -1;
					}
				});
	}

	// Carries the service's current position and state over to a newly loaded playlist
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.isDebugEnabled();
				// When the service's playlist differs from the current local one, the new playlist
				// is synced only if it is the same playlist; a different playlist in the service
				// makes this return without handing anything over.
				if (!servicePlaylist.matches(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service's index is trusted only if its item at that index is still its
					// current item; otherwise the current item is searched for in the new
					// playlist, first as an item and then by URI. For example, if the service sits
					// at index 3 but the playlist was reordered, the item is found again at its
					// new position.
					int playlistIndex = servicePlaylist.getCurrentIndex();
					if (playlistIndex == -1
							|| !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							playlistIndex = newPlaylist.indexOf(currentItem);
							if (playlistIndex == -1)
								playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
						}
						else {
							playlistIndex = -1;
						}
					}

					if (newPlaylist.isValidIndex(playlistIndex)) {
						newPlaylist.setCurrentIndex(playlistIndex);
					}
				}
				// The new playlist takes the player's state, so later UI decisions and saved state
				// reflect the running playback.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}
	
	/**
	 * Null or empty text shows nothing; otherwise the single reused toast shows the text.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}		
	}
	
	/**
	 * Color.WHITE means "no swatch color": the active color then comes from the toolbar theme's
	 * text color, and stays as it was if the theme attribute is not resolved. The inactive color
	 * starts equal to the active one and is derived from the toolbar theme when that theme exists.
	 * Buttons and times take the active color; the shuffle and repeat indicators take the inactive
	 * one.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == Color.WHITE) {
			int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				swatchColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeWrapper(this, resId));
				this.activeColor = swatchColor;
			}
		}
		else {
			this.activeColor = swatchColor;
		}
		this.inactiveColor = this.activeColor;

		int resId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (resId != 0)
			this.inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeWrapper(this, resId), this.activeColor);

		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
			play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
			pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setTextColor(this.activeColor);
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setTextColor(this.activeColor);
		
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
			prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
			next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
		TextView totalView = (TextView) findViewById(R.id.time_total);
		if (totalView != null)
			totalView.setTextColor(this.activeColor);
	}

	/**
	 * Checks run in order (storage mounted, playlist present, valid row, not a live stream, and a
	 * phone radio for ringtones), each failure ending with a long toast. On success the work goes
	 * to SetRingtoneService with the item, the playlist's folder and the type; its outcome is
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(int contextPosition, int type) {
		if (isExternalStorageMounted()) {
			if (this.playlist != null) {
				AudioItem selectedItem = this.playlist.isValidIndex(contextPosition)
						? this.playlist.getItem(contextPosition) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						String alertMsg = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)); 
						Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent setRingtone = new Intent(this, SetRingtoneService.class);
					setRingtone.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_ITEM", selectedItem);
					setRingtone.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					setRingtone.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_TYPE", type);
					startService(setRingtone);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		String alertMsg = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)); 
		Toast.makeText(this, alertMsg, Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up once and cached; onStop does not clear this cache, unlike the title
	 * view and seek bar.
	 */
	private void setTotalTime(String timeString) {
		TextView totalTimeView = this.totalTimeView;
		if (totalTimeView == null) {
			totalTimeView = this.totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
			totalTimeView.setText(timeString);		
	}

	/**
	 * Makes row i current, hands the playlist to the service and sends a play request carrying the
	 * index. Nothing happens without both a row item from the adapter and a service. The title
	 * view cache is dropped so the next setTrackTitle looks it up again. Without a live binding
	 * the same intent is also used to bind, and the UI refresh then comes from onServiceConnected
	 * instead.
	 */
	private void playTrack(int i) {
		//Set the current index
		if (playlist != null)
			playlist.setCurrentIndex(i);

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem selectItem = adapter != null ? adapter.getItem(i) : null;

		if (selectItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			
			audioService.setAutoStart(false);						

			Intent intent = new Intent(audioService.getPlayAction(), 
					null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", i);
			startService(intent);

			trackTitleView = null;

			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();					
		}
	}

	private void setCurrentTime(String timeString) {
		TextView currentTimeView = this.currentTimeView;
		if (currentTimeView == null) {
			currentTimeView = this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
			currentTimeView.setText(timeString);		
	}

	/**
	 * Always returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Resource name of a RingtoneManager type for messages; any type other than alarm, ringtone or
	 * notification throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int resId;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;

		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resId);
	}

	/**
	 * statusText is stored even when the view is missing; it is saved across recreation and
	 * compared against no_track by the playback code.
	 */
	private void setTrackTitle(String text) {
		this.statusText = text;
		TextView trackTitleView = this.trackTitleView;
		if (trackTitleView == null) {
			trackTitleView = this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays with the current modes. The expander's result
	 * is placed in Audio20813_PlaylistManager before the EXPAND intent starts; the manager then
	 * saves after expanding. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
	 * arrives.
	 */
	private void startPlaylistExpand() {
		Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.action.EXPAND", 
				null, getApplicationContext(), Audio20813_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio20813/playlist_4";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		Audio20813_PlaylistManager.setCurrentPlaylist(expander.build());

		intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio20813_track_files);
		intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio20813_track_titles);
		intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio20813_track_descriptions);
		intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio20813_track_types);						
		intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20813_playlist.json");
		intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * Binds the current playlist to the list, creating the adapter only once, and restores the
	 * saved scroll. Auto-play or a pending refresh then starts a track only if the service is
	 * stopped, or paused on a different playlist; a running or paused track of this playlist is
	 * not interrupted. Both requests are cleared only when a service is present, so without one
	 * they wait for the next call.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio20813));
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreListPosition();

		if (playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(this.autoPlayTrack);
				}
				this.autoPlayTrack = -1;
			}
			else {
				if (!this.refreshPending)
					return;

				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			this.refreshPending = false;
		}
	}

	/**
	 * Named preferences shared by the mode settings; the list position uses the activity's own
	 * getPreferences(0) file instead.
	 */
	private SharedPreferences getActivityPrefs() {
		return getSharedPreferences("com.mivorio.dev27966.app214596.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved value wins. readSavedRepeatMode falls back to OFF when nothing is stored, so the
	 * playlist, service and OFF fallbacks run only when it returns null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode() {
		Playlist.RepeatMode repeat = readSavedRepeatMode();
		if (repeat == null) {
			if (playlist != null)
				repeat = playlist.repeatMode;
			else if (audioService != null)
				repeat = audioService.getRepeatMode();
			else
				repeat = Playlist.RepeatMode.OFF;
		}
		return repeat;
	}

	private Playlist.ShuffleMode getEffectiveShuffleMode() {
		Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
		if (shuffleMode == null) {			
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
	 */
	private Playlist.RepeatMode readSavedRepeatMode() {    	
		SharedPreferences prefs = getActivityPrefs();
		return prefs != null
				? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
				: null;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
	 */
	private Playlist.ShuffleMode readSavedShuffleMode() {    	
		SharedPreferences prefs = getActivityPrefs();
		return prefs != null
				? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
				: null;
	}

	/**
	 * Reads only listIndex back; the player state and current track stored beside it are not read
	 * here.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {

			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when no row is fully visible (-1), plus the
	 * playlist's player state and current index. Nothing is written before the layout manager
	 * exists.
	 */
	private void saveListPosition() {		
		int index;

		if (layoutManager != null) {
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {				
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Despite its name this checks only identity: it is true when the service's playlist is the
	 * same playlist as ours, whether or not anything is playing.
	 */
	private boolean isCurrentPlaylistPlaying() {
		if (this.audioService == null)
			return false;

		if (this.playlist == null)
			return false;

		Playlist servicePlaylist = this.audioService.getPlaylist();
		return this.playlist.isSamePlaylist(servicePlaylist);
	}

	/**
	 * Before API 23 (M) the write-settings permission is granted at install, so this is always
	 * true there.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? Settings.System.canWrite(this) : true;
	}

	/**
	 * A missing TelephonyManager counts as having a radio, so ringtone actions stay available in
	 * that case.
	 */
	private boolean hasPhoneRadio() {
		TelephonyManager tm =
				(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startTitleBlink() {
		if (titleBlinker != null)
			titleBlinker.start();
	}

	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount counts as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before onCreateOptionsMenu has found the refresh item the request is only recorded in
	 * progressPending, to be replayed once the menu exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(new android.widget.ProgressBar(this));			
			progressPending = false;
		}
		else
			progressPending = true;
	}

	private void stopRefreshSpinner() {		
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		progressPending = false;
	}

	/**
	 * Refreshes all playback controls from the service. When it holds our playlist and is
	 * prepared, the seek bar range is the duration and the position and total time are shown (a -1
	 * from the service shows "0:00"), and the progress updater starts if playing. Otherwise the
	 * bar is disabled and zeroed, times read "0:00", the title shows no_track, blinking stops and
	 * the rows redraw.
	 */
	private void updatePlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isCurrentPlaylistPlaying()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The service's text replaces the title only when no title has been shown yet
					// or it is the no_track placeholder, so an error message set by a broadcast is
					// not overwritten.
					if (trackTitleView == null || statusText == null 
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					String timeString;
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						timeString = TimeFormatter.format(pos);
					}
					else {
						seekBar.setProgress(0);
						timeString = "0:00";
					}
					setCurrentTime(timeString);

					int duration = audioService.getDuration();
					if (duration == -1)
						timeString = "0:00";
					else
						timeString = TimeFormatter.format(duration);

					setTotalTime(timeString);

					if (audioService.isPlaying()) {
						this.seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only drags by the user act; the service seeks only when it holds our
						// playlist, but the time label follows the thumb either way.
						if (fromUser && audioService != null) {
							if (isCurrentPlaylistPlaying())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));							
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				//Audio is not playing
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				String timeString = "0:00";

				setCurrentTime(timeString);
				setTotalTime(timeString);

				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Like the expand path, the playlist is handed to Audio20813_PlaylistManager before the SAVE
	 * intent starts.
	 */
	private void savePlaylist() {	
		Intent save = new Intent("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.action.SAVE", 
				null, this, Audio20813_PlaylistManager.class);
		save.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20813_playlist.json");
		
		Audio20813_PlaylistManager.setCurrentPlaylist(this.playlist);
		
		startService(save);
	}

	/**
	 * Both indicators show the effective modes, so stored preferences win over the playlist's own
	 * fields.
	 */
	private void updateModeIndicators() {
		updateShuffleIndicator(getEffectiveShuffleMode());
		updateRepeatIndicator(getEffectiveRepeatMode());
	}

	/**
	 * Does nothing until the current-time view has been looked up; otherwise it stops the timer
	 * and leaves the label visible whatever phase it was in.
	 */
	private void stopTitleBlink() {
		if (titleBlinker != null && currentTimeView != null) {
			titleBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Negative indices are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public void onItemClick(int trackIndex) {
		if (trackIndex < 0)
			return;

		playTrack(trackIndex);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each item's id is the row position and its group id names the action, which is how
	 * onContextItemSelected recovers both. Track info is offered only for a non-null item, and
	 * ringtone only on devices with a phone radio.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(trackInfoId, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneEnabled && hasPhoneRadio()) {
				menu.add(ringtoneId, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(notificationId, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(alarmId, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(shareId, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio20813_activity_title);
	}

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
	
	@Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Request code 50 comes from the write-settings screen. If writing is now allowed and a
	 * request is pending, the flow continues with the storage step; otherwise the pending request
	 * is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
					setAudioWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
				}
			} else {
				this.pendingRingtoneType = -1;
				this.pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	/**
	 * Play hands the playlist to the service and plays its current row (0 without a playlist).
	 * Prev and next go to the service only while it holds our playlist; otherwise they just move
	 * the local selection and redraw. The shuffle indicator toggles between two modes, and the
	 * repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);

					audioService.resumePosition = 0;
					
					Intent intent = new Intent(audioService.getPlayAction(), 
							null, this, audioService.getClass());

					int index = 0;

					if (playlist != null)
						index = playlist.getCurrentIndex();
					intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", index);
					intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {	
					if (this.playlist != null) {
						this.playlist.previous();
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isCurrentPlaylistPlaying()) {
					Intent intent = new Intent(audioService.getNextAction(),
							null, this, audioService.getClass());
					startService(intent);
				} else {
					if (this.playlist != null) {
						this.playlist.next(Playlist.AdvanceReason.MANUAL);
						
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) { 
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
				}
			}
		}		
	}	
	
	/**
	 * The item id is the row position and the group picks the action; an id of -1 and any unknown
	 * group go to the superclass. Every handled group returns true, even when a check stopped it
	 * from doing anything.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId != -1) {
			int group = item.getGroupId();

			// Only the item is recorded here; showing dialog 3 triggers onPrepareDialog, which
			// starts the lookup.
			if (group == trackInfoId) {
				if (this.playlist != null) {
					AudioItem selectedItem = this.playlist.getItem(itemId);
					if (selectedItem != null) {
						this.trackInfoItem = selectedItem;
						showDialog(3);
					}
				}
				return true;
			}

			switch(group) {
			// Sound actions pass two gates: write-settings first (requestWriteSettingsPermission,
			// then onActivityResult), then storage (setAudioWithPermission).
			case ringtoneId:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(1, itemId);
					} else {							
						requestWriteSettingsPermission(1, itemId);
					}
				}
				break;

			case notificationId:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
				}
				break;

			case alarmId:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						setAudioWithPermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
				}
				break;

			case shareId:
				if (shareEnabled) {
					Intent share = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(itemId);
						if (selectedItem != null) {
							String nowPlaying = buildNowPlayingText(selectedItem);

							if (nowPlaying.length() == 0) {
								nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();				
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();				
					}
					if (share != null)
						startActivity(share);
				}
				break;

			// Builds a play request for the row and a playlist-load request, both as
			// PendingIntents, and gives the play one to the cache service to fire after the
			// download. The bound service is called directly; otherwise a DOWNLOAD intent carries
			// it.
			case 11: // download to the cache, then play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// PendingIntents are matched by request code and intent, ignoring extras;
						// each gets its own code from RequestCodes.next(), so a later request for
						// another track does not reuse this one with the old track index.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = this.playlist;
						String title = selectedItem.title;
						Intent play = new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY", 
								null, this, AudioService.class);
						play.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", itemId);
						play.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
							play.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_ID", currentPlaylist.id);

						play.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_MANAGER_PREFIX", 
								Audio20813_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty())
							play.putExtra("com.mivorio.dev27966.app214596.extra.TITLE", title);

						Intent load = Audio20813_PlaylistManager.createLoadIntent(this, "Audio20813_playlist.json");
						play.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), load, 0));

						PendingIntent startIntent = PendingIntent.getService(this, requestCode, play, 0);

						if (startIntent != null) {
							if (this.cacheService != null) {
								cacheService.startDownload(selectedItem.uri, false, true, startIntent);
							}
							else {
								Intent cache = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
								cache.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", selectedItem.uri);
								cache.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", true);
								cache.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT", startIntent);
								startService(cache);
							}

							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();				
						}
					}
				}
				break;

			case 12: // download to the cache
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						if (this.cacheService == null) {
							Intent cache = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", 
									null, getApplicationContext(), AudioCacheService.class);
							cache.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", selectedItem.uri);
							cache.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
							startService(cache);
						}
						else {
							cacheService.download(selectedItem.uri);
						}
					}
				}
				break;

			case 13: // cancel a download
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;

			case 14:
			case 15:
				playTrack(itemId);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;

			// Pause and stop act only on the row the service is currently playing from this
			// playlist; other rows are ignored.
			case 16: // pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;

			// For the service's current row the player seeks to 0 and any cached progress is
			// zeroed; for any other row only the cache progress can be reset. The rows redraw only
			// when one of these happened.
			case 18: // reset the playback position
				if (audioService != null && playlist != null) {
					boolean playChanged = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.resumePosition = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null)
							cacheService.setProgress(playlist.getItemUri(itemId), 0);
						playChanged = true;
					}
					else if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(itemId), 0);
						playChanged = true;
					}

					if (playChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;

			// The bound cache service deletes directly; without it a DELETE intent starts the
			// service with the row's URI.
			case 19: // delete the cached file
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(itemId);
					if (selectedItem != null) {
						if (cacheService == null) {								
							Intent cache = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DELETE", 
									null, getApplicationContext(), AudioCacheService.class);
							cache.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", selectedItem.uri);
							startService(cache);
						}
						else {
							cacheService.deleteCachedFile(selectedItem.uri);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
		
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Builds the screen in order: inflate the music controls, wire click listeners, set up the
	 * list, restore saved dialog and menu state, read auto-play from a fresh launch, then obtain a
	 * playlist. If the manager is idle, expandable playlists are loaded (the receiver finishes the
	 * setup) and fixed ones are built from resources at once. If it is busy, the screen waits for
	 * its broadcast and shows the spinner while it expands.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio20813_activity_title);

		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// An inflated id of -1 (View.NO_ID) leaves the inflated layout's root with its own id.
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null)
				viewStub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prev = (ImageButton) findViewById(R.id.prev);
		if (prev != null)
			prev.setOnClickListener(this);
		ImageButton next = (ImageButton) findViewById(R.id.next);
		if (next != null) 
			next.setOnClickListener(this);
		ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
			shuffleView.setOnClickListener(this);
		ImageButton repeatView = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
			repeatView.setOnClickListener(this);

		// The layout is assumed to have the list; later code uses recyclerView without null
		// checks.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (this.appId == -1)
			appId = AppLabels.getAppId(this);

		boolean gettingTrackInfo;

		if (savedInstanceState != null) {
			// A saved lookup item also counts as getting track info, so a dialog open or pending
			// at recreation makes the playlist load below pass a max age of 0 instead of a day.
			gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = gettingTrackInfo;

			lastFailedUrl = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);
			
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		// A recreated screen has used its auto-play request already.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		
		this.refreshPending = false;
		
		if (!Audio20813_PlaylistManager.isLoadingOrExpanding(this)) {
			
			playlistExpandable = Playlist.isExpandable(
					this, R.array.Audio20813_track_types, R.array.Audio20813_track_files);
			
			if (playlistExpandable) {
				refreshNeeded = true;
				// 86400000 ms is a one-day max age; 0 is passed while track info is shown or being
				// fetched.
				loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
			}
			else {
				Playlist.PlaylistExpander playlistExpander =
						new Playlist.PlaylistExpander(this);

				playlistExpander.path = "Audio20813/playlist_4";
				playlistExpander = playlistExpander.fromResources(this, 
						R.array.Audio20813_track_files, R.array.Audio20813_track_titles, 
						R.array.Audio20813_track_descriptions, R.array.Audio20813_track_types);
				playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				playlistExpander.shuffleMode = getEffectiveShuffleMode();
				playlistExpander.repeatMode = getEffectiveRepeatMode();
				playlistExpander.ownerClassName = this.getClass().getName();			
				this.playlist = playlistExpander.build();
				refreshPlaylistView();
			}
		}
		else {
			if (savedInstanceState == null) {
				// On a fresh start both flags come from the resources; after recreation they were
				// restored from the bundle.
				refreshNeeded = playlistExpandable = Playlist.isExpandable(
						this, R.array.Audio20813_track_types, R.array.Audio20813_track_files);
			}
			if (Audio20813_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}		
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdConsent.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
		Display display =
		    ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Starts with theme colors; onToolbarSwatchReady repaints once a swatch color is known.
		applyToolbarColor(Color.WHITE);
	}

	/**
	 * Dialog 2 shows track info, with onPrepareDialog filling it; OK and cancel both clear
	 * showingTrackInfo. Dialog 3 is the indeterminate progress shown during a lookup, and
	 * cancelling it cancels the running task and discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result;
		switch (id) {
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			result = new android.app.AlertDialog.Builder(this)
				.setTitle(R.string.audio_context_menu_track_info)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;								
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();						
			break;

		case 3:
			ProgressDialog dialog = new ProgressDialog(this);
			result = dialog;
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						Audio20813.this.trackInfoItem = null;
						removeDialog(3);
					}									
				}
			});
			break;

		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}

	/**
	 * The share item is forced into the action bar when enabled and removed otherwise. The refresh
	 * item is kept only for expandable playlists, and a spinner requested earlier starts once the
	 * item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (this.shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);				
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending)
				startRefreshSpinner();
		}
		else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdConsent.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running lookup so it cannot post a dialog to a destroyed screen, and drops the
	 * service reference; unbinding happens in onStop.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Repeat menu items act only with a playlist. Share uses the service's now-playing text when
	 * it is prepared, then the selected playlist row, then the app label. The shuffle items apply
	 * their mode but return false, so the superclass also sees them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;	

		case R.id.refresh:
			saveListPosition();
			startPlaylistExpand();		
			
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);	
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;

		case R.id.share: {
			String nowPlaying = "";

			if (audioService != null && audioService.isPrepared()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
					nowPlaying = getString(R.string.listening_to, title);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isRemote()) {
					// A remote current item gets its URI appended, separated by a space only when
					// there is already text.
					if (nowPlaying.length() > 0)
						nowPlaying += " ";
					nowPlaying += currentItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
			}

			//If there is no track playing see if there is a track or stream selected 
			if (nowPlaying.length() == 0) {
				nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
			}

			Intent i = new Intent(Intent.ACTION_SEND);
			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_TEXT, nowPlaying);
			startActivity(i);			
			handled = true;
			break;
		}

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;	

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;	

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			handled = false;
			break;							
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saving here means the list position survives both leaving the screen and recreation.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * For dialog 2 each section (artist, album, year, stream, description) is shown with its value
	 * or hidden when empty, and the saved scroll is applied after layout. For dialog 3 the lookup
	 * starts: live streams query their status unless the URL failed before, assets are read from
	 * the APK, and other items are fetched remotely. No item means a "no track" dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog d) {
		super.onPrepareDialog(id, d);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {				
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = trackInfoTitle;
					if (title == null || title.length() == 0)
						title = getString(R.string.track_has_no_title);
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumTextView != null)
						albumTextView.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearTextView != null)
						yearTextView.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastTextView != null)
						shoutcastTextView.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// Scrolling is posted because the view has no height before layout, and it
						// happens only when a description is present.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {									
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);										
								}
							});
						}							
					}
				}
				else {  
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionTextView != null)
						descriptionTextView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == 3) {
			final AudioItem currentItem = trackInfoItem;
			if (currentItem != null) {
				if (currentItem.type.isLiveStream()) {
					// A stream whose URL matches lastFailedUrl skips the query and shows the
					// dialog with empty stream info.
					if (isNewSource(currentItem.uri)) {
						this.trackInfoItem = currentItem;

						// A stream whose status page is unusable is remembered, so it isn't
						// queried again.
						MetadataCallbacks task = new MetadataCallbacks(new Audio20813ResultListener(this, currentItem));
						this.infoTask = task;
						task.execute(currentItem.uri);
						return;
					}
					showTrackInfo(currentItem, ShoutcastInfo.empty());
					return;
				}

				this.trackInfoItem = currentItem;
				
				// The file's tags show with the item's title and description.
				TrackInfoCallback callback = new Audio20813TrackInfoCallback(this, currentItem);
				
				// Assets resolve against the playlist folder: folder "music" and uri "a.mp3" open
				// "music/a.mp3"; an empty or null folder opens "a.mp3".
				if (currentItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(callback);
					this.infoTask = assetTask;
					try {
						String url = currentItem.uri;
						String folder = this.playlist.folder;
						String filePath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						
						assetTask.execute(getAssets().openFd(filePath));	
						return;
					} catch (IOException e1) {
						e1.printStackTrace();
						this.infoTask = null;
						this.trackInfoItem = null;
						
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									Audio20813.this.removeDialog(3);

									trackInfoTitle = getString(R.string.no_metadata_found);
									trackInfoArtist = currentItem.artist;
									trackInfoAlbum = currentItem.album;
									trackInfoYear = currentItem.year;
									trackInfoShoutcast = "";
									trackInfoDescription = currentItem.description; 
									trackInfoScrollY = 0;
									
									showingTrackInfo = true;
									Audio20813.this.showDialog(2);

									isNewSource(currentItem.uri);										
								}									
							});
						}
						return;
					}
				}

				RemoteMetadataTask task = new RemoteMetadataTask(callback);
				this.infoTask = task;
				task.execute(currentItem.uri);
				return;
			}

			// Without an item the dialog still opens, with no_track in the stream section and
			// every other field blank.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Audio20813.this.removeDialog(3);

						trackInfoTitle = "";
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = getString(R.string.no_track);
						trackInfoDescription = ""; 
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(2);

						isNewSource("");
					}
				});
			}
		}
	}

	/**
	 * Checks the submenu entries that match the effective shuffle and repeat modes; any repeat
	 * mode other than ONE_TRACK and ALL_TRACKS checks "off".
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem menuItem = subMenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int resId;

				switch (repeatMode) {
				case ONE_TRACK:
					resId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					resId = R.id.repeat_mode_all;
					break;

				default:
					resId = R.id.repeat_mode_off;
					break;
				}

				MenuItem menuItem = subMenu.findItem(resId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Request codes 1–3 are the ringIds that setAudioWithPermission used. Pending state is cleared
	 * after any result, even one passed to the superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case ringtoneId:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case notificationId:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case alarmId:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		this.pendingRingtoneType = -1;
		this.pendingTrackIndex = -1;
	}

	/**
	 * Coming back to an expandable playlist: an EXPANDED status starts a new expansion, and a
	 * SAVED one reloads with a one-day max age.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (this.playlistExpandable) {	
			AdConsent.refresh();
			
			PlaylistStatus playlistStatus = Audio20813_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				startPlaylistExpand();				
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {		
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys mirror those read in onCreate. The scroll offset is read live from the open dialog so
	 * the reopened one lands in the same place.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		outState.putString("LastBad7Html", lastFailedUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	/**
	 * Binds the cache service, binds the audio service with a START request unless a bind exists
	 * or is under way, and registers three local receivers once each. The UI refresh at the end
	 * runs before the connection exists, so it shows the idle state until onServiceConnected
	 * refreshes again.
	 */
	@Override
	public void onStart() {
		super.onStart();
		bindCache(cacheConnection, new AudioCacheServiceReceiver());

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;

			Intent intent = new Intent("com.mivorio.dev27966.app214596.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.receiver == null) {
			IntentFilter intf = new IntentFilter(
					"com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED");
			intf.addAction("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intf.addAction("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED");
			intf.addAction("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED");
			intf.addAction("com.mivorio.dev27966.app214596.broadcast.ERROR");
			intf.addCategory(Intent.CATEGORY_DEFAULT);

			this.receiver = new AudioServiceReceiver();
			if (this.receiver != null)
				localBroadcast.registerReceiver(receiver, intf);
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcast.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}
		
		if (this.playlistReceiver == null) {						
			IntentFilter playlistFilter = new IntentFilter(
					"com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null)
				localBroadcast.registerReceiver(playlistReceiver, playlistFilter);
		}
		
		updatePlaybackUi();
	}

	/**
	 * Undoes onStart in reverse. An expandable playlist is saved unless the manager is already
	 * saving or expanding, the cache sync is cancelled, the audio binding is dropped and all three
	 * receivers are unregistered. The cached title view and seek bar are cleared so later lookups
	 * find fresh views.
	 */
	@Override
	public void onStop() {
		super.onStop();
		unbindCache();
		if (this.playlistExpandable && !Audio20813_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);					
			this.cacheSyncTask = null;
		}

		// Unbinding when bound or binding keeps unbindService from throwing on a connection that
		// was never registered, and releases a bind still pending.
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);        
			serviceBound = false;
			serviceBinding = false;
		}

		if (this.receiver != null) {
			this.localBroadcast.unregisterReceiver(this.receiver);			
			this.receiver = null;
		}

		if (this.ringtoneReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}
		
		if (this.playlistReceiver != null) {
			this.localBroadcast.unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		this.trackTitleView = null;
		this.seekBar = null;
		
		stopRefreshSpinner();
	}
	
	/**
	 * A white base keeps the controls' background; the plain color always repaints the icons and
	 * texts.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColorBase, int plainColor) {
		if (toolbarColorBase != Color.WHITE) {
			toolbarColor = toolbarColorBase;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null)
				controls.setBackgroundColor(toolbarColor);
		}				
		applyToolbarColor(plainColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Registered for both ringtone outcomes; neither branch acts on them.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET".equals(action)) {

			}
			else if ("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Completes playlist operations. LOADED and EXPANDED both install the manager's playlist with
	 * the effective modes, sync it with the service and redraw; LOADED also saves it back and
	 * refreshes the controls, while EXPANDED stops the spinner. NOT_LOADED starts an expansion
	 * instead. An ERROR whose status is ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean startAudioService;
			Playlist.RepeatMode repeat;
			Playlist.ShuffleMode shuffle;

			String action = intent.getAction();
			if ("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist is replaced: the service takes the new list only if
				// it has no playlist or was playing the old copy of ours.
				startAudioService = (Audio20813.this.audioService != null
						? 		audioService.getPlaylist() == null ||
								audioService.getPlaylist().isSamePlaylist(Audio20813.this.playlist)
								: false);

				repeat = getEffectiveRepeatMode();
				shuffle = getEffectiveShuffleMode();

				Playlist newPlaylist = Audio20813_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					Audio20813.this.playlist = newPlaylist;
					Audio20813.this.playlist.repeatMode = repeat;
					Audio20813.this.playlist.shuffleMode = shuffle;
					syncServicePlaylist(Audio20813.this.playlist);

					refreshPlaylistView();

					updateModeIndicators();

					//Resave the playlist since we have applied the current state
					savePlaylist();

					if (startAudioService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					updatePlaybackUi();

					if (audioService != null && isCurrentPlaylistPlaying()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTitleBlink();
					}
				}
			}
			else if ("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				startPlaylistExpand();
			}
			else if ("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				startAudioService = (Audio20813.this.audioService != null
						? 		Audio20813.this.audioService.getPlaylist() == null ||
								Audio20813.this.audioService.getPlaylist().isSamePlaylist(Audio20813.this.playlist)
								: false);

				repeat = getEffectiveRepeatMode();
				shuffle = getEffectiveShuffleMode();

				Playlist newPlaylist = Audio20813_PlaylistManager.getCurrentPlaylist();				
				if (newPlaylist != null) {
					Audio20813.this.playlist = newPlaylist;
					Audio20813.this.playlist.repeatMode = repeat;
					Audio20813.this.playlist.shuffleMode = shuffle;
					syncServicePlaylist(Audio20813.this.playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (startAudioService) {
						Audio20813.this.audioService.setPlaylist(Audio20813.this.playlist);
						Audio20813.this.audioService.resumePosition = 0;
					}
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev27966.app214596.Audio20813.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = 
						intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// valueOf throws IllegalArgumentException if the status is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A download or delete changes what the rows show.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			syncCacheState();
		}
	}

	/** Brings the rows' cache state in line with the files and the player, off the main thread. */
	private void syncCacheState() {
		// The previous task is cancelled so only the latest reconciliation redraws; owner is set
		// before execute because the task reads the screen's fields through it.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Ignores every broadcast while the service holds another playlist. STATE_CHANGED updates the
	 * title, buttons, seek bar and blinking and then redraws the rows; POSITION_CHANGED moves the
	 * seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isCurrentPlaylistPlaying())
				return;
			
			if ("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED".equals(action)) {
				String playState = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.STATE");
				intent.getIntExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);

				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playState);
				switch (state) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());						
					}
					updatePlayPauseButtons(true);
					stopTitleBlink();

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTime("0:00");
					break;

				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopTitleBlink();

					// On stop a real track title is blanked, while the no_track placeholder is
					// left as it is.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					break;

				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);					
					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);					
					startTitleBlink();
					break;

				default:
					break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.mivorio.dev27966.app214596.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					setCurrentTime(TimeFormatter.format(pos));
				}
			}
			else if ("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a non-empty text arriving while the player is
				// stopped and a real title is shown blanks the title instead.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}

				setTrackTitle(text);
			}
			else if ("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED".equals(action)) {				
			}
			else if ("com.mivorio.dev27966.app214596.broadcast.ERROR".equals(action)) {
				String errorMsg = 
					intent.getStringExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Reconciles each playlist row's cache record with the files on disk and the player, on a
	 * background thread, reading the screen's fields through owner. doInBackground returns whether
	 * anything changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio20813 owner;

		@Override
		protected Object doInBackground(Object[] args) {
			boolean itemsChanged = false;
			if (owner.playlist != null && owner.cacheService != null) {			
				boolean keepCached = CachePreferences.isCachingEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

				if (owner.audioService != null) {
					boolean isSamePlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					AudioItem currentItem = isSamePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							// currentItem is AudioItem.empty() when the service plays another
							// playlist, so no row counts as current.
							boolean isCurrentItem = item.matches(currentItem);
							if (owner.cacheService.containsItem(url)) {

								CacheItem cacheItem = owner.cacheService.getItem(url);

								// A cached record is reverted unless caching is on and its file
								// exists; a DOWNLOADED record becomes cached under the same test
								// and returns to NONE otherwise. For example, with caching off, a
								// DOWNLOADED row becomes NONE even if its file is present.
								if (cacheItem.cached) {
									if (!(keepCached && owner.cachedFileExists(cacheItem.fileName))) {
										owner.cacheService.setItem(url, false);
										itemsChanged = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setItem(url, true);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									itemsChanged = true;
								}

								// The state comes from the record fetched before the updates
								// above, not from what they just wrote.
								CacheItem.CacheState state = cacheItem.state;

								// With auto download on, a QUEUED downloadable non-stream row
								// starts downloading. A row marked PLAYING or STREAMING that is no
								// longer the player's current item becomes STOPPED.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {										
										owner.cacheService.download(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!isSamePlaylist || !isCurrentItem)) {
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									itemsChanged = true;
								}
							}

							// The current row takes the player's live state: STREAMING or PLAYING
							// while playing, PAUSED while paused; a stopped player leaves it as
							// set above.
							if (isSamePlaylist && isCurrentItem) {
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}
									itemsChanged = true;
								}
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									itemsChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player only the file checks run, with the same rules as above;
					// unchanged rows are skipped with continue.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							if (owner.cacheService.containsItem(url)) {

								CacheItem cacheItem = owner.cacheService.getItem(url);

								if (cacheItem.cached) {
									if (keepCached && owner.cachedFileExists(cacheItem.fileName))
										continue;

									owner.cacheService.setItem(url, false);
								}
								else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;

									if (keepCached && owner.cachedFileExists(cacheItem.fileName)) {
										owner.cacheService.setItem(url, true);
									}
									else {
										owner.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}

								itemsChanged = true;
							}
						}
					}
				}
			}
			else if (owner.playlist != null) {
				AudioCacheService service = owner.cacheService;
			}
			return itemsChanged;
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Redraws only for a run that was not cancelled, reported changes, and still has a list to
		 * redraw.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean itemsChanged = (Boolean) result;
			if (!isCancelled() && itemsChanged && owner.recyclerView != null) {
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
