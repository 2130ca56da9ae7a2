/*
 * Audio player screen that lists a playlist's tracks, drives a bound playback service and a bound
 * cache service, and offers per-track actions such as ringtone setting, sharing, caching and a
 * track-info dialog. onCreate either builds the playlist straight from resource arrays or asks the
 * playlist manager service to load or expand it, and PlaylistManagerReceiver later swaps the
 * result in and hands it to the player. onStart binds the player and cache services and registers
 * local broadcast receivers; onStop undoes each of these, so the bindings live only while the
 * screen is visible. Player state reaches the UI through the service connection and
 * AudioServiceReceiver, which update the seek bar, times, title and play/pause buttons. Shuffle
 * and repeat modes are kept in three places at once: the screen's playlist, the service and shared
 * preferences. Track info is fetched by background tasks started from onPrepareDialog, and their
 * results fill fields that the info dialog reads.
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
 * Acts as the click listener for the player controls and as the row-click and row-context-menu
 * listener that PlaylistAdapter calls back into.
 */
public class Audio20823
        extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Ids for the managed dialogs opened with showDialog; the first shows the gathered track info,
     * the second is the spinner shown while that info is fetched.
     */
    private static final int DIALOG_SHOW_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone request.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These codes do double duty: they are the request type stored in pendingRequestType and the
     * requestCode passed to requestPermissions, so onRequestPermissionsResult can map each back to
     * a RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context-menu group ids pick the action in onContextItemSelected, while each menu item's id
     * carries the row index it was created for.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY_THEN_CACHE = 11;
    private static final int MENU_GROUP_DOWNLOAD_TO_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_GO_TO_PLAYING = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_FROM_CACHE = 19;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView trackList;
    private static boolean flagEnabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable queries
     * it.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 means the id has not been looked up yet; onCreate fills it once, and the share actions
     * use it to name the app when no track text is available.
     */
    int appId = -1;
    /**
     * True while the track-info dialog is open; it is saved across recreation and, when restored
     * as true, makes onCreate request the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog so a rotated dialog reopens where it was.
     */
    int trackInfoScrollY;
    /**
     * The track-info strings are filled by showTrackInfo or the tag-metadata callback and read by
     * onPrepareDialog; a null or empty value hides that section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before the spinner dialog is shown, read by
     * onPrepareDialog to start the lookup, and saved as a parcelable so a recreated screen starts
     * it again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info lookup; it is cancelled when the spinner dialog is cancelled or the screen
     * is destroyed, and cleared when a result arrives.
     */
    InfoTask loadTask;
    /**
     * Stream URI for which the status fetch is skipped; isNewHtml returns false for it. Volatile,
     * so a write from any thread is seen by the main thread's next read.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Last text given to setTrackTitle; it survives recreation, and comparing it with the no-track
     * string decides whether later updates may overwrite the title.
     */
    private String statusText;
    /**
     * Null until the player connection delivers the service and again after onDestroy, so nearly
     * every use is guarded by a null check.
     */
    private AudioService mService;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it chooses manager loading over direct building, and triggers saving in onStop and
     * reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both playlist and service are available; each consumer
     * clears it after acting so it fires at most once.
     */
    private boolean playFirstTrack;
    private boolean retainedInstance;
    /**
     * Options-menu refresh item whose action view is swapped for a ProgressBar while expanding;
     * null until the menu is created, or when refresh is removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed; onCreateOptionsMenu honours it,
     * and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * A ringtone request remembered across permission dialogs and the system settings screen; -1
     * in either field means none, and every path that ends the request resets both.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily on first use and reused for every later message shown by showToast.
     */
    private Toast toast = null;
    /**
     * Both colours start as 0xdf alpha over white, 223 of 255 or about 87%; applyToolbarColors
     * replaces them with the toolbar theme's colours.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff; // white@87%
    private int toolbarColor;
    /**
     * serviceBound becomes true only in onServiceConnected, while bindPending marks a bind already
     * requested, so onStart does not bind twice; onStop unbinds when either is set and clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These switches decide which context-menu entries are added and whether the matching action
     * runs; shareAsAction puts share in the toolbar as an icon instead of removing it.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean titleBlinkOn = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; background
     * lookups use it to apply results to views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; consumed once by
     * whichever of onServiceConnected or refreshPlaylistView can act on it first.
     */
    private int autoPlayTrack = -1;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The player service must return a LocalBinder; its reference can come back null,
            // which the checks below allow for.
            LocalBinder binder = (LocalBinder) service;
            mService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlist sync, so the seek bar and title reflect the
            // service's own state even when no playlist is loaded yet.
            refreshPlaybackUi();
            if (mService != null) {
                // A paused service on this screen's playlist starts the blinking of the
                // elapsed-time view.
                if (isCurrentTrackPlaying() && mService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // sync the track list with the player's playlist
            if (playlist != null) {
                if (mService != null) {
                    Playlist p = mService.getPlaylist();
                    // A service without tracks receives this playlist with auto-start off and
                    // position 0, so it can play later without starting now.
                    if (p == null || p.size() == 0) {
                        mService.setPlaylist(playlist);
                        mService.resumePosition = 0;
                        mService.setAutoStart(false);
                    } else {
                        // When the service already holds this same playlist, the screen adopts the
                        // service's instance so both share one current index and state, and the
                        // adapter is pointed at it too.
                        if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            mService.resumePosition = 0;
                            mService.setAutoStart(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }
                    // An explicit auto-play index wins over playFirstTrack; both requests are
                    // cleared once one has played.
                    if (autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        playFirstTrack = false;
                    } else if (playFirstTrack) {
                        playTrack(0);
                        playFirstTrack = false;
                    }
                }
            }
            // Icons are updated last, after any playlist adoption above, which the mode getters
            // can fall back to.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheHelper cacheHelper;
    private CacheSyncTask cacheSyncTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder) service;
            // On each connect the service is given its data file, then the older named file, and
            // only then are rows synced, so the sync sees the combined cache state.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio20823_cache.dat");
            syncCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible; the interval lives in
     * BlinkTimer, and stopTitleBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends by
     * itself after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (mService != null) {
                if (seekBar != null) {
                    int newPos = mService.getCurrentPosition();
                    if (newPos != -1) {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText(TimeFormatter.format(newPos));
                    } else {
                        seekBar.setProgress(newPos);
                        setCurrentTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Always returns "audio_event", the lower-cased concatenation of the two literals.
     */
    private static String getAudioEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Builds the share text for one item: the title, then any non-empty artist, album and year in
     * parentheses, then the URI for remote items. Example: title "Song", artist "A", empty album,
     * year "1999", remote URI u gives "Song (A, 1999) u". With no title the URI alone is used, and
     * with neither the empty string goes into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackStr = "";
        if (item != null) {
            String streamName = item.title;
            if (streamName != null && streamName.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;

                boolean artistOk = artistName != null && artistName.length() > 0;
                boolean albumOk = albumName != null && albumName.length() > 0;
                boolean yearOk = year != null && year.length() > 0;
                if (artistOk || albumOk || yearOk) {
                    streamName += " (";
                    if (artistOk) {
                        streamName += artistName;
                        if (albumOk) {
                            streamName += ", " + albumName;
                        }
                        if (yearOk) {
                            streamName += ", " + year;
                        }
                    } else if (albumOk) {
                        streamName += albumName;
                        if (yearOk) {
                            streamName += ", " + year;
                        }
                    } else if (yearOk) {
                        streamName += year;
                    }

                    streamName += ")";
                }
                if (item.isRemote()) {
                    if (streamName.length() > 0) {
                        streamName += " ";
                    }
                    streamName += item.uri;
                }
                trackStr = streamName;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackStr = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, trackStr);
    }

    /**
     * Stores the request first, so every later step, including permission callbacks, can find the
     * type and row.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // pendingRequestType still equals the type stored above unless the
                                // dialog was cancelled, so it serves as the request code.
                                ActivityCompat.requestPermissions(Audio20823.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            case Dialog.BUTTON_NEUTRAL:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, clickListener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);

                // Result will be delivered to onRequestPermissionsResult(...)
            }
        } else {
            // With permission already granted the work runs now; a type other than the three codes
            // does nothing, yet the pending fields are still cleared.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist JSON; the outcome arrives later
     * as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver. onCreate
     * passes 0 or 86400000, that is 24 hours.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.action.LOAD",
                null, this, Audio20823_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME",
                "Audio20823_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Used for live streams: the lookup state is cleared at once, and the dialog work is posted to
     * the handler so it runs on the main thread whatever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        loadTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastStr = "";
                    // The comparison is by reference, so only the very object returned by
                    // ShoutcastInfo.empty() counts as no data.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        // With a non-empty song title the heading becomes the item title, two line
                        // separators, then the song; a status of 0 reads as offline and anything
                        // else as online.
                        trackInfoTitle = info.getSongTitle().length() > 0
                                ? item.title + nl + nl + info.getSongTitle() : item.title;
                        shoutcastStr += getString(info.status != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + nl
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners)
                                + nl
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastStr;
                    // Artist, album and year are cleared so sections left over from an earlier
                    // tagged track stay hidden for this stream.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active colour; SEQUENTIAL and any
     * other value reset the drawable and tint it with the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    iv.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        }
    }

    /**
     * Applies the mode to the screen's playlist, then to the service's playlist, then updates the
     * icon, preference and toast, so the button, menu and player agree.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (mService != null) {
            audioPlaylist = mService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service's list matches this screen's, the shuffle already done above is
                // not repeated on it; with no screen playlist the service's list is always
                // shuffled.
                if (playlist != null ? !audioPlaylist.matches(playlist) : true) {
                    audioPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored under PLAYLIST_MODE as the enum name, which loadSavedShuffleMode reads
                // back with valueOf.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS and OFF use the plain repeat drawable;
     * the active colour marks ONE_TRACK and ALL_TRACKS, the inactive colour marks OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;
            switch (mode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service and playlist, refreshes the icon, stores the name under
     * REPEAT_MODE and shows the message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (mService != null) {
            mService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder =
                new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * showPlay is true only when asked and this screen's playlist is the service's; then the pause
     * button shows and the play button hides, otherwise the reverse. Buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean showThem) {
        boolean showPlay = showThem && isCurrentTrackPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPlay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPlay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and that file present on disk;
     * CacheSyncTask calls it from its worker thread.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(fileName).exists();
    }

    /** The lookup is over: the pending task and item are cleared. */
    void hideLoadingDialog() {
        loadTask = null;
        pendingTrackItem = null;
    }

    /** The new track info shows from its top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /** Dialog 2 is built anew for the next track info. */
    void resetTrackInfoState() {
        removeDialog(DIALOG_SHOW_INFO);
    }

    /**
     * True for any non-null URI other than lastBadHtml; with lastBadHtml null every non-null URI
     * counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Opens the system screen where the user allows this package to modify system settings; on
     * return, onActivityResult continues the stored request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI must name this app so the settings screen opens on its
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app214596"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case Dialog.BUTTON_NEGATIVE:
                    case Dialog.BUTTON_NEUTRAL:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, clickListener, cancelListener);
    }

    // Puts the freshly loaded playlist into the player, keeping the player's current track selected.
    private void syncPlayerPlaylist(Playlist loaded) {
        if (mService != null && loaded != null) {
            // When the service has no playlist, the loaded list is handed over directly below with
            // no index matching.
            Playlist p = mService.getPlaylist();
            if (p != null) {
                Playlist.isDebugEnabled();
                // A service list that already matches the screen's old list skips index matching;
                // only the player state is copied.
                if (!p.matches(playlist)) {
                    // A service playing some other playlist is left untouched, and the loaded list
                    // is not handed to it.
                    if (!p.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's own index is trusted only when its item is the one the service
                    // is playing; otherwise the playing item is searched in the loaded list, first
                    // as an item, then by URI. Example: the playing track sits at 3 in the
                    // service's list but at 5 in the loaded one, so 5 is selected.
                    int index = p.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(p.getItem(index),
                                    mService.getCurrentItem())) {
                        AudioItem item = mService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // Copies the player's state into the loaded list, which the rows can then show.
                loaded.playerState = mService.getState();
            }
            mService.setPlaylist(loaded);
            mService.resumePosition = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means use the toolbar theme: the active colour comes from the theme's text
     * colour when the attribute resolves, and the inactive colour is derived from the theme and
     * the active colour, falling back to the active colour itself.
     */
    private void applyToolbarColors(int textColor) {
        if (textColor == -1) {
            int themeOrdinal = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeOrdinal != 0) {
                int defMedium = ThemeAttrs.getTextColor(ThemeAttrs.getThemeWrapper(this, themeOrdinal));
                activeColor = defMedium;
            }
        } else {
            activeColor = textColor;
        }

        inactiveColor = activeColor;
        int themeOrdinal = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeOrdinal != 0) {
            int defMedium = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeWrapper(this, themeOrdinal), activeColor);
            inactiveColor = defMedium;
        }

        // Transport buttons, title and times take the active colour, shuffle and repeat the
        // inactive one; updateShuffleIcon and updateRepeatIcon retint those two when a mode is on.
        ImageView iv;
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

    /**
     * Checks mounted external storage, a playlist, a valid row, a non-live track and, for the
     * ringtone type only, telephony; each failure shows a long toast naming the reason.
     */
    private void setAsRingtone(int index, int ringToneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && ringToneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // The item, playlist folder and ringtone type go to SetRingtoneService,
                        // which reports back through broadcasts received by SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_TYPE",
                                ringToneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringToneType)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String timeStr) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeStr);
        }
    }

    /**
     * The item comes from the adapter rather than the playlist, so the adapter's rows must line up
     * with playlist indices.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null) {
            if (mService != null) {
                // The service receives this playlist with position 0 and auto-start off; the play
                // intent then names the track index to start.
                mService.setPlaylist(playlist);
                mService.resumePosition = 0;
                mService.setAutoStart(false);

                Intent intent = new Intent(mService.getPlayAction(),
                        null, this, mService.getClass());
                intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", index);

                // Starting as well as binding keeps playback running after onStop unbinds.
                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi treat the title as unset
                // and write the new now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Without a binding the connection callback refreshes the UI later; with one
                    // it is refreshed now.
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(typeId);
    }

    private void setTrackTitle(String title) {
        // The text is stored even when the view is missing, so it can be shown after the view is
        // found or the screen recreated.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds a fresh expander with the current modes and owner class, sets it as the manager's
     * current playlist before the service starts, and asks for expansion from the resource arrays
     * with saving afterwards; PLAYLIST_EXPANDED later swaps the result in and stops the spinner.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio20823_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio20823/playlist_8";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio20823_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20823_track_files);
        intent.putExtra(
                "com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20823_track_titles);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20823_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20823_track_types);
        intent.putExtra(
                "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME",
                "Audio20823_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, later only gives it the new playlist, and then restores
     * the saved scroll position.
     */
    private void refreshPlaylistView() {
        if (trackList == null) {
            return;
        }
        if (trackList.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio20823);
            trackList.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || mService == null) {
            return;
        }

        // A pending track plays only when the service is stopped, or paused on a different
        // playlist, so a list already paused here is not restarted. Either way the request is used
        // up.
        if (autoPlayTrack >= 0) {
            boolean same = playlist.isSamePlaylist(mService.getPlaylist());
            if (mService.isStopped() || (mService.isPaused() && !same)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstTrack) {
            boolean same = playlist.isSamePlaylist(mService.getPlaylist());
            if (mService.isStopped() || (mService.isPaused() && !same)) {
                playTrack(0);
            }
        } else {
            // With neither request pending nothing is played, and playFirstTrack needs no
            // clearing.
            return;
        }
        playFirstTrack = false;
    }

    /**
     * This named file holds the shuffle and repeat modes; the list position lives in the
     * activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app214596.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The saved preference wins, and because loading falls back to OFF when the key is missing,
     * the playlist and service values are reached only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (mService != null) {
                mode = mService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (mService != null) {
                mode = mService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * The stored string is written only from mode.name(), so valueOf gets a real constant name;
     * any other text would make it throw.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Scrolls to the row index stored by saveListPosition, or to 0 when none was stored.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, turning NO_POSITION (-1) into 0, together with the
     * playlist's player state and current index when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped; it does not check that audio is sounding.
     */
    private boolean isCurrentTrackPlaying() {
        if (mService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        return playlist.isSamePlaylist(mService.getPlaylist());
    }

    private boolean hasWriteSettingsPermission() {
        // Before API 23 there is no separate write-settings grant, so it counts as held.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // only for mounted
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * With no menu item yet, the spinner request is deferred through startProgressWhenReady until
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also drops any deferred request, so a later menu creation does not start the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            refreshItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The seek bar is looked up on every call, because onStop drops the reference.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or holds another playlist, everything resets to the idle
            // look and the rows are redrawn.
            if (mService == null || !isCurrentTrackPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Position, duration and title are read only from a prepared player; otherwise the
                // bar just shows 0.
                if (mService.isPrepared()) {
                    seekBar.setMax(mService.getDuration());

                    // The title is overwritten only when no view is cached, no text is stored or
                    // the placeholder is shown, so other text such as an error message stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(mService.getNowPlayingText());
                    }

                    int progress = mService.getCurrentPosition();
                    String timeStr;
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        timeStr = TimeFormatter.format(progress);
                    } else {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }
                    setCurrentTimeText(timeStr);

                    int duration = mService.getDuration();
                    if (duration != -1) {
                        timeStr = TimeFormatter.format(duration);
                    } else {
                        timeStr = "0:00";
                    }
                    setTotalTimeText(timeStr);

                    // The progress loop is started only while the service is playing.
                    if (mService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only when this screen's playlist is the
                // service's; the elapsed-time text follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar sb, int prog, boolean fromUser) {
                        if (fromUser) {
                            if (mService != null) {
                                if (isCurrentTrackPlaying()) {
                                    mService.seekTo(prog);
                                }
                                setCurrentTimeText(TimeFormatter.format(prog));
                            }
                        }
                    }
                });

                updatePlayPauseButtons(mService.isPlaying());
            }
        }
    }

    /**
     * The manager service reads the playlist set here; its PLAYLIST_SAVED broadcast is received
     * and needs no action.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.action.SAVE",
                null, this, Audio20823_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME",
                "Audio20823_playlist.json");
        Audio20823_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requires both the timer and the view; the time is left visible so a stop mid-blink cannot
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int listIndex) {
        // Negative indices, which the adapter may send for rows without a position, are ignored.
        if (listIndex < 0) {
            return;
        }

        playTrack(listIndex);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
        // No menu for a missing playlist or an invalid row.
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(listIndex);
        // The track-info entry is offered only when the row has an item.
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs telephony as well as the flag; notification, alarm and share
        // need only their flags.
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(MENU_GROUP_RINGTONE, listIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(MENU_GROUP_NOTIFICATION, listIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(MENU_GROUP_ALARM, listIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20823_activity_title);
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
        // Delegates to the shared static checker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * After the write-settings screen the grant is checked again: if held and a request is
     * pending, the flow goes on to the storage-permission step; otherwise the request is dropped.
     * The result is always forwarded to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (hasWriteSettingsPermission()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();

        // Play gives the service this playlist and starts the current index, 0 without a playlist,
        // with player type 0.
        if (id == R.id.play) {
            if (mService != null) {

                mService.setPlaylist(playlist);
                mService.resumePosition = 0;

                // Goal here is to play selected file/stream
                Intent intent = new Intent(mService.getPlayAction(),
                        null, this, mService.getClass());
                intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);

                startService(intent);
                getAudioEventName();
                getActivityTitleForAnalytics();
            }

        } else if (id == R.id.pause) {
            if (mService != null) {

                // Goal here is to pause current file/stream
                Intent intent = new Intent(mService.getPauseAction(),
                        null, this, mService.getClass());

                startService(intent);
            }

        } else if (id == R.id.stop) {
            if (mService != null) {

                // Goal here is to stop current file/stream
                Intent intent = new Intent(mService.getStopAction(),
                        null, this, mService.getClass());

                startService(intent);
            }

        } else if (id == R.id.prev) {
            // With this playlist loaded in the service, previous and next go through the service;
            // otherwise only the selection moves and the rows are redrawn, with nothing played.
            if (isCurrentTrackPlaying()) {

                // Goal here is to skip to previous track
                Intent intent = new Intent(mService.getPreviousAction(),
                        null, this, mService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentTrackPlaying()) {

                // Goal here is to skip to next track
                Intent intent = new Intent(mService.getNextAction(),
                        null, this, mService.getClass());

                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }

        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // the getter reports.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }

        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // A menu item with id -1 did not come from the row menu, so super handles it.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        switch (item.getGroupId()) {
            case MENU_GROUP_RINGTONE:
                if (ringtoneEnabled) {
                    // Ringtone-type actions first need the write-settings grant through the system
                    // screen, then storage permission, then setAsRingtone; the stored pending
                    // fields carry the row between steps.
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_RINGTONE, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmEnabled) {
                    if (hasWriteSettingsPermission()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_ALARM, index);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // Share needs a playlist; a null item shows an error and no intent is started.
                if (shareEnabled) {
                    AudioItem selectedItem = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(index);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        break;
                    }
                    if (selectedItem != null) {
                        String shareText = buildNowPlayingText(selectedItem);
                        if (shareText.length() == 0) {
                            shareText = getString(R.string.listening_to,
                                    AppLabels.getLabel(this, appId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, shareText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // For remote, non-live tracks, builds a play intent carrying the row, playlist id,
            // manager prefix, title and a pending intent that reloads the playlist JSON, then asks
            // the cache service to download the track and fire it.
            case MENU_GROUP_PLAY_THEN_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote()) {
                        if (!trackItem.type.isLiveStream()) {
                            // Each PendingIntent takes a fresh request code from RequestCodes, so
                            // the play and load intents stay separate PendingIntents instead of
                            // matching one another.
                            int playRequestCode = RequestCodes.next();
                            // This local shadows the field for the rest of the block.
                            Playlist playlist = this.playlist;
                            String trackTitle = trackItem.title;

                            // intent for streaming player
                            Intent playIntent = new Intent(
                                    "com.mivorio.dev27966.app214596.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_ID",
                                        playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio20823_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev27966.app214596.extra.TITLE", trackTitle);
                            }

                            Intent playlistIntent = Audio20823_PlaylistManager.createLoadIntent(
                                    this, "Audio20823_playlist.json");
                            PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(), playlistIntent, 0);

                            // intent for streaming service
                            playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_LOAD_INTENT",
                                    playlistPendingIntent);

                            // pending intent for streaming player
                            PendingIntent playPendingIntent = PendingIntent.getService(this,
                                    playRequestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // With the cache service bound it is called directly; otherwise
                                // the same download-and-autoplay request goes out as a DOWNLOAD
                                // intent to AudioCacheService.
                                if (cacheService != null) {
                                    cacheService.startDownload(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD_TO_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    // Only remote, non-live tracks are downloaded; with no bound service the
                    // request goes out as an intent with autoplay off.
                    if (trackItem != null && trackItem.isRemote()) {
                        String httpUri = trackItem.uri;
                        if (!trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(httpUri);
                            } else {
                                intent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", httpUri);
                                intent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }

                    }
                }
                break;
            }

            case MENU_GROUP_CANCEL_DOWNLOAD: {
                // Cancelling needs the bound service; there is no intent fallback as for download
                // and delete.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_DELETE_FROM_CACHE: {
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case MENU_GROUP_GO_TO_PLAYING:
            case MENU_GROUP_PLAY:
                playTrack(index);
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track in the playlist the
                // service holds.
                if (mService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(mService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            mService.resumePosition = 0;
                            mService.setAutoStart(false);

                            // Goal here is to pause current file/stream
                            Intent startService = new Intent(mService.getPauseAction(),
                                    null, this, mService.getClass());

                            startService(startService);
                        }
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (mService != null) {
                    if (playlist != null) {
                        if (playlist.isSamePlaylist(mService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            mService.resumePosition = 0;
                            mService.setAutoStart(false);

                            // Goal here is to stop current file/stream
                            Intent stopIntent = new Intent(mService.getStopAction(),
                                    null, this, mService.getClass());

                            startService(stopIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_REWIND:
                if (mService != null) {
                    if (playlist != null) {
                        // Rewinding the current track seeks the player to 0 and resets its cached
                        // progress; for any other row only the cached progress is reset, and only
                        // with a bound cache service.
                        if (playlist.isSamePlaylist(mService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            mService.resumePosition = 0;
                            mService.setAutoStart(false);

                            mService.seekTo(0);

                            if (cacheService != null) {
                                String uri = playlist.getItemUri(index);
                                cacheService.setProgress(uri, 0);
                            }

                            // notify items have changed
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            if (cacheService != null) {
                                String uri = playlist.getItemUri(index);
                                cacheService.setProgress(uri, 0);

                                // notify item changed
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;

            case MENU_GROUP_TRACK_INFO:
                // The spinner dialog is shown with the item stashed; onPrepareDialog starts the
                // actual lookup.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts from the player, ringtone and playlist services are registered with
        // this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio20823_activity_title);

        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // -1, View.NO_ID, leaves the inflated root with the id from its own layout; a null
            // result hides the stub.
            viewstub.setInflatedId(-1);
            View controls = viewstub.inflate();
            if (controls == null) {
                viewstub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppLabels.getAppId(this);
        }

        // Set when a track-info lookup was pending at save time; it makes the playlist request
        // below use a max age of 0.
        boolean notExpanded = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                notExpanded = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen has used its auto-play request already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;

        // When the manager is idle, an expandable playlist is requested from it, while a plain one
        // is built straight from the resource arrays and shown at once.
        if (!Audio20823_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio20823_track_types,
                    R.array.Audio20823_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 while the info dialog is open or a lookup is pending, otherwise 86400000 ms,
                // that is 24 hours.
                long maxAgeMilliSecs = showingTrackInfo || notExpanded
                        ? 0 : 86400000L;
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio20823/playlist_8";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio20823_track_files,
                        R.array.Audio20823_track_titles,
                        R.array.Audio20823_track_descriptions,
                        R.array.Audio20823_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = getClass().getName();

                playlist = tracks.build();

                refreshPlaylistView();
            }
        } else {
            // While the manager is still busy from an earlier instance, its broadcast will deliver
            // the list; expandability is recomputed only on a fresh start, because a recreated
            // screen restored it, and the spinner runs if expansion is in progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio20823_track_types,
                        R.array.Audio20823_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio20823_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdConsent.showBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies theme-derived colours now; onToolbarSwatchReady may reapply them with a swatch
        // colour later.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Managed dialogs are built once per id until removeDialog, and onPrepareDialog fills them
        // each time they are shown.
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog d = new ProgressDialog(this);
                dialog = d;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner stops the running lookup and removes the dialog
                        // so the next request builds a fresh one.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            case DIALOG_SHOW_INFO: {

                // The inflated view is kept in trackInfoView, where onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.app.AlertDialog.Builder(this))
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
            }

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share shows as a toolbar icon when enabled, otherwise the item is removed.
        if (shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a deferred spinner request
        // starts now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdConsent.showBanner(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup and drops the item and service references, so late callbacks find
        // nothing pending.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingTrackItem = null;
        mService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success = true;
        switch (item.getItemId()) {
            // This always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll position before re-expanding, so refreshPlaylistView can
            // restore it when the expanded list arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.share: {
                String shareText = "";
                // Share text prefers the prepared player's now-playing text, skipping the
                // placeholder, and appends the URI of a remote current item; otherwise it
                // describes the playlist's selected item, and as a last resort names the app.
                if (mService != null && mService.isPrepared()) {
                    String streamName = mService.getNowPlayingText();
                    if (streamName != null && streamName.length() > 0
                            && !streamName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, streamName);
                    }
                    AudioItem currentItem = mService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int sel = playlist.getCurrentIndex();
                    if (sel != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            }

            case R.id.stop:
                if (mService != null) {

                    // Goal here is to stop current file/stream
                    Intent stopIntent = new Intent(mService.getStopAction(),
                            null, this, mService.getClass());

                    startService(stopIntent);
                }
                break;

            // Repeat items need a playlist; without one they fall through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    success = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    success = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    success = false;
                }
                break;

            // Both shuffle items change the mode and still set success false, so super sees the
            // item as well.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            default:
                success = false;
        }
        // Handled items return true; the rest are passed to super.
        return success || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the list position each time the screen leaves the foreground.
        saveListPosition();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog each section is shown with its heading and divider only when its
        // text is non-empty, and hidden in full otherwise.
        if (id == DIALOG_SHOW_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleLineView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleLineView != null) {
                    // An empty or missing title shows the no-title string.
                    titleLineView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View labelView = null;
                View lineView = null;
                TextView artistLineView = null;
                labelView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                artistLineView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setText(trackInfoArtist);
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumLineView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setText(trackInfoAlbum);
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearLineView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setText(trackInfoYear);
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                labelView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (labelView != null) {
                        labelView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog lays out its
                            // content; scrolling earlier would have no height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (labelView != null) {
                        labelView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get a status fetch unless their URI is the one in lastBadHtml, in
                // which case the dialog opens with no stream data.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;

                        // A stream whose status page is unusable is remembered, so later
                        // requests skip the network fetch. The mark survives recreation through
                        // the saved state.
                        MetadataCallbacks stationLoader = new MetadataCallbacks(new Audio20823ResultListener(this, item));
                        loadTask = stationLoader;
                        stationLoader.execute(item.uri);
                    } else {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;

                    // The result is applied on the handler's thread; missing metadata leaves
                    // artist, album and year empty.
                    TrackInfoCallback metadataListener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo metadata) {
                            loadTask = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String artist = "";
                                        String album = "";
                                        String year = "";
                                        String s = item.title;
                                        // Without tags, or with an empty tag title, the playlist
                                        // title is kept.
                                        if (metadata != null) {
                                            artist = metadata.artist;
                                            album = metadata.album;
                                            year = metadata.year;
                                            if (metadata.title != null && metadata.title.length() > 0) {
                                                s = metadata.title;
                                            }
                                        }
                                        trackInfoTitle = s;
                                        trackInfoArtist = artist;
                                        trackInfoAlbum = album;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        pendingTrackItem = null;
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_SHOW_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are read through a file descriptor from the app's assets; other
                    // tracks go to the remote metadata task by URI.
                    if (item.isAsset()) {
                        AssetInfoTask stationLoader = new AssetInfoTask(metadataListener);
                        loadTask = stationLoader;
                        try {
                            String url = item.uri;
                            // A non-empty playlist folder is prefixed: folder "music" and URI
                            // "a.mp3" open "music/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            stationLoader.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            loadTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio20823ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteMetadataTask stationLoader = new RemoteMetadataTask(metadataListener);
                        loadTask = stationLoader;
                        stationLoader.execute(item.uri);
                    }
                }
            } else {
                // With no item to look up, an Audio20823ErrorRunnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio20823ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the submenu items that match the current shuffle and repeat modes, so the menu
        // agrees with the buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = submenu.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF keeps the default id; the other two modes pick their own item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                item = submenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case PERMISSION_REQUEST_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case PERMISSION_REQUEST_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists react: after the manager's EXPANDED status the list is
        // expanded again, after SAVED it is loaded with a 24-hour max age, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdConsent.refresh();
            PlaylistStatus status = Audio20823_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // The flag is cleared again in onPause.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing; otherwise the last
        // stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

    @Override
    public void onStart() {
        super.onStart();
        // The cache connection and a new receiver are handed to bindCache; onStop pairs this with
        // unbindCache.
        bindCache(cacheConnection, new AudioCacheServiceReceiver());

        playerType = PodcastPreferences.getPlayerType(this);

        // The player is bound once per start with BIND_AUTO_CREATE and the START action;
        // bindPending blocks a second bind until onStop.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent(
                    "com.mivorio.dev27966.app214596.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, and onStop unregisters and
        // nulls it, so registrations never pile up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with whatever the service already knows, before any
        // broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the cache service first, then saves the expandable playlist unless the manager
        // is already saving or expanding.
        unbindCache();

        if (playlistExpandable && !Audio20823_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling the sync keeps its worker from touching the cache service after the unbind.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            // Unbinding here pairs with the bind in onStart, even one still pending; both flags
            // are reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int rgb, int textRgb) {
        // A colour of -1 leaves the control strip's background unchanged; textRgb goes on to
        // applyToolbarColors, where -1 means use the theme.
        if (rgb != -1) {
            toolbarColor = rgb;

            final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app214596.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service's list matches the old screen playlist is measured before
                // the field is replaced, since the comparison must use the old list.
                boolean playerMatch = mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSamePlaylist(playlist));
                // The modes are read before the swap so the new list inherits the current settings
                // rather than those stored in its file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio20823_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced and the rows refreshed before saving, so the saved
                    // list carries the matched current index.
                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    savePlaylist();

                    if (playerMatch) {
                        mService.setPlaylist(playlist);
                        mService.resumePosition = 0;
                    }
                    // The UI is refreshed, and the elapsed time blinks when the service is paused
                    // on this list.
                    refreshPlaybackUi();
                    if (mService != null) {
                        if (isCurrentTrackPlaying() && mService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, a fresh expansion is started.
                expandPlaylist();

            } else if ("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded list, without saving, since the manager saves after
                // expanding, and ending with the spinner stopped.
                boolean playerMatch = mService != null &&
                        (mService.getPlaylist() == null ||
                        mService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio20823_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlayerPlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (playerMatch) {
                        mService.setPlaylist(playlist);
                        mService.resumePosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev27966.app214596.Audio20823.PlaylistManager.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS");
                if (name != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant; only an
                    // expansion error needs action.
                    PlaylistStatus status = PlaylistStatus.valueOf(name);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any cache broadcast redraws the rows and starts a new state sync.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A download or delete changes what the rows show.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            syncCacheState();
        }
    }

    /** Brings the rows' cache state in line with the files and the player, off the main thread. */
    private void syncCacheState() {
        // Only one sync runs at a time: the previous one is cancelled, its onPostExecute then
        // skipped, and its loop stops at the next row check.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so another
            // list's playback cannot change these controls.
            if (!isCurrentTrackPlaying()) {
                return;
            }

            if ("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED".equals(action)) {
                String name = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(name);
                switch (state) {
                    // Stopped resets the bar and time, hides the pause button, ends blinking and
                    // clears any title except the placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // zeroes the progress.
                    case Preparing:
                        if (mService != null) {
                            setTrackTitle(mService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // Playing runs a full refresh, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows, whose display can depend on the player
                // state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev27966.app214596.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; while the service is stopped a
                // non-placeholder title is cleared instead of replaced.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (mService != null &&
                            mService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev27966.app214596.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Runs on a worker thread and reads the activity's playlist, services and preferences
     * directly, returning a Boolean that says whether any row's cache state changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio20823 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean dataSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                AudioItem currentItem = null;
                AudioItem playlistItem = null;
                boolean samePlaylist = false;
                int playlistSize = 0;
                int i = 0;
                String uri = null;
                CacheItem cacheItem = null;

                boolean autoCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                // The service branch also updates play states; without a service only the cached
                // flags are brought in line.
                if (activity.mService != null) {
                    // Only when the service plays this list is its current item compared against
                    // each row; otherwise the empty item matches nothing.
                    samePlaylist = activity.playlist.isSamePlaylist(activity.mService.getPlaylist());
                    if (samePlaylist) {
                        currentItem = activity.mService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    playlistSize = activity.playlist.size();
                    for (i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            boolean isCurrentItem = playlistItem.matches(currentItem);
                            if (activity.cacheService.containsItem(uri)) {

                                cacheItem = activity.cacheService.getItem(uri);
                                // A cached item keeps its flag only while caching is enabled and
                                // its file exists; a DOWNLOADED item becomes cached under the same
                                // conditions, or falls back to NONE.
                                if (cacheItem.cached) {
                                    boolean pinned = autoCache &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!pinned) {
                                        activity.cacheService.setItem(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean shouldPin = autoCache &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (shouldPin) {
                                        activity.cacheService.setItem(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued remote, non-live items start downloading when
                                // auto-download is on.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isRemote()) {
                                        if (!playlistItem.type.isLiveStream()) {
                                            activity.cacheService.download(playlistItem.uri);
                                        }
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; other service states leave it unchanged.
                            if (samePlaylist && isCurrentItem) {
                                if (activity.mService.isPlaying()) {
                                    if (activity.mService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.mService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    playlistSize = activity.playlist.size();
                    for (i = 0; i < playlistSize; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            uri = playlistItem.uri;
                            if (activity.cacheService.containsItem(uri)) {
                                cacheItem = activity.cacheService.getItem(uri);
                                // Same cached-flag rules as above, with play states untouched
                                // because there is no service to compare against.
                                if (!cacheItem.cached) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean autoPin = autoCache &&
                                                activity.cacheFileExists(cacheItem.fileName);
                                        if (autoPin) {
                                            activity.cacheService.setItem(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        dataSetChanged = true;
                                    }
                                } else {
                                    boolean autoPin = autoCache &&
                                            activity.cacheFileExists(cacheItem.fileName);
                                    if (!autoPin) {
                                        activity.cacheService.setItem(uri, false);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return dataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dataSetChanged = (Boolean) result;
            if (!isCancelled()) {
                if (dataSetChanged && activity.trackList != null) {
                    RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
