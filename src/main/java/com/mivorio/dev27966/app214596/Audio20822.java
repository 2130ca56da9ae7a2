/*
 * Runs one screen of an audio app: a list of tracks with play, pause, stop, previous, next,
 * shuffle and repeat controls, a long-press menu per row, and an options menu. Playback is
 * delegated to a bound AudioService, downloads to a bound AudioCacheService, and playlist loading,
 * expanding and saving to the Audio20822_PlaylistManager service. All three report back through
 * local broadcasts that the inner receivers turn into UI updates. The fields currentPlaylist,
 * audioService and cacheService are shared by nearly every method; onStart binds and registers and
 * onStop unbinds and unregisters. Setting a row as a system sound first checks the write-settings
 * permission and then the storage permission before setSound runs, and pendingType and
 * pendingIndex carry the request across dialogs and callbacks.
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

/**
 * The activity is its own click listener for the control buttons, and it is the adapter's
 * row-click and row context-menu listener, so all row and button input arrives in the methods
 * below.
 */
public class Audio20822 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Shared by every instance; isParentReachable asks it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * These three values serve as the request codes for the storage permission and as the stored
	 * pendingType, so onRequestPermissionsResult can tell which sound type was asked for. They
	 * equal the context-menu group ids used for the same actions.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; its result returns through
	 * onActivityResult.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	/**
	 * -1 means not looked up yet; onCreate fills it from AppLabels.getAppId, and the share actions
	 * use it for their fallback text.
	 */
	int appLabelIndex = -1;

	/**
	 * Decided in onCreate by Playlist.isExpandable over the track resource arrays. When true, the
	 * playlist comes from the manager service rather than being built directly, and onRestart and
	 * onStop talk to the manager. It is kept across recreation.
	 */
	private boolean playlistExpandable;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Set when startRefreshing runs before the options menu exists, so onCreateOptionsMenu can
	 * start the spinner once the refresh item is there.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; onCreateOptionsMenu removes the item when
	 * this is false.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshItem;
	private int toolbarColor;
	/**
	 * When true, the first track is played once both the playlist and the service are available;
	 * both playback hand-off points clear it after use.
	 */
	private boolean startPlaybackPending;
	private boolean retainingInstance;
	/**
	 * The sound-setting request that is waiting for a permission answer; -1 in either field means
	 * none. Every path that ends the request resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;

	private CacheHelper cacheHelper;

	/**
	 * Row index taken from the launching intent's "AutoPlayTrack" extra on a fresh start only; it
	 * is played once and reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing, so it can be
	 * compared against the no-track string and saved in instance state.
	 */
	private String statusText;

	/**
	 * Tint for the active controls and texts, replaced by applyToolbarColors; inactiveColor starts
	 * equal and is later derived from the toolbar theme.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;

	private Playlist currentPlaylist;
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	/**
	 * Set by onServiceConnected and cleared by onServiceDisconnected or onStop. Together with
	 * serviceBinding it stops onStart from binding twice and tells onStop whether unbindService is
	 * needed.
	 */
	private boolean serviceBound = false;
	/**
	 * True from the moment bindService is called until onStop unbinds, covering the gap before the
	 * connection callback arrives.
	 */
	private boolean serviceBinding = false;

	/**
	 * Set when the cache service connects; cacheService stays null while unbound, and the menu
	 * actions then fall back to starting the cache service with an intent.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;

	/**
	 * Each receiver is created and registered in onStart only when its field is null, and
	 * unregistered and nulled in onStop, so each one is registered once per start.
	 */
	private LocalBroadcastManager localBroadcast;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Feature switches for the row context menu and the share action; all start true and gate the
	 * matching menu entries and handlers.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareContextEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Ids for showDialog and removeDialog: one dialog shows the gathered track info, the other is
	 * the spinner shown while it is fetched.
	 */
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Inflated in onCreateDialog and read by onPrepareDialog to fill the sections and by
	 * onSaveInstanceState to read the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Vertical scroll offset of the track-info text; saved while the dialog shows and reapplied
	 * after the dialog is laid out, reset to 0 for each new lookup.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings hold what the info dialog displays; they are saved and restored so the
	 * dialog can be refilled after the activity is recreated. An empty or null value hides that
	 * section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose info is being fetched. It is saved as a parcelable, and a non-null value after
	 * recreation counts as a lookup in progress in onCreate.
	 */
	AudioItem pendingTrack;
	/**
	 * The running lookup, cancelled when the spinner dialog is cancelled and in onDestroy.
	 */
	InfoTask infoTask;
	/**
	 * A stream address compared in isNewHtml; volatile, so a value written on another thread is
	 * seen by the UI thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is meant to be visible; its OK button and cancel clear it. It
	 * decides whether onPrepareDialog fills the views and whether the scroll offset is saved.
	 */
	boolean showingTrackInfo;

	private Toast toast = null;

	/**
	 * At most one cache sync runs; syncCacheState cancels the previous one before starting
	 * another, and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	private static boolean ready = true;

	/**
	 * Phase of the time-text blink; each timer tick shows or hides the view by this flag and then
	 * flips it.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * lookup callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation recorded at creation.
	 */
	private int displayRotation = -1;

	/**
	 * Builds the share text for a track: the title, then album, artist and year in parentheses,
	 * then the address for remote tracks. For example title "Song", no album, artist "Band", year
	 * "1999" and a remote address gives "Song (Band, 1999) <address>". Without a title the address
	 * alone is used, and with neither an empty string goes into the listening_to format.
	 */
	private String buildNowPlayingText(AudioItem track)
	{
		String trackTitle = "";
		if (track != null)
		{
			String title = track.title;
			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				// Despite its local name, this holds the track's year field.
				String genre = track.year;

				boolean haveAlbum = album != null && album.length() > 0;
				boolean haveArtist = artist != null && artist.length() > 0;
				boolean haveGenre = genre != null && genre.length() > 0;

				// The parenthesis is added only when at least one of the three parts is non-empty,
				// so a bare title stays bare.
				if (haveAlbum || haveArtist || haveGenre)
				{
					String paren = "";
					// Parts are joined with ", " only between parts that are present, so no
					// leading or trailing comma appears: album only gives "(Album)", artist and
					// year give "(Band, 1999)".
					if (haveAlbum)
					{
						paren += album;
						if (haveArtist)
						{
							paren += ", " + artist;
						}
						if (haveGenre)
						{
							paren += ", " + genre;
						}
					}
					else
					{
						if (haveArtist)
						{
							paren += artist;
							if (haveGenre)
							{
								paren += ", " + genre;
							}
						}
						else if (haveGenre)
						{
							paren += genre;
						}
					}
					title += " (" + paren + ")";
				}

				// Remote tracks also carry their address, separated by a single space from the
				// title.
				if (track.isRemote())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += track.uri;
				}

				trackTitle = title;
			}
			else
			{
				// A track without a title falls back to its address; if that is empty too,
				// trackTitle stays empty.
				title = track.uri;
				if (title != null && title.length() > 0)
				{
					trackTitle = track.uri;
				}
			}
		}
		// The result is always passed through the listening_to format string.
		String text = getString(R.string.listening_to, trackTitle);
		return text;
	}

	/** Checks for permission to write to external storage before setting the sound. */
	private void checkStoragePermissionAndSet(int type, int index)
	{
		// The request is stored first so the rationale dialog, the permission callback and
		// onActivityResult can all find it later.
		pendingType = type;
		pendingIndex = index;
		// Without the storage permission the sound is not set now; the request goes through the
		// system permission prompt, optionally preceded by a rationale dialog.
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Permission has not been granted and must be requested.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// dialog explaining why permission is needed
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							// OK asks the system for the permission, using the stored type as
							// request code so the answer reaches the matching case in
							// onRequestPermissionsResult.
							case DialogInterface.BUTTON_POSITIVE:
							{
								// user clicked OK button
								ActivityCompat.requestPermissions(Audio20822.this,
										new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
										pendingType);
								break;
							}
							// Cancel or any other button drops the pending request.
							case DialogInterface.BUTTON_NEGATIVE:
							{
								// user clicked Cancel button
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
							default:
							{
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				};
				// Dismissing the dialog without a button drops the request in the same way.
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingType = -1;
						pendingIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else
			{
				// No rationale is needed, so the prompt is shown directly; the type is the request
				// code.
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else
		{
			// proceed with feature requiring permission
			switch (type)
			{
				// With the permission already granted, each request type maps to its
				// RingtoneManager sound type and the sound is set at once.
				case RINGTONE_PERMISSION_REQUEST:
				{
					setSound(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case NOTIFICATION_PERMISSION_REQUEST:
				{
					setSound(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case ALARM_PERMISSION_REQUEST:
				{
					setSound(index, RingtoneManager.TYPE_ALARM);
					break;
				}
			}

			// The request is complete, so the pending fields return to -1.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/** Starts the playlist manager service to load the saved playlist. */
	private void startPlaylistLoad(long maxAge)
	{
		Intent startIntent = new Intent("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.action.LOAD", null, this, Audio20822_PlaylistManager.class);
		startIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20822_playlist.json");
		startIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(startIntent);
	}

	/**
	 * Connection to the playback service. On connect it records the service, refreshes the
	 * controls, and hands over or adopts the playlist.
	 */
	private ServiceConnection playlistConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder is a LocalBinder whose serviceRef holds the service object itself.
			LocalBinder audioBinder = (LocalBinder)service;
			audioService = (AudioService)audioBinder.serviceRef.get();
			serviceBound = true;
			// Called before the null check because updatePlaybackUi itself handles a missing
			// service by showing the idle state.
			updatePlaybackUi();

			if (audioService != null)
			{
				// A paused track of this playlist makes the time text blink, as it would after a
				// Paused broadcast.
				if (isCurrentPlaying())
				{
					AudioService.PlaybackState state = audioService.getState();
					if (state == AudioService.PlaybackState.Paused)
					{
						startBlink();
					}
				}
			}

			if (currentPlaylist != null && audioService != null)
			{
				Playlist p = audioService.getPlaylist();
				// A service without a playlist gets this screen's playlist with resume position 0
				// and no auto start.
				if (p == null || p.size() == 0)
				{
					audioService.setPlaylist(currentPlaylist);
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
				}
				else
				{
					// If the service already plays the same playlist, its object replaces the
					// local one so the rows show the service's current track. The flag is then
					// false, so auto start is switched off.
					boolean forceValidate = currentPlaylist.isSamePlaylist(p);
					if (forceValidate)
					{
						currentPlaylist = p;
						forceValidate = false;

						audioService.resumePosition = 0;
						audioService.setAutoStart(forceValidate);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(p);
						}
					}
				}

				// A track requested by the launching intent takes priority over the pending start
				// of the first track; both requests are consumed here so they do not play again on
				// a later reconnect.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				}
				else if (startPlaybackPending)
				{
					playTrack(0);
					startPlaybackPending = false;
				}
			}

			// The shuffle and repeat icons are redrawn because the modes may now come from the
			// service.
			setPlayModeUi();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service: on connect it selects the cache file, merges the old
	 * per-screen file into it, and resynchronises the row states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			LocalBinder cacheBinder = (LocalBinder)service;
			cacheService = (AudioCacheService)cacheBinder.serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.mergeAndDelete("Audio20822_cache.dat");
			syncCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// A lost connection drops the flag and the helper; cacheService itself keeps its last
			// value.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick alternates the current-time text between visible and invisible. blinkVisible
	 * starts false, so the first tick hides it; resetBlink stops the timer and shows the text
	 * again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service position once per second while it plays. The chain ends as soon as the
	 * service reports not playing, or when the service or seek bar is null; onStop nulls the seek
	 * bar, which ends it.
	 */
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			int position = -1;
			if (audioService == null)
			{
				return;
			}
			if (seekBar == null)
			{
				return;
			}
			position = audioService.getCurrentPosition();
			// -1 stands for no position; the text then reads 0:00.
			if (position != -1)
			{
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				seekBar.setProgress(position);
				setCurrentTimeText("0:00");
			}

			// The next poll is scheduled only while playing; a new chain starts from
			// updatePlaybackUi.
			boolean playing = audioService.isPlaying();
			if (playing)
			{
				seekBar.postDelayed(positionUpdater, 1000);
			}
		}
	};

	/**
	 * Fills the info fields for a stream from its status data. With a song title the dialog title
	 * reads track title, blank line, song title; the description lists online status, listeners,
	 * peak, maximum and bitrate, one per line.
	 */
	private void setTrackInfo(AudioItem track, ShoutcastInfo info)
	{
		String endl = System.getProperty("line.separator");
		String desc = "";

		// ShoutcastInfo.empty() is a shared value compared by identity, so passing it means no
		// status data and leaves the description section empty.
		if (info != null && info != ShoutcastInfo.empty())
		{
			String songTitle = info.getSongTitle();
			if (songTitle.length() > 0)
			{
				trackInfoTitle = track.title + endl + endl + songTitle;
			}
			else
			{
				trackInfoTitle = track.title;
			}

			String status;
			// A non-zero status counts as online.
			if (info.status != 0)
			{
				status = getString(R.string.metadata_status_online);
			}
			else
			{
				status = getString(R.string.metadata_status_offline);
			}

			desc += status + endl
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + endl
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + endl
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + endl
					+ getString(R.string.metadata_bitrate, info.bitrate);
		}
		else
		{
			trackInfoTitle = track.title;
		}

		trackInfoShoutcast = desc;
		// Streams have no artist, album or year, so these sections are hidden in the dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Starts no task itself: it clears the lookup state and posts to the UI thread the removal of
	 * the spinner, the filling of the fields and the display of the info dialog.
	 */
	void startInfoTask(final AudioItem track, final ShoutcastInfo info)
	{
		infoTask = null;
		pendingTrack = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The spinner is removed rather than dismissed, so it is rebuilt by
					// onCreateDialog next time.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					setTrackInfo(track, info);

					// A new track's info starts at the top.
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_SHOW_TRACK_INFO);

					isNewHtml(track.uri);
				}
			});
		}
	}

	@Override
	public final void onItemClick(int index)
	{
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (index < 0)
		{
			return;
		}

		playTrack(index);
		getAnalyticsEvent();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. The group id names the action and the item id
	 * carries the row position; onContextItemSelected reads both back.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (currentPlaylist == null)
		{
			return;
		}
		if (!currentPlaylist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = currentPlaylist.getItem(position);
		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			// The track-info entry appears only when the row has an item; its title becomes the
			// menu header.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone entry is offered only on devices with telephony, matching the check in
		// setSound.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled)
		{
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled)
		{
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (shareContextEnabled)
		{
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	private static String getAnalyticsEvent()
	{
		// Lower-cases the prefix, giving "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		// The screen title also serves as the analytics title.
		return getString(R.string.Audio20822_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Class names this screen may return to, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * The same listener receives both buttons, so it must switch on the button value;
	 * cancelListener handles dismissal without a button.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener)
	{
		new android.app.AlertDialog.Builder(Audio20822.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create()
		.show();
	}

	/**
	 * Return from the system write-settings screen. If permission is now granted, the stored
	 * request continues to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
		{
			if (canWriteSettings())
			{
				// Both fields must still hold a request; a cleared request is not resumed.
				if (pendingType != -1 && pendingIndex != -1)
				{
					checkStoragePermissionAndSet(pendingType, pendingIndex);
				}
			}
			else
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		}
		// Every result is also passed on to the parent class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control buttons; a null view is ignored.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();
		// Play hands the screen's playlist to the service and asks it to play the playlist's
		// current index, or 0 when there is no playlist.
		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;

				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (currentPlaylist != null)
				{
					trackIndex = currentPlaylist.getCurrentIndex();
				}
				serviceIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", trackIndex);
				serviceIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
				startService(serviceIntent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isCurrentPlaying())
			{
				Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isCurrentPlaying())
			{
				Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}
			else
			{
				if (currentPlaylist != null)
				{
					currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			// The shuffle button toggles between sequential and shuffled order and shows a toast
			// naming the new mode.
			Playlist.ShuffleMode mode = getShuffleMode();
			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
			// for each step.
			Playlist.RepeatMode mode = getRepeatMode();
			switch (mode)
			{
				case OFF:
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK:
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS:
				{
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Handles a row menu choice. The item id is the row position set in onCreateItemContextMenu
	 * and the group id selects the action; unknown groups and NO_POSITION go to the parent class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int position = menuItem.getItemId();
		if (position == RecyclerView.NO_POSITION)
		{
			return super.onContextItemSelected(menuItem);
		}

		int menuId = menuItem.getGroupId();
		switch (menuId)
		{
		default:
		{
			return super.onContextItemSelected(menuItem);
		}
		// The sound actions first check the write-settings permission; without it the user is
		// asked, and the request resumes in onActivityResult.
		case 1: // ringtone
		{
			if (ringtoneEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(RINGTONE_PERMISSION_REQUEST, position);
				}
				else
				{
					requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, position);
				}
			}
			break;
		}
		case 2: // notification
		{
			if (notificationEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(NOTIFICATION_PERMISSION_REQUEST, position);
				}
				else
				{
					requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, position);
				}
			}
			break;
		}
		case 3: // alarm
		{
			if (alarmEnabled)
			{
				if (canWriteSettings())
				{
					checkStoragePermissionAndSet(ALARM_PERMISSION_REQUEST, position);
				}
				else
				{
					requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, position);
				}
			}
			break;
		}
		// Share sends the row's now-playing text as plain text; without a playlist or item a toast
		// reports the problem instead.
		case 4: // share
		{
			if (shareContextEnabled)
			{
				Intent shareIntent = null;
				if (currentPlaylist != null)
				{
					AudioItem item = currentPlaylist.getItem(position);
					if (item != null)
					{
						String trackTitle = buildNowPlayingText(item);
						if (trackTitle.length() == 0)
						{
							trackTitle = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
						}

						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
		}
		// The lookup starts in onPrepareDialog, which reads pendingTrack when the spinner dialog
		// is shown, so pendingTrack must be set before showDialog.
		case 6: // track info
		{
			if (currentPlaylist != null)
			{
				AudioItem item = currentPlaylist.getItem(position);
				if (item != null)
				{
					pendingTrack = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		}
		// Download and play: a play request for this row is wrapped as a PendingIntent and given
		// to the cache service, to be sent after the download. Live streams and items that are not
		// downloadable are skipped.
		case 11: // download and play
		{
			if (currentPlaylist != null)
			{
				AudioItem item = currentPlaylist.getItem(position);
				if (item != null && item.isDownloadable())
				{
					if (!item.type.isLiveStream())
					{
						// Each PendingIntent gets a fresh request code from RequestCodes.next(),
						// so one built for another row or action is not reused in its place.
						int playRequestId = RequestCodes.next();

						Playlist playlist = currentPlaylist;
						String title = item.title;

						Intent playIntent = new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
						if (playlist != null)
						{
							playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_ID", playlist.id);
						}
						playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_MANAGER_PREFIX", Audio20822_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev27966.app214596.extra.TITLE", title);
						}

						// A load request for the saved playlist file travels with the play request
						// as a second PendingIntent.
						Intent loadIntent = Audio20822_PlaylistManager.buildLoadIntent(this, "Audio20822_playlist.json");
						PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
						playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

						PendingIntent pendingPlayIntent = PendingIntent.getService(this, playRequestId, playIntent, 0);

						if (pendingPlayIntent != null)
						{
							// A bound cache service is called directly; otherwise the same
							// download is sent as an intent that starts the service.
							if (cacheService != null)
							{
								cacheService.startDownload(item.uri, false, true, pendingPlayIntent);
							}
							else
							{
								Intent cacheIntent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", true);
								cacheIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT", pendingPlayIntent);

								startService(cacheIntent);
							}

							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			break;
		}
		// Download only: queues the file without a play request, through the bound service or a
		// start intent.
		case 12: // download
		{
			if (currentPlaylist != null)
			{
				AudioItem item = currentPlaylist.getItem(position);
				if (item != null && item.isDownloadable())
				{
					if (!item.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(item.uri);
						}
						else
						{
							Intent cacheIntent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", item.uri);
							cacheIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);

							startService(cacheIntent);
						}
					}
				}
			}
			break;
		}
		// Cancelling needs the bound cache service; without it nothing happens.
		case 13: // cancel download
		{
			if (currentPlaylist != null && cacheService != null)
			{
				AudioItem item = currentPlaylist.getItem(position);
				if (item != null)
				{
					cacheService.cancelDownload(item.uri);
				}
			}
			break;
		}
		// Both groups play the chosen row.
		case 14:
		case 15: // play
		{
			playTrack(position);

			getAnalyticsEvent();
			getActivityTitleForAnalytics();
			break;
		}
		// Pause and stop act only when the service plays this playlist and the chosen row is its
		// current track.
		case 16: // pause
		{
			boolean restartRequired = false;
			if (audioService != null && currentPlaylist != null)
			{
				restartRequired = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (restartRequired)
				{
					restartRequired = currentPlaylist.isCurrentIndex(position);
				}

				if (restartRequired)
				{
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);

					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		}
		case 17: // stop
		{
			boolean restartRequired = false;
			if (audioService != null && currentPlaylist != null)
			{
				restartRequired = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (restartRequired)
				{
					restartRequired = currentPlaylist.isCurrentIndex(position);
				}

				if (restartRequired)
				{
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);

					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			break;
		}
		// Reset seeks the playing row back to 0 and clears its saved cache progress. For any other
		// row only the cache progress is cleared, which needs the bound cache service; the rows
		// are redrawn only when something changed.
		case 18: // reset
		{
			boolean refreshItem = false;
			if (audioService != null && currentPlaylist != null)
			{
				boolean restartRequired = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				if (restartRequired)
				{
					restartRequired = currentPlaylist.isCurrentIndex(position);
				}
				if (restartRequired)
				{
					audioService.resumePosition = 0;
					audioService.setAutoStart(false);
					audioService.seekTo(0);
					if (cacheService != null)
					{
						cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
					}
					refreshItem = true;
				}
				else
				{
					if (cacheService != null)
					{
						cacheService.setProgress(currentPlaylist.getItemUri(position), 0);
						refreshItem = true;
					}
				}
			}
			if (refreshItem)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			break;
		}
		// Deletes the cached file through the bound service or, when unbound, through a delete
		// intent.
		case 19: // delete download
		{
			if (currentPlaylist != null)
			{
				AudioItem item = currentPlaylist.getItem(position);
				if (item != null)
				{
					if (cacheService != null)
					{
						cacheService.deleteCachedFile(item.uri);
					}
					else
					{
						Intent cacheIntent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", item.uri);

						startService(cacheIntent);
					}
				}
			}
			break;
		}
		}

		// Every handled group reports the choice as consumed.
		return true;
	}

	/**
	 * Sets up views, restores saved state, then obtains the playlist in one of three ways: waiting
	 * on the manager, asking it to load, or building the list from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio20822_activity_title);

		// Fill in the music_controls layout.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.music_controls);
			controlsStub.setInflatedId(View.NO_ID);
			View v = controlsStub.inflate();
			if (v == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

		// The play and pause buttons are cached in fields because setPlayControlsVisible toggles
		// them often.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}

		ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The label index is looked up once per instance.
		if (appLabelIndex == -1)
		{
			appLabelIndex = AppLabels.getAppId(this);
		}

		boolean gettingTrackInfo = false;
		// Restores the track-info dialog state and the refresh flags saved by onSaveInstanceState;
		// a saved pending track means a lookup was running.
		if (savedInstanceState != null)
		{
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrack != null)
			{
				gettingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			String trackTitle = savedInstanceState.getString("StatusText");
			if (trackTitle != null)
			{
				setTrackTitle(trackTitle);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent myIntent = getIntent();
		// A recreated screen has used its auto-play request already.
		if (myIntent != null && savedInstanceState == null)
		{
			autoPlayTrack = myIntent.getIntExtra("AutoPlayTrack", -1);

			myIntent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;
		// While the manager is already loading or expanding, no new load is started; the spinner
		// shows only for expanding, and the flags are recomputed only on a fresh start.
		if (Audio20822_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio20822_track_types, R.array.Audio20822_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio20822_PlaylistManager.isExpanding(this))
			{
				startRefreshing();
			}
		}
		else
		{
			// An expandable playlist is loaded through the manager. The age limit is 86400000 ms,
			// that is 24 hours, but 0 while a track-info dialog is shown or being prepared.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio20822_track_types, R.array.Audio20822_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				boolean showingOrGetting = showingTrackInfo || gettingTrackInfo;
				long maxAge = 0;
				if (!showingOrGetting)
				{
					maxAge = 86400000;
				}
				startPlaylistLoad(maxAge);
			}
			else
			{
				// A fixed playlist is built at once from the resource arrays with the stored
				// shuffle and repeat modes, and the list is shown directly.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio20822/playlist_7";

				expander = expander.fromResources(this, R.array.Audio20822_track_files, R.array.Audio20822_track_titles, R.array.Audio20822_track_descriptions, R.array.Audio20822_track_types);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				expander.ownerClassName = getClass().getName();

				currentPlaylist = expander.build();

				refreshList();
			}
		}

		// Hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdConsent.showBanner(this, contentAdLayout);

		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 makes applyToolbarColors take the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Builds the two track-info dialogs; other ids go to the parent class.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		default:
		{
			dialog = super.onCreateDialog(id);
			break;
		}
		case DIALOG_SHOW_TRACK_INFO:
		{
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog can fill it each time the dialog is
			// shown.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(Audio20822.this)
					.setTitle(R.string.audio_context_menu_track_info)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				});
			dialog = builder.create();
			break;
		}
		case DIALOG_GETTING_TRACK_INFO:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the spinner stops the running lookup and removes the dialog; this happens
			// only while a task is recorded.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						pendingTrack = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});
			dialog = progressDialog;
			break;
		}
		}
		return dialog;
	}

	/**
	 * Inflates the options menu, keeps or removes the share and refresh items according to the
	 * flags, and starts a spinner that was requested before the menu existed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			// The refresh item is kept in a field so startRefreshing and stopRefreshing can swap
			// its action view.
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady)
			{
				startRefreshing();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdConsent.showBanner(this, contentAdLayout);
	}

	/**
	 * Stops a running lookup so its callback finds no pending track, and drops the service
	 * reference.
	 */
	@Override
	public void onDestroy()
	{
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Handles the options menu; playlistUpdated marks the choice as handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		boolean playlistUpdated = false;
		int itemId = item.getItemId();
		switch (itemId)
		{
		// Refresh saves the list scroll position, then asks the manager to expand the playlist
		// again.
		case R.id.refresh:
		{
			saveListState();
			expandPlaylist();

			getAnalyticsEvent();
			getActivityTitleForAnalytics();

			playlistUpdated = true;
			break;
		}
		case R.id.goto_current_track:
		{
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

			playlistUpdated = true;
			break;
		}
		case R.id.stop:
		{
			if (audioService != null)
			{
				Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(serviceIntent);
			}

			playlistUpdated = true;
			break;
		}
		case R.id.shuffle_mode_off:
		{
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.shuffle_mode_on:
		{
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			setShuffleMode(shuffleMode, null);
			break;
		}
		case R.id.repeat_mode_off:
		{
			if (currentPlaylist != null)
			{
				repeatMode = Playlist.RepeatMode.OFF;
				setRepeatMode(repeatMode, null);
				playlistUpdated = true;
			}
			break;
		}
		case R.id.repeat_mode_single:
		{
			if (currentPlaylist != null)
			{
				repeatMode = Playlist.RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode, null);
				playlistUpdated = true;
			}
			break;
		}
		case R.id.repeat_mode_all:
		{
			if (currentPlaylist != null)
			{
				repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode, null);
				playlistUpdated = true;
			}
			break;
		}
		case R.id.share:
		{
			// Share prefers the service's now-playing text when it is prepared, ignoring the
			// no-track placeholder and appending the address of a remote item. Otherwise it
			// describes the local current track, and finally falls back to the app label.
			String shareText = "";
			if (audioService != null && audioService.isPrepared())
			{
				String currentTrackTitle = audioService.getNowPlayingText();
				if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(getString(R.string.no_track)))
				{
					shareText = getString(R.string.listening_to, currentTrackTitle);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null)
				{
					if (currentItem.isRemote())
					{
						if (shareText.length() > 0)
						{
							shareText += " ";
						}
						shareText += currentItem.uri;
					}
				}
			}
			else
			{
				if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1)
				{
					shareText = buildNowPlayingText(currentPlaylist.getCurrentItem());
				}
			}

			if (shareText.length() == 0)
			{
				shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);

			playlistUpdated = true;
			break;
		}
		}

		// Shuffle items leave the flag false, so the parent class also receives them.
		boolean handled = playlistUpdated;
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the list scroll position and current track whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveListState();
		retainingInstance = false;
	}

	/**
	 * Runs every time a dialog is shown. For the info dialog it fills each section and hides empty
	 * ones; for the spinner it starts the lookup for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO)
		{
			// A dialog restored while not marked as showing is left unfilled.
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// scroll to previous position
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its text; an earlier scroll would be clamped to the empty
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Live streams query their status page unless the address matches lastBadHtml, in
			// which case the dialog shows the track's own data at once. Assets and remote files
			// are read for tags.
			final AudioItem track = pendingTrack;
			if (track != null)
			{
				if (track.type.isLiveStream())
				{
					boolean isNewHtml = isNewHtml(track.uri);
					if (isNewHtml)
					{
						pendingTrack = track;
						// A stream whose status page is unusable is remembered, so it is not
						// queried again.
						MetadataCallbacks shoutcastTask = new MetadataCallbacks(new Audio20822ResultListener(this, track));
						// The task is recorded so cancelling the spinner or destroying the
						// activity can stop it.
						infoTask = shoutcastTask;
						shoutcastTask.execute(track.uri);
					}
					else
					{
						startInfoTask(track, ShoutcastInfo.empty());
					}
				}
				else
				{
					pendingTrack = track;
					final TrackInfoCallback metadataListener = new TrackInfoCallback()
					{
						@Override
						public void onTrackInfo(final TrackInfo tags)
						{
							// Missing tags yield all-null fields, so the title falls back to the
							// playlist title and the other sections are hidden.
							final String title = tags == null ? null : tags.title, album = tags == null ? null : tags.album,
									artist = tags == null ? null : tags.artist, year = tags == null ? null : tags.year;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										// Runs on the UI thread: the lookup state is cleared
										// before the dialogs change.
										infoTask = null;
										pendingTrack = null;

										removeDialog(DIALOG_GETTING_TRACK_INFO);

										trackInfoTitle = (title != null && title.length() > 0) ? title : track.title;
										trackInfoAlbum = album;
										trackInfoArtist = artist;
										trackInfoYear = year;
										trackInfoShoutcast = "";
										trackInfoDescription = track.description;

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					};

					if (track.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
						infoTask = assetTask;
						try
						{
							String fileName = track.uri;
							// Assets are opened relative to the playlist folder, for example
							// folder "music" and address "a.mp3" give "music/a.mp3".
							String folder = currentPlaylist.folder;
							if (folder != null && !"".equals(folder))
							{
								fileName = folder + "/" + fileName;
							}
							AssetFileDescriptor afd = getAssets().openFd(fileName);
							assetTask.execute(afd);
						}
						catch(IOException ioe)
						{
							ioe.printStackTrace();

							infoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_GETTING_TRACK_INFO);

										setTrackInfo(track, ShoutcastInfo.empty());

										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_SHOW_TRACK_INFO);
									}
								});
							}
						}
					}
					else
					{
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
						infoTask = remoteTask;
						remoteTask.execute(track.uri);
					}
				}
			}
			else
			{
				// With no pending track, for example after recreation with nothing saved, an error
				// runnable is posted instead.
				if (handler != null)
				{
					handler.post(new Audio20822ErrorRunnable(this));
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes; repeat falls
	 * back to the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenu != null)
		{
			SubMenu subMenu = shuffleModeMenu.getSubMenu();
			if (subMenu != null)
			{
				int shuffleMode = R.id.shuffle_mode_on;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = R.id.shuffle_mode_off;
				}
				MenuItem mm = subMenu.findItem(shuffleMode);
				if (mm != null)
				{
					mm.setChecked(true);
				}
			}
		}

		MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenu != null)
		{
			SubMenu subMenu = repeatModeMenu.getSubMenu();
			if (subMenu != null)
			{
				int repeatMode = R.id.repeat_mode_off;
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode)
				{
				case ONE_TRACK:
				{
					repeatMode = R.id.repeat_mode_single;
					break;
				}
				case ALL_TRACKS:
				{
					repeatMode = R.id.repeat_mode_all;
					break;
				}
				}
				MenuItem rm = subMenu.findItem(repeatMode);
				if (rm != null)
				{
					rm.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Answer to the storage permission prompt. A cancelled prompt gives empty result arrays, so
	 * the sound is set only when the first result is granted. The pending fields are cleared
	 * afterwards for every request code, including ones passed on to the parent class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case RINGTONE_PERMISSION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case NOTIFICATION_PERMISSION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case ALARM_PERMISSION_REQUEST:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Returning from the background: an expanded playlist is expanded again, a saved one is
	 * reloaded with the 24-hour limit.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdConsent.refresh();
			PlaylistStatus status = Audio20822_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAge = 86400000;
				startPlaylistLoad(maxAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the instance is being retained for a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the state that onCreate reads back; the key names must match those used there.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrack != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog shows; otherwise the
		// key is absent and restoring yields 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null)
				{
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the cache service, binds the playback service with auto-create, registers the three
	 * local receivers, and refreshes the controls.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		bindCache(cacheConnection, new AudioCacheServiceReceiver());
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;

			// The bind intent carries the START action and player type; BIND_AUTO_CREATE creates
			// the service if needed.
			Intent startIntent = new Intent("com.mivorio.dev27966.app214596.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playlistConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			// Playback broadcasts: state, now-playing text, position, track changes and errors.
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev27966.app214596.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcast.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcast.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcast.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * Mirrors onStart: saves the playlist unless the manager is busy, cancels the cache sync,
	 * unbinds, and unregisters the receivers.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		unbindCache();

		if (playlistExpandable)
		{
			boolean expandingOrSaving = Audio20822_PlaylistManager.isSavingOrExpanding(this);
			if (!expandingOrSaving)
			{
				savePlaylistState();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || serviceBinding)
		{
			unbindService(playlistConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioReceiver != null)
		{
			localBroadcast.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcast.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The views are dropped so the next start looks them up again; a null seek bar also ends
		// the position polling.
		titleView = null;
		seekBar = null;

		stopRefreshing();
	}

	/**
	 * -1 means no colour was found; the controls then keep their background and only the tint is
	 * recomputed.
	 */
	@Override
	protected void onToolbarSwatchReady(int darkMutedColor, int navigationBarColor)
	{
		if (darkMutedColor != -1)
		{
			toolbarColor = darkMutedColor;

			LinearLayout controlsContainer = (LinearLayout)findViewById(R.id.music_controls);
			if (controlsContainer != null)
			{
				controlsContainer.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(navigationBarColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/** Asks the playlist manager service to expand the playlist and save it afterwards. */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio20822_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio20822/playlist_7";
		// The playlist built here carries the path, mode and owner and is placed with the manager
		// before the service is started; the resource array ids in the extras describe the tracks.
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio20822_PlaylistManager.setLastPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20822_track_files);
		expandIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20822_track_titles);
		expandIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20822_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20822_track_types);
		expandIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20822_playlist.json");
		// The manager is asked to save after expanding, so the result can be reloaded from the
		// file later.
		expandIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		// Shows the spinner until PLAYLIST_EXPANDED or an expanding error arrives.
		startRefreshing();
	}

	/**
	 * Any cache broadcast redraws the rows at once and then starts a full cache resync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// A download or delete changes what the rows show.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
			syncCacheState();
		}
	}

	/** Brings the rows' cache state in line with the files and the player, off the main thread. */
	private void syncCacheState()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Turns playback broadcasts into control updates. Broadcasts are ignored while the service
	 * plays a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isCurrentPlaying())
			{
				return;
			}

			if ("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.STATE");

				intent.getIntExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
				// Preparing shows the new track's text, the pause button and a zeroed position.
				case Preparing:
					{
						if (audioService != null)
						{
							String trackTitle = audioService.getNowPlayingText();
							setTrackTitle(trackTitle);
						}

						setPlayControlsVisible(true);

						resetBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}
				// Stopped resets the position and shows the play button; the title is blanked
				// unless it already reads no track.
				case Stopped:
					{
						resetSeekBar();
						setPlayControlsVisible(false);

						resetBlink();

						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
				case Playing:
					{
						updatePlaybackUi();
						setPlayControlsVisible(true);

						resetBlink();
						break;
					}
				// Paused shows the play button and starts the blinking time text.
				case Paused:
					{
						setPlayControlsVisible(false);
						startBlink();
						break;
					}
				}

				// Every state change redraws the rows so their play markers follow.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app214596.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				}
			}
			else if ("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes the no-track string; while stopped, any other text blanks
				// a title that is not already no track.
				String s = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.NOW_PLAYING_TEXT");
				if (s == null || s.length() == 0)
				{
					s = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						s = "";
					}
				}
				setTrackTitle(s);
			}
			else if ("com.mivorio.dev27966.app214596.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles the manager's results. A loaded or expanded playlist replaces the local one, a
	 * failed load triggers an expand, and an expanding error stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// hand the new playlist to the service only if it is idle or already plays this playlist
				boolean forceValidate = true;
				// The service gets the new playlist directly only when it exists and either has no
				// playlist or plays the same one, so another screen's playback is not replaced.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
				{
					forceValidate = false;
				}

				// The stored modes are read before the swap because getShuffleMode and
				// getRepeatMode fall back to currentPlaylist.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio20822_PlaylistManager.getLastPlaylist();
				if (p != null)
				{
					currentPlaylist = p;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncPlaylist(currentPlaylist);
					refreshList();
					setPlayModeUi();
					// The freshly loaded playlist is saved again with the current modes.
					savePlaylistState();

					if (forceValidate)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null)
					{
						if (isCurrentPlaying())
						{
							AudioService.PlaybackState state = audioService.getState();
							if (state == AudioService.PlaybackState.Paused)
							{
								startBlink();
							}
						}
					}
				}
			}
			else if ("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean forceValidate = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist))
				{
					forceValidate = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist p = Audio20822_PlaylistManager.getLastPlaylist();
				if (p != null)
				{
					currentPlaylist = p;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = shuffleMode;

					syncPlaylist(currentPlaylist);
					refreshList();
					setPlayModeUi();
					if (forceValidate)
					{
						audioService.setPlaylist(currentPlaylist);
						audioService.resumePosition = 0;
					}
				}

				stopRefreshing();
			}
			else if ("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshing();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/** Brings the cache entries of the playlist in line with the stored files and the playback state. */
	final class CacheSyncTask extends AsyncTask
	{
		Audio20822 activity;

		@Override
		protected final Object doInBackground(Object[] args)
		{
			if (activity.currentPlaylist == null)
			{
				return false;
			}

			if (activity.cacheService == null)
			{
				return false;
			}

			boolean result = false;

			// With caching disabled no file counts as present, so every cached entry is unmarked.
			boolean cacheEnabled = CachePreferences.isCachingEnabled();
			boolean autoDownload = CachePreferences.isAutoDownloadEnabled();

			if (activity.audioService != null)
			{
				// Only when the service plays this playlist is its current item used; otherwise
				// AudioItem.empty() stands in for no current track.
				boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());

				AudioItem currentTrack;
				if (isCurrentPlaylist)
				{
					currentTrack = activity.audioService.getCurrentItem();
				}
				else
				{
					currentTrack = AudioItem.empty();
				}
				int count = activity.currentPlaylist.size();
				for (int i = 0; i < count; ++i)
				{
					if (isCancelled())
					{
						break;
					}

					AudioItem track = activity.currentPlaylist.getItem(i);
					if (track != null)
					{
						String uri = track.uri;

						boolean isPlaying = track.matches(currentTrack);
						// Example: an entry marked cached whose file is gone becomes uncached; a
						// DOWNLOADED entry whose file exists becomes cached, and one whose file is
						// missing goes back to NONE.
						if (activity.cacheService.containsItem(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.cached)
							{
								boolean exists = cacheEnabled && activity.cacheFileExists(item.fileName);
								if (!exists)
								{
									activity.cacheService.setItem(uri, false);
									result = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = cacheEnabled && activity.cacheFileExists(item.fileName);
								if (exists)
								{
									activity.cacheService.setItem(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								result = true;
							}
							CacheItem.CacheState state = item.state;
							// Queued entries are downloaded when auto download is on, except live
							// streams and items that are not downloadable. A PLAYING or STREAMING
							// entry for a track that is not the current one is set to STOPPED.
							if (autoDownload && state == CacheItem.CacheState.QUEUED)
							{
								if (track.isDownloadable() && !track.type.isLiveStream())
								{
									activity.cacheService.download(track.uri);
								}
							}
							else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
									&& (!isCurrentPlaylist || !isPlaying))
							{
								activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
								result = true;
							}
						}

						// The current track gets STREAMING, PLAYING or PAUSED from the service; in
						// any other player state its status is left alone.
						if (isCurrentPlaylist && isPlaying)
						{
							CacheItem.CacheState playbackState;
							if (activity.audioService.isPlaying())
							{
								if (activity.audioService.isStreaming())
								{
									playbackState = CacheItem.CacheState.STREAMING;
								}
								else
								{
									playbackState = CacheItem.CacheState.PLAYING;
								}
							}
							else if (activity.audioService.isPaused())
							{
								playbackState = CacheItem.CacheState.PAUSED;
							}
							else
							{
								continue;
							}
							activity.cacheService.setItemStatus(uri, playbackState);
							result = true;
						}
					}
				}
			}
			else
			{
				// Without the playback service only the file checks run.
				int count = activity.currentPlaylist.size();
				for (int i = 0; i < count; ++i)
				{
					if (isCancelled())
					{
						break;
					}

					boolean updated = false;
					AudioItem track = activity.currentPlaylist.getItem(i);
					if (track != null)
					{
						String uri = track.uri;

						if (activity.cacheService.containsItem(uri))
						{
							CacheItem item = activity.cacheService.getItem(uri);
							if (item.cached)
							{
								boolean exists = cacheEnabled && activity.cacheFileExists(item.fileName);
								if (!exists)
								{
									activity.cacheService.setItem(uri, false);
									updated = true;
								}
							}
							else if (item.state == CacheItem.CacheState.DOWNLOADED)
							{
								boolean exists = cacheEnabled && activity.cacheFileExists(item.fileName);
								if (exists)
								{
									activity.cacheService.setItem(uri, true);
								}
								else
								{
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								}
								updated = true;
							}
						}
					}

					if (updated)
					{
						result = true;
					}
				}
			}

			return result;
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Redraws the rows when the pass changed anything and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object arg)
		{
			Boolean updated = (Boolean)arg;
			if (!isCancelled())
			{
				if (updated)
				{
					if (activity.recyclerView != null)
					{
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/** Updates the seek bar, the time texts and the play controls from the audio service. */
	private void updatePlaybackUi()
	{
		// The seek bar is looked up again each time because onStop drops it.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			// Only a service playing this playlist drives the controls; otherwise everything
			// returns to the idle look.
			if (audioService != null && isCurrentPlaying())
			{
				seekBar.setEnabled(true);

				if (audioService.isPrepared())
				{
					int duration = audioService.getDuration();
					// The bar's maximum is the track duration, so progress and position use the
					// same unit.
					seekBar.setMax(duration);
					// The title is taken from the service when no title view is cached yet or the
					// title still reads no track.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int totalDuration = audioService.getDuration();
					if (totalDuration != -1)
					{
						setTotalTimeText(TimeFormatter.format(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					boolean playing = audioService.isPlaying();
					if (playing)
					{
						// Starts the once-per-second polling while playing.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Only drags by the user seek, and only while the service plays this playlist; the
				// time text follows the drag in any case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaying())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				setPlayControlsVisible(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				setPlayControlsVisible(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				resetBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/** Saves the playlist. */
	private void savePlaylistState()
	{
		Intent saveIntent = new Intent("com.mivorio.dev27966.app214596.Audio20822.PlaylistManager.action.SAVE", null, this, Audio20822_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20822_playlist.json");
		Audio20822_PlaylistManager.setLastPlaylist(currentPlaylist);
		startService(saveIntent);
	}

	/**
	 * Works out the active and inactive tints and applies them to the controls. -1 reads the text
	 * colour of the toolbar theme; when no theme is found activeColor keeps its previous value.
	 */
	private void applyToolbarColors(int darkMutedColor)
	{
		if (darkMutedColor == -1)
		{
			int styleId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0)
			{
				darkMutedColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeWrapper(this, styleId));
				this.activeColor = darkMutedColor;
			}
		}
		else
		{
			activeColor = darkMutedColor;
		}

		// The inactive tint starts equal to the active one and is derived from the theme when it
		// can be resolved.
		inactiveColor = activeColor;
		int styleId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0)
		{
			inactiveColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeWrapper(this, styleId), activeColor);
		}

		ImageView playButton = (ImageView)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(activeColor);
		}

		TextView timeCurrentText = (TextView)findViewById(R.id.time_current);
		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(activeColor);
		}

		ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// recolour them by mode.
		ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotalTextView = (TextView)findViewById(R.id.time_total);
		if (timeTotalTextView != null)
		{
			timeTotalTextView.setTextColor(activeColor);
		}
	}

	/**
	 * Returns false without a bound cache service or for a null or empty name.
	 */
	private boolean cacheFileExists(String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}

		if (fileName == null)
		{
			return false;
		}
		if (fileName.length() == 0)
		{
			return false;
		}

		// The file name is the cached file's full path.
		File cacheFile = new File(fileName);
		if (cacheFile.exists())
		{
			return true;
		}
		return false;
	}

	/** The lookup is over: the pending task and item are cleared. */
	void hideLoadingDialog() {
		infoTask = null;
		pendingTrack = null;
	}

	/** The new track info shows from its top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** Dialog 2 is built anew for the next track info. */
	void resetTrackInfoState() {
		removeDialog(DIALOG_SHOW_TRACK_INFO);
	}

	/**
	 * True for any address except the one in lastBadHtml, false for null; while lastBadHtml is
	 * null every non-null address is new.
	 */
	private boolean isNewHtml(String uri)
	{
		if (uri == null)
		{
			return false;
		}
		return !uri.equals(lastBadHtml);
	}

	/**
	 * Shows currentPlaylist in the list, restores the scroll position, and starts a requested
	 * track.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			// The first call creates the adapter with this activity as its click and menu
			// listener; later calls only swap the playlist.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio20822));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListIndex();

		if (currentPlaylist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				Playlist p = audioService.getPlaylist();
				boolean auto = currentPlaylist.isSamePlaylist(p);

				// A requested track starts only if the service is stopped, or paused on another
				// playlist, so a paused track of this playlist is not restarted. The request is
				// consumed either way.
				if (audioService.isStopped() || (audioService.isPaused() && !auto))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				startPlaybackPending = false;
			}
			else if (startPlaybackPending)
			{
				Playlist p = audioService.getPlaylist();
				boolean auto = currentPlaylist.isSamePlaylist(p);

				if (audioService.isStopped() || (audioService.isPaused() && !auto))
				{
					playTrack(0);
				}
				startPlaybackPending = false;
			}
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it and shows
	 * the optional toast. Turning shuffle on reshuffles the local list; the service's list is
	 * reshuffled only when it does not match the local one.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String trackTitle)
	{
		if (currentPlaylist != null)
		{
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				currentPlaylist.shuffle();
			}
		}

		Playlist p = null;
		if (audioService != null)
		{
			p = audioService.getPlaylist();
		}
		if (p != null)
		{
			p.shuffleMode = shuffleMode;

			boolean validate = false;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (currentPlaylist != null)
				{
					validate = !p.matches(currentPlaylist);
				}
				else
				{
					validate = true;
				}
			}

			if (validate)
			{
				p.shuffle();
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				// Stored under "PLAYLIST_MODE" with commit, which writes synchronously before
				// returning.
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}

		if (trackTitle != null && trackTitle.length() > 0)
		{
			showToast(trackTitle);
		}
	}

	/**
	 * Sequential shows the plain icon in the inactive tint; shuffle keeps the icon and uses the
	 * active tint.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;
			switch (shuffleMode)
			{
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
				}
				case SHUFFLE:
				{
					color = activeColor;
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * One-track repeat shows the repeat-one icon; off and all share the plain icon and differ by
	 * tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;
			switch (repeatMode)
			{
				case OFF:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;
				}
				case ALL_TRACKS:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;
				}
				default:
				{
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
				}
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setPlayModeUi()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Sends the mode to the service and the local playlist, redraws the icon, stores it under
	 * "REPEAT_MODE" and shows the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (currentPlaylist != null)
		{
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Mode preferences live in a named file shared by name, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev27966.app214596.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Scrolls to the saved first row, 0 when nothing was saved.
	 */
	private void restoreListIndex()
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, 0 when none is, together with the playlist's player
	 * state and current index.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int currentIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (currentIndex == RecyclerView.NO_POSITION)
			{
				currentIndex = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", currentIndex);
					if (currentPlaylist != null)
					{
						prefsEditor.putString("playerState", currentPlaylist.playerState.name());
						prefsEditor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * The stored preference wins. getStoredShuffleMode supplies a default name, so the playlist,
	 * service and SEQUENTIAL fallbacks apply only when the preferences object is null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null)
		{
			if (currentPlaylist != null)
			{
				shuffleMode = currentPlaylist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same order as the shuffle mode: stored preference, then playlist, then service, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null)
		{
			if (currentPlaylist != null)
			{
				repeatMode = currentPlaylist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getStoredShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
			String shuffleModeName = prefs.getString("PLAYLIST_MODE", defaultValue);
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
		}
		return shuffleMode;
	}

	private Playlist.RepeatMode getStoredRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String defaultValue = Playlist.RepeatMode.OFF.name();
			String repeatModeName = prefs.getString("REPEAT_MODE", defaultValue);
			repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
		}
		return repeatMode;
	}

	/**
	 * Shows a progress bar in place of the refresh item; without the item yet, the flag makes
	 * onCreateOptionsMenu start it later.
	 */
	private void startRefreshing()
	{
		boolean allowProgress = false;
		if (refreshItem != null)
		{
			refreshItem.setActionView(new android.widget.ProgressBar(this));
		}
		else
		{
			allowProgress = true;
		}
		startProgressWhenReady = allowProgress;
	}

	/**
	 * Stops the "refreshing" progress indicator in the action bar.
	 */
	private void stopRefreshing()
	{
		if (refreshItem != null)
		{
			refreshItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping its position. A service playing a
	 * different playlist keeps its own and nothing is handed over.
	 */
	private void syncPlaylist(Playlist playlist)
	{
		if (audioService == null)
		{
			return;
		}
		if (playlist == null)
		{
			return;
		}

		Playlist activeList = audioService.getPlaylist();
		if (activeList != null)
		{
			Playlist.isDebugEnabled();
			// When the service's list differs from the local one but is the same playlist, the
			// current track carries over. The service list's index is reused if its item there is
			// the service's current item; otherwise the current item is searched in the new list,
			// first as an item and then by address.
			if (!activeList.matches(currentPlaylist))
			{
				if (!activeList.isSamePlaylist(playlist))
				{
					return;
				}

				// carry the track the service is on over to the new playlist
				int index = activeList.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(activeList.getItem(index), audioService.getCurrentItem()))
				{
					AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null)
					{
						index = playlist.indexOf(currentTrack);
						if (index == -1)
						{
							index = playlist.indexOfUri(currentTrack.uri);
						}
					}
					else
					{
						index = -1;
					}
				}
				// An index of -1 or out of range leaves the new playlist's index unchanged.
				if (playlist.isValidIndex(index))
				{
					playlist.setCurrentIndex(index);
				}
			}

			AudioService.PlaybackState state = audioService.getState();
			// The new playlist records the service's playback state before it is handed over.
			playlist.playerState = state;
		}

		audioService.setPlaylist(playlist);
		audioService.resumePosition = 0;
	}

	/**
	 * One Toast is reused, so quick toggles replace the text instead of queueing several messages;
	 * null or empty text shows nothing.
	 */
	private void showToast(String trackTitle)
	{
		if (trackTitle == null)
		{
			return;
		}
		if (trackTitle.length() <= 0)
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null)
		{
			toast.setText(trackTitle);
			toast.show();
		}
	}

	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Stops the blink and leaves the time text visible; does nothing before the view has been
	 * found.
	 */
	private void resetBlink()
	{
		if (blinkTimer == null)
		{
			return;
		}
		if (currentTimeView == null)
		{
			return;
		}

		blinkTimer.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/**
	 * Looks the seek bar up if needed, zeroes it and the time text.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * True whenever the service's playlist is the same playlist as this screen's, whether it is
	 * playing, paused or stopped.
	 */
	private boolean isCurrentPlaying()
	{
		if (audioService == null)
		{
			return false;
		}
		if (currentPlaylist == null)
		{
			return false;
		}
		boolean result = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
		return result;
	}

	/** Shows the pause button while this playlist plays, otherwise the play button. */
	private void setPlayControlsVisible(boolean showPause)
	{
		// The pause button shows only if asked for and the service plays this playlist; otherwise
		// the play button shows.
		boolean playing = showPause && isCurrentPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Looks the view up once and caches it; onStop does not drop it.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/** Plays the given track. */
	private void playTrack(int trackIndex)
	{
		// The local index moves even when nothing can be played.
		if (currentPlaylist != null)
		{
			currentPlaylist.setCurrentIndex(trackIndex);
		}

		// The track is taken from the adapter, so nothing starts before the adapter exists or for
		// an index it cannot resolve.
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem track = null;
		if (adapter != null)
		{
			track = adapter.getItem(trackIndex);
		}
		if (track != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(currentPlaylist);
				audioService.resumePosition = 0;
				audioService.setAutoStart(false);

				// The play intent targets the service's own class with its play action and the
				// chosen index.
				Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				serviceIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", trackIndex);
				startService(serviceIntent);

				// Dropped so the next title update looks the view up again.
				titleView = null;

				// A service object held from an earlier bind is bound again if the connection is
				// down; the controls then refresh from onServiceConnected.
				if (!serviceBound)
				{
					serviceBinding = true;
					bindService(serviceIntent, playlistConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					updatePlaybackUi();
				}
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is stored even when the view is not found, so later comparisons against no
		// track still work.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	/**
	 * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
	 * not a live stream, and for ringtones that the device has telephony. Only then is
	 * SetRingtoneService started with the item, the folder and the sound type.
	 */
	private void setSound(int index, int type)
	{
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist != null)
		{
			AudioItem item = null;
			if (currentPlaylist.isValidIndex(index))
			{
				item = currentPlaylist.getItem(index);
			}
			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					return;
				}

				boolean hasPhone = hasPhoneService();
				if (!hasPhone)
				{
					if (type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
				}

				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
				setRingtoneIntent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the user to allow changing the system settings.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		// The request is stored so onActivityResult can continue it after the settings screen
		// closes.
		pendingType = type;
		pendingIndex = index;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					// OK opens the system screen where the user can allow this package to change
					// settings; the answer returns with the write-settings request code.
					case DialogInterface.BUTTON_POSITIVE:
					{
						// user clicked OK button
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev27966.app214596"));

						startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						// user clicked Cancel button
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
					default:
					{
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingType = -1;
				pendingIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/** Returns true if it is allowed to change system settings. */
	private boolean canWriteSettings()
	{
		// Before Android M the permission is granted at install, so the check only applies from M
		// on.
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Check if we have write settings permission
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * Gets the string name of the specified SetRingtoneService ringtone type.
	 * @param type One of the SetRingtoneService ringtone types.
	 * @return String name of one of the SetRingtoneService ringtone types.
	 */
	private String getSoundTypeName(int type)
	{
		// Only the three RingtoneManager types used by setSound are accepted; any other value
		// throws.
		String name;
		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				name = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				name = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				name = getString(R.string.alarm_sound);
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
			}
		}
		return name;
	}

	/** Returns true if the device has a piece of telephony hardware. */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing telephony manager counts as having a phone, so only PHONE_TYPE_NONE rules a
		// device out.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** Returns true if the external storage is available. */
	private static boolean isExternalStorageMounted()
	{
		// Only the fully mounted state counts; read-only media, for instance, is treated as
		// unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
