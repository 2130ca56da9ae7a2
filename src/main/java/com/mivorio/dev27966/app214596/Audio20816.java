/*
 * Shows a playlist of audio tracks and drives a bound playback service from it. The screen mirrors
 * the service's state in play/pause buttons, a seek bar, two time labels and a title line, and
 * offers per-row actions: ringtone, notification or alarm sound, share, track info, and cache
 * download, delete and reset. onStart binds the playback and cache services and registers three
 * local broadcast receivers, and onStop unbinds and unregisters them. The playlist is either built
 * from resource arrays in onCreate or loaded and expanded by a playlist manager service, whose
 * broadcasts hand back its last playlist for reconciling with what the service plays. Shuffle and
 * repeat modes are stored in preferences and copied into both the local and the service playlist.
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

/**
 * Rows report taps and context menus back through the two adapter listener interfaces, and the
 * player buttons use the View click listener, so all user input arrives in this one class.
 */
public class Audio20816 extends MivorioActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    /**
     * One checker is shared by every instance; the static block creates it and isParentReachable
     * asks it.
     */
    private static MivorioActivity.ParentChecker parentChecker;
    private static boolean defaultEnabled;
    /**
     * -1 until onCreate asks AppLabels for the id; the share actions use it for their fallback
     * label when no track text can be built.
     */
    int appId = -1;
    protected RecyclerView recyclerView;

    /**
     * Item whose info lookup is in progress. It is set before showDialog(3), saved under
     * "GettingTrackInfo" so a recreated screen knows a lookup was pending, and cleared when the
     * lookup finishes, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Values shown by the track info dialog (id 2). showTrackInfo or the lookup callbacks fill
     * them, and onSaveInstanceState keeps them so the dialog can be filled again after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, saved so the description reopens where it
     * was; each new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 should be on screen. OK and cancel clear it, and onPrepareDialog leaves
     * the dialog unfilled while it is false.
     */
    boolean showingTrackInfo;

    protected LinearLayoutManager layoutManager;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Menu ringtone type (1 ringtone, 2 notification, 3 alarm) and row waiting for a permission
     * answer; -1 in either means nothing waits. Both are set before any prompt and reset to -1 on
     * every outcome, so a later answer cannot apply an old request.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Last text given to the title line, kept even when the view is missing. Callers compare it
     * with the no-track string to decide whether to overwrite it, and it is saved across
     * recreation.
     */
    private String statusText;

    /**
     * A single toast reused by showToast, so quick taps on the mode buttons replace its text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Created in onCreate, before onStart registers the receivers with it and onStop unregisters
     * them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Audio20816.PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache connection arrives. While it is null, the context actions fall back to
     * starting the cache service with intents.
     */
    private AudioCacheService cacheService;
    /**
     * Set by the playback connection. onStop does not clear it, only serviceBound, so code checks
     * it for null rather than relying on the flag.
     */
    private AudioService audioService;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; a layout without the view leaves it
     * null and the button is skipped.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tint for active controls and text. applyToolbarTheme replaces the default from the toolbar
     * theme or from the swatch's text colour.
     */
    private int primaryTint = 0xDFFFFFFF;
    /**
     * Tint for inactive mode indicators, derived from the primary tint by applyToolbarTheme.
     */
    private int secondaryTint = 0xDFFFFFFF;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop. Together with
     * bindRequested it keeps onStart and playTrack from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Tracks the cache connection the way serviceBound tracks the playback one.
     */
    private boolean cacheBound;
    /**
     * Marks a bind already asked for whose connection may not have arrived yet. onStop unbinds
     * when either flag is set, so a bind that never connected is still released.
     */
    private boolean bindRequested = false;
    private SeekBar seekBar;
    /**
     * True when the track resources need the playlist manager to expand them. Such playlists are
     * loaded, expanded and saved through that service instead of built in onCreate, and only they
     * get the refresh action.
     */
    private boolean playlistExpandable;
    /**
     * Row to play once both the playlist and the service exist, taken from the launching intent;
     * -1 means none. Whichever of refreshList and the playback connection first sees both consumes
     * it and resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * A request to start from row 0, consumed the same way as autoPlayTrack. onCreate always
     * starts it as false.
     */
    private boolean pendingAutoPlay;
    /**
     * These flags gate the context menu entries and the share action; all start true and nothing
     * in this class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * Last valid toolbar swatch, painted behind the music controls.
     */
    private int swatchColor;
    private boolean retainingInstance;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a refresh spinner was asked for before the menu item existed; onCreateOptionsMenu
     * shows the spinner then.
     */
    private boolean startProgressWhenReady;
    /**
     * Refresh item of the current options menu, or null when the menu has none. showRefreshMenu
     * and hideRefreshMenu swap its action view.
     */
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Next step of the blink: true makes the current time visible, and each tick flips it.
     */
    private boolean titleBlinkOn = false;
    private TextView trackTitleView;
    /**
     * The screen's own playlist. When the service plays an equivalent list, the connection or the
     * playlist receiver may replace it with the service's object.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private int displayRotation = -1;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it run
     * there, where views and dialogs may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * The one running cache sync pass. syncCacheState cancels it before starting another, and
     * onStop cancels it.
     */
    private Audio20816.CacheSyncTask cacheSyncTask;
    /**
     * Playback connection. On connect it paints the player state, then reconciles the screen's
     * playlist with the service's and runs any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a LocalBinder holding a reference to the service object, so the
            // service is used directly rather than through messages.
            Audio20816.this.audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            Audio20816.this.serviceBound = true;
            // The controls are painted first, so the blink and auto-play steps below start from
            // the service's current state.
            Audio20816.this.refreshPlaybackState();
            // A paused track of this playlist starts blinking again, because the receiver only
            // starts the blink when a Paused broadcast arrives.
            if (Audio20816.this.audioService != null && Audio20816.this.isPlayingCurrentPlaylist()
                    && Audio20816.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio20816.this.startTitleBlink();
            }

            // Both a playlist and a service are needed to reconcile. An equivalent non-empty
            // service playlist is adopted so the rows show its current track. An empty or missing
            // one is replaced by the screen's list, and the resume point is reset the way
            // playTrack resets it.
            if (Audio20816.this.playlist != null && Audio20816.this.audioService != null) {
                Playlist lastPlaylist = Audio20816.this.audioService.getPlaylist();
                if (lastPlaylist != null && lastPlaylist.size() != 0) {
                    // A non-empty service playlist that is not the same list is left alone; the
                    // service keeps playing its own list.
                    if (Audio20816.this.playlist.isSamePlaylist(lastPlaylist)) {
                        // The screen now shares the service's object, so index changes made by the
                        // service show in the rows.
                        Audio20816.this.playlist = lastPlaylist;
                        Audio20816.this.audioService.resumePosition = 0;
                        Audio20816.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio20816.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(lastPlaylist);
                        }
                    }
                } else {
                    Audio20816.this.audioService.setPlaylist(Audio20816.this.playlist);
                    Audio20816.this.audioService.resumePosition = 0;
                    Audio20816.this.audioService.setAutoStart(false);
                }

                // An intent row wins over the row-0 request, and both requests are cleared so a
                // later refreshList does not play again.
                if (Audio20816.this.autoPlayTrack >= 0) {
                    Audio20816.this.playTrack(Audio20816.this.autoPlayTrack);
                    Audio20816.this.autoPlayTrack = -1;
                    Audio20816.this.pendingAutoPlay = false;
                } else if (Audio20816.this.pendingAutoPlay) {
                    Audio20816.this.playTrack(0);
                    Audio20816.this.pendingAutoPlay = false;
                }
            }

            // The indicators are repainted because getShuffleMode and getRepeatMode may now fall
            // back to the service's modes.
            Audio20816.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            Audio20816.this.serviceBound = false;
        }
    };
    /**
     * Cache connection. On connect it prepares the service's data files and starts the first sync
     * of row cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            Audio20816.this.cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            Audio20816.this.cacheBound = true;
            // Both file calls run before syncCacheState, so the first sync reads the service after
            // they finish.
            Audio20816.this.cacheService.selectFile("audio_cache.dat");
            Audio20816.this.cacheService.mergeAndDelete("Audio20816_cache.dat");
            syncCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio20816.this.cacheBound = false;
            // cacheService itself keeps its reference; the sync task checks it for null before
            // each pass.
            Audio20816.this.cacheHelper = null;
        }
    };
    // Toggles the current time view on every tick while playback is paused.
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows the view when the flag is set and hides it otherwise, then flips the
            // flag, so two ticks make one on/off cycle. Without the time view nothing toggles.
            if (Audio20816.this.currentTimeView != null) {
                if (Audio20816.this.titleBlinkOn) {
                    Audio20816.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio20816.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio20816.this.titleBlinkOn = !Audio20816.this.titleBlinkOn;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, moving the seek bar and the time label. It
     * re-posts itself only while isPlaying holds, so a pause or stop ends the loop. It does
     * nothing without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio20816.this.audioService != null) {
                if (Audio20816.this.seekBar != null) {
                    int position = Audio20816.this.audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar is still given that value and
                    // the label shows 0:00.
                    if (position != -1) {
                        Audio20816.this.seekBar.setProgress(position);
                        Audio20816.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio20816.this.seekBar.setProgress(position);
                        Audio20816.this.setCurrentTimeText("0:00");
                    }

                    if (Audio20816.this.audioService.isPlaying()) {
                        // Posting through the seek bar runs the next tick on the main thread,
                        // where the views are updated.
                        Audio20816.this.seekBar.postDelayed(Audio20816.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Content of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll from it.
     */
    private View trackInfoView;
    /**
     * Lookup running for dialog 3. Cancelling the progress dialog or destroying the screen cancels
     * it with interruption.
     */
    InfoTask metadataTask;
    /**
     * Last stream address whose status lookup was judged unusable; it is saved across recreation.
     * Being volatile, a write on one thread is seen by the next read on another.
     */
    volatile String lastBadHtml;

    /**
     * Builds the share line for one item: the title, then album, artist and year in parentheses,
     * then the address for remote items. A missing or empty title falls back to the address alone.
     * The result always goes through the listening_to resource, even when nothing was found and
     * the argument is an empty string.
     */
    private String describeNowPlaying(AudioItem item) {
        String where = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Only non-empty parts are joined, with ", " between them. For title "Song", album
                // "", artist "Band" and year "1999" the text becomes "Song (Band, 1999)"; with
                // only a year it is "Song (1999)"; with none of the three it stays "Song".
                if (showAlbum || showArtist || showYear) {
                    title = title + " (";
                    if (showAlbum) {
                        title = title + album;
                        if (showArtist) {
                            title = title + ", " + artist;
                        }

                        if (showYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (showArtist) {
                            title = title + artist;
                            if (showYear) {
                                title = title + ", " + year;
                            }
                        } else if (showYear) {
                            title = title + year;
                        }
                    }

                    title = title + ")";
                }

                // Remote items also get their address after a space, for example "Song (Band) "
                // followed by the uri.
                if (item.isRemote()) {
                    title = title.length() > 0 ? title + " " : title;
                    title = title + item.uri;
                }

                where = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                where = item.uri;
            }
        }

        // The found text fills the placeholder of the listening_to string.
        return this.getString(R.string.listening_to, where);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Applies a menu ringtone type to a row once external storage may be written. With the
     * permission granted it applies at once; without it, it shows the rationale dialog when the
     * platform asks for one and otherwise requests directly. The menu type (1 to 3) doubles as the
     * request code, which onRequestPermissionsResult maps back.
     */
    private void setRingtoneWithPermission(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        // The copy into shared storage needs this permission. On platforms where it is granted at
        // install, this check passes and the switch below runs at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // One listener serves both buttons: -1 is the positive button and -2 the
                        // negative, so only OK goes on to the system request. Every other answer
                        // clears the pending request.
                        switch(which) {
                            case -2:
                                Audio20816.this.pendingRingtoneType = -1;
                                Audio20816.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                // The stored menu type is the request code, so the answer arrives
                                // under the same case.
                                ActivityCompat.requestPermissions(Audio20816.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio20816.this.pendingRingtoneType);
                                break;
                            default:
                                Audio20816.this.pendingRingtoneType = -1;
                                Audio20816.this.pendingTrackIndex = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio20816.this.pendingRingtoneType = -1;
                        Audio20816.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // Without a rationale the system prompt appears directly; its answer arrives in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else {
            // Menu types 1, 2 and 3 map to the RingtoneManager types ringtone, notification and
            // alarm.
            switch(ringtoneType) {
                case 1:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            }

            // The request is cleared after a direct apply, so no later permission result can
            // repeat it.
            this.pendingRingtoneType = -1;
            this.pendingTrackIndex = -1;
        }

    }

    /**
     * Asks the playlist manager to load the saved JSON playlist if it is no older than the given
     * age in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast for PlaylistManagerReceiver. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent playlistLoadIntent = new Intent("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.action.LOAD", (Uri)null, this, Audio20816_PlaylistManager.class);
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20816_playlist.json");
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        this.startService(playlistLoadIntent);
    }

    /** The lookup is over: the pending task and item are cleared. */
    void dismissLoadingDialog() {
        this.metadataTask = null;
        this.trackInfoItem = null;
    }

    /** The new track info shows from its top. */
    void updateTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /** Dialog 2 is built anew for the next track info. */
    void resetTrackInfoFields() {
        this.removeDialog(2);
    }

    /**
     * True only for a non-null address that differs from the remembered bad one; null always gives
     * false. With lastBadHtml equal to "x", passing "x" gives false, and dialog 3 then shows empty
     * stream info without fetching again.
     */
    private boolean isDifferentFromLastBad(String html) {
        boolean isDifferent = html != null && !html.equals(this.lastBadHtml);
        return isDifferent;
    }

    /**
     * Needs a bound cache service and a non-empty name that exists as a file. The checks
     * short-circuit in that order, so a File is only built for a usable name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(fileName).exists();
    }

    /**
     * Reads the parent class names from a string array resource on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the fixed key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics title, also read after some user actions, where its result is not used.
        return this.getString(R.string.Audio20816_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Analytics type label; getEventName builds the event name from the same word.
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Lowercases the type label and adds "_event", giving "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Both buttons get the same listener, which tells them apart by its which argument. Back or an
     * outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when the service plays and its playlist is this screen's; otherwise it
     * shows play. For example, with another screen's playlist playing, playing is true but the
     * playlist test fails, so play stays visible. Either view is looked up lazily and skipped when
     * the layout lacks it.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing ? this.isPlayingCurrentPlaylist() : false;
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED; read-only or absent storage
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state);
    }

    /**
     * Starts a fresh expansion. It builds a playlist with the path, the current modes and the
     * owner class, registers it as the manager's last playlist, then starts EXPAND with the four
     * track resource arrays and a request to save afterwards. The answer comes as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows until then.
     */
    private void expandPlaylist() {
        Intent playlistLoadIntent = new Intent("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Audio20816_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio20816/playlist_5";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = this.getRepeatMode();
        playlistExpander.ownerClassName = this.getClass().getName();
        Playlist playlist = playlistExpander.build();
        // The manager reads this static slot; the intent only carries resource ids and the file
        // name.
        Audio20816_PlaylistManager.setLastPlaylist(playlist);
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20816_track_files);
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20816_track_titles);
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20816_track_descriptions);
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20816_track_types);
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20816_playlist.json");
        playlistLoadIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistLoadIntent);
        // The spinner is shown now or, if the menu item does not exist yet, once the menu is
        // built.
        this.showRefreshMenu();
    }

    /**
     * Persists the current playlist. The manager gets it through its static last-playlist slot,
     * which must be set before startService because the intent only names the file. The answer
     * arrives as a PLAYLIST_SAVED broadcast, which the receiver ignores.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.action.SAVE", (Uri)null, this, Audio20816_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20816_playlist.json");
        Audio20816_PlaylistManager.setLastPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * Shows the playlist in the list and then runs any pending auto-play. The first call creates
     * the adapter; later calls swap the playlist into the existing one so the row layout and
     * listeners stay. Auto-play needs both a playlist and a service; without the service the
     * request waits for the connection callback.
     */
    private void refreshList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio20816);
                this.recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // The saved scroll is restored after the adapter holds the rows, so the position
            // exists to scroll to.
            this.restoreListPosition();
            boolean startPlay = false;
            if (this.playlist != null && this.audioService != null) {
                boolean isPlaying;
                if (this.autoPlayTrack >= 0) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    isPlaying = this.playlist.isSamePlaylist(servicePlaylist);
                    // Because && binds tighter than ||, this plays if the service is stopped, or
                    // if it is paused on some other playlist. For example, paused on this same
                    // playlist with autoPlayTrack 3 gives false, so the user's paused track is not
                    // replaced.
                    startPlay = this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying;
                    if (startPlay) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    // The request is consumed whether or not it played, so it runs at most once.
                    this.autoPlayTrack = -1;
                    this.pendingAutoPlay = false;
                } else if (this.pendingAutoPlay) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    isPlaying = this.playlist.isSamePlaylist(servicePlaylist);
                    startPlay = this.audioService.isStopped() || this.audioService.isPaused() && !isPlaying;
                    if (startPlay) {
                        this.playTrack(0);
                    }

                    this.pendingAutoPlay = false;
                }
            }

        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the inactive tint, and SHUFFLE keeps the current icon in
     * the active tint. Any other mode gets the icon in the inactive tint and returns early.
     * Nothing happens when the layout lacks the indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicatorView = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color;
            switch(mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.secondaryTint;
                    break;
                case SHUFFLE:
                    color = this.primaryTint;
                    break;
                default:
                    indicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Repaints both indicators from the resolved modes, so saved preferences take priority over
     * playlist and service values.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Private preferences under one fixed name (mode 0 is MODE_PRIVATE), holding PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev27966.app214596.AudioActivity", 0);
    }

    /**
     * Reads the stored mode name, with SEQUENTIAL as the default. Because the read supplies a
     * default, the fallbacks in getShuffleMode only apply when no preferences object is returned.
     * An unknown stored name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            retVal = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return retVal;
    }

    /**
     * Resolves the mode in order: saved preference, local playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = this.loadSavedShuffleMode();
        if (retVal == null) {
            if (this.playlist != null) {
                retVal = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                retVal = this.audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retVal;
    }

    /**
     * Same pattern as loadSavedShuffleMode, with OFF as the default and the same valueOf failure
     * for unknown names.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode retVal = null;
        SharedPreferences sp = this.getPrefs();
        if (sp != null) {
            retVal = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return retVal;
    }

    /**
     * Resolves the repeat mode in order: saved preference, local playlist, service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retVal = this.loadSavedRepeatMode();
        if (retVal == null) {
            if (this.playlist != null) {
                retVal = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                retVal = this.audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }

        return retVal;
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the single-track icon and
     * ALL_TRACKS the plain icon, both in the active tint. Any other mode shows the plain icon in
     * the inactive tint and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView loopIndicatorView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (loopIndicatorView != null) {
            int color;
            switch(mode) {
                case OFF:
                    loopIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.secondaryTint;
                    break;
                case ONE_TRACK:
                    loopIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.primaryTint;
                    break;
                case ALL_TRACKS:
                    loopIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The theme's colorPrimary filter set here is replaced by the active tint
                    // below, so ALL_TRACKS ends with the same colour as ONE_TRACK and differs only
                    // by icon.
                    int remainderColor = ThemeAttrs.resolveColor(this, R.attr.colorPrimary);
                    loopIndicatorView.setColorFilter(remainderColor);
                    color = this.primaryTint;
                    break;
                default:
                    loopIndicatorView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    loopIndicatorView.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            loopIndicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Hands one row to SetRingtoneService, with type being a RingtoneManager constant (1 ringtone,
     * 2 notification, 4 alarm), not a menu type. Each check that fails shows a toast instead: no
     * mounted storage, no playlist, an invalid row, a live stream, or a ringtone on a device
     * without phone service. The result comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }

                if (item != null) {
                    // A live stream has no file to copy, so it is refused; getRingtoneTypeLabel
                    // names the type in the toast.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Plays one row. It moves the local current index, then gives the service this playlist and
     * starts PLAY with the row index. It binds if no connection exists yet, otherwise it repaints
     * at once. Nothing is sent when the adapter has no item at that index or there is no service
     * yet. recyclerView must already be set, as onCreate does.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.resumePosition = 0;
            this.audioService.setAutoStart(false);
            Intent msgIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", index);
            this.startService(msgIntent);
            // Cleared so the next setTrackTitle looks the view up again.
            this.trackTitleView = null;
            // The bind reuses the PLAY intent, and bindRequested is set first so onStart and
            // onStop treat the bind as pending.
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(msgIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackState();
            }

        }
    }

    /**
     * A negative position, such as RecyclerView.NO_POSITION (-1) for a row being removed, is
     * ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        this.playTrack(position);
        getEventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Fills the row's context menu. Each entry's item id is the row position and its group id
     * names the action, so onContextItemSelected can read both back. Info (group 6) is only
     * offered for a real item, and the ringtone entry only on devices with phone service. Nothing
     * is added for an invalid row or a missing playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneOption && this.hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.showNotificationOption) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.showAlarmOption) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.showShareOption) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Starts the shared BlinkTimer, which runs the time-view toggle on each tick.
     */
    private void startTitleBlink() {
        if (this.titleBlinker != null) {
            this.titleBlinker.start();
        }
    }

    /**
     * Stops blinking only when the time view exists, then forces the view visible so it is not
     * left hidden halfway through a cycle.
     */
    private void stopTitleBlink() {
        if (this.titleBlinker != null && this.currentTimeView != null) {
            this.titleBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Accepts only the RingtoneManager types ringtone, notification and alarm. Any other value
     * throws IllegalArgumentException, so callers must map the menu type 3 to TYPE_ALARM before
     * calling.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int labelId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(labelId);
    }

    /**
     * Stores the text even when the view is absent, so statusText stays the source of truth and a
     * later call can show it.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }

    }

    /**
     * Lazily finds the total-time label; a layout without it makes this a no-op.
     */
    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }

    }

    /**
     * Lazily finds the current-time label; the blink uses the same view.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Repaints the whole player from the service. With a service playing this playlist, the seek
     * bar is enabled and, once prepared, its maximum, position, labels and polling follow the
     * service. Otherwise everything resets to the idle look and the rows redraw. The bar is found
     * again on each call because onStop clears it.
     */
    private void refreshPlaybackState() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            int total;
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                String text;
                if (this.audioService.isPrepared()) {
                    total = this.audioService.getDuration();
                    this.seekBar.setMax(total);
                    // The service's now-playing text only fills the title when none is shown yet
                    // or it still reads no-track, so an error or custom text from a broadcast is
                    // kept.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        text = this.audioService.getNowPlayingText();
                        this.setTrackTitle(text);
                    }

                    // The same variable holds the position here; -1 (unknown) shows as progress 0
                    // and 0:00.
                    total = this.audioService.getCurrentPosition();
                    if (total != -1) {
                        this.seekBar.setProgress(total);
                        text = TimeFormatter.format(total);
                    } else {
                        this.seekBar.setProgress(0);
                        text = "0:00";
                    }

                    this.setCurrentTimeText(text);
                    total = this.audioService.getDuration();
                    if (total != -1) {
                        text = TimeFormatter.format(total);
                    } else {
                        text = "0:00";
                    }

                    this.setTotalTimeText(text);
                    // Polling starts only while playing; a paused or prepared-but-idle track keeps
                    // a still bar.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only user drags seek the service, and only while it plays this playlist; the
                // time label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && Audio20816.this.audioService != null) {
                            if (Audio20816.this.isPlayingCurrentPlaylist()) {
                                Audio20816.this.audioService.seekTo(progress);
                            }

                            Audio20816.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                // Idle look: disabled bar at 0, play button, 0:00 labels, no-track title, and no
                // blink. The rows redraw so no row still looks current.
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopTitleBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Stores the first fully visible row in the activity's own preferences, with the playlist's
     * player state and current track. -1 (no row fully visible) is saved as 0, and commit writes
     * synchronously before the screen may be killed.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor e = prefs.edit();
                if (e != null) {
                    e.putInt("listIndex", index);
                    if (this.playlist != null) {
                        e.putString("playerState", this.playlist.playerState.name());
                        e.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    e.commit();
                }
            }

        }
    }

    /**
     * Scrolls back to the saved row, 0 when none was saved. The playlist state saved with it is
     * not read here.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(0);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the submenu entries that match the current modes. Any shuffle mode other than
     * SEQUENTIAL checks "on", and OFF or an unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                MenuItem shuffleMenu = shuffleModeMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenu != null) {
                    shuffleMenu.setChecked(true);
                }
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatMenu = repeatModeMenu.findItem(id);
                if (repeatMenu != null) {
                    repeatMenu.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Saves the track info state, the spinner and refresh flags and the title text so onCreate can
     * restore them. The dialog scroll is read from the live view only while the dialog shows;
     * otherwise the last stored value is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Back from the background, an expandable playlist is refreshed from the manager's status:
     * EXPANDED expands again, and SAVED reloads the saved file if it is at most 24 hours old. Any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdConsent.refresh();
            PlaylistStatus playlistStatus = Audio20816_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Cancels a running info lookup with interruption, so its callbacks do not reach a destroyed
     * screen.
     */
    @Override
    public void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The flag is set when the screen is recreated for a configuration change, and onPause clears
     * it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Connects the screen to its services. The cache binds with a fresh receiver, and the playback
     * service binds unless a connection exists or is pending. Each receiver is registered only
     * when its field is null, so repeated starts do not register twice. Last, the controls are
     * painted from whatever state is known before the connection arrives.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindCache(cacheConnection, new AudioCacheServiceReceiver());
        this.playerType = PodcastPreferences.getPlayerType(this);
        // The bind uses the START action with player type 0, and the connection callback then
        // reconciles playlists.
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev27966.app214596.audio.action.START", (Uri)null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
            this.bindService(startIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver only acts on these actions while the service plays this screen's
        // playlist.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.ERROR");
            // The filter also requires the default category, which only intents without categories
            // or with that category match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new Audio20816.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new Audio20816.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Without a connected service this shows the idle look, which the connection callback
        // replaces.
        this.refreshPlaybackState();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager reports it is saving or
     * expanding, stops the cache sync, unbinds playback and unregisters every receiver. The title
     * view and seek bar are dropped so the next start looks them up again, and any refresh spinner
     * is removed.
     */
    @Override
    public void onStop() {
        super.onStop();
        unbindCache();
        if (this.playlistExpandable && !Audio20816_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // unbindService is only called after a bind was asked for, and both flags are cleared so
        // onStart binds again.
        if (this.serviceBound || this.bindRequested) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshMenu();
    }

    /**
     * The scroll position and current track are saved on every pause, since a paused screen may be
     * killed without onStop.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListPosition();
        this.retainingInstance = false;
    }

    /**
     * Handles the player buttons. Next and previous go to the service while it plays this
     * playlist; otherwise they move the local current row and redraw, or toast when there is no
     * playlist. Play, pause and stop need a service.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent msgIntent = null;
            switch(view.getId()) {
                case R.id.next:
                    // The helper also checks the service for null, so the service can be used
                    // inside this branch.
                    if (this.isPlayingCurrentPlaylist()) {
                        msgIntent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(msgIntent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null) {
                        msgIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(msgIntent);
                    }
                    break;
                // Play hands the service this playlist and starts at its current row, or 0 without
                // one. It sends the PLAY intent without binding; the connection from onStart is
                // assumed.
                case R.id.play:
                    if (this.audioService != null) {
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.resumePosition = 0;
                        msgIntent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                        int trackIndex;
                        if (this.playlist != null) {
                            trackIndex = this.playlist.getCurrentIndex();
                        } else {
                            trackIndex = 0;
                        }

                        msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", trackIndex);
                        msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                        this.startService(msgIntent);
                        getEventName();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                // Each tap moves one step through OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                // naming the new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch(repeatMode) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                case R.id.prev:
                    if (this.isPlayingCurrentPlaylist()) {
                        msgIntent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(msgIntent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Any mode other than SEQUENTIAL counts as on, so the tap turns it off.
                case R.id.indicator_shuffle:
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null) {
                        msgIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(msgIntent);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Sets the shuffle mode on both playlists, shuffling on SHUFFLE, then repaints, stores and
     * announces it. Switching to SEQUENTIAL only changes the mode field. An empty or null toast
     * text shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        // The service playlist gets the mode too. It is shuffled only when it does not match the
        // local list, which was just shuffled above; with no local list it is always shuffled.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    if (!servicePlaylist.matches(this.playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        this.updateShuffleIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                // The mode is stored by enum name, which loadSavedShuffleMode reads back with
                // valueOf.
                e.putString("PLAYLIST_MODE", mode.name());
                e.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Sets the repeat mode on the service and on the local playlist, repaints the indicator,
     * stores the mode name and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", mode.name());
                e.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            this.showToast(toast);
        }

    }

    /**
     * Asks the user to let the app change system settings. The rationale dialog's OK opens the
     * platform's write-settings screen for this package with request code 50, and onActivityResult
     * resumes the pending ringtone request from there. Cancel, back or any other answer clears the
     * pending request.
     */
    private void requestWriteSettings(int ringtoneType, int trackIndex) {
        this.pendingRingtoneType = ringtoneType;
        this.pendingTrackIndex = trackIndex;
        String rationale = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(rationale, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case -2:
                        Audio20816.this.pendingRingtoneType = -1;
                        Audio20816.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app214596"));
                        Audio20816.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio20816.this.pendingRingtoneType = -1;
                        Audio20816.this.pendingTrackIndex = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Audio20816.this.pendingRingtoneType = -1;
                Audio20816.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Shows the message in the shared toast; an empty or null message shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Before API 23 (M) the permission is granted at install, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * True only when both the service and the local playlist exist and the service's playlist is
     * the same list as this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null ? this.playlist.isSamePlaylist(this.audioService.getPlaylist()) : false;
    }

    /**
     * Decides whether ringtone actions are offered and allowed; PHONE_TYPE_NONE marks a device
     * with no voice radio.
     */
    private boolean hasPhoneService() {
        TelephonyManager telMgr = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having phone service.
        return telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows an indeterminate spinner in the refresh item. When the menu is not built yet, the wish
     * is remembered for onCreateOptionsMenu.
     */
    private void showRefreshMenu() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }

    }

    /**
     * Removes the spinner and drops any remembered wish.
     */
    private void hideRefreshMenu() {
        if (this.refreshMenuItem != null) {
            this.refreshMenuItem.setActionView(null);
        }

        this.startProgressWhenReady = false;
    }

    /**
     * Picks the tints for the player controls. -1 means "take the text colour of the toolbar
     * theme", so a colour of exactly -1 (opaque white as an int) also selects the theme. The
     * inactive tint is derived from the active one through the theme, and each control found in
     * the layout is recoloured.
     */
    private void applyToolbarTheme(int toolbarColor) {
        if (toolbarColor == -1) {
            int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.primaryTint = ThemeAttrs.getTextColor(ThemeAttrs.getThemeWrapper(this, themeRes));
            }
        } else {
            this.primaryTint = toolbarColor;
        }

        // The inactive tint starts equal to the active one, so a missing toolbar theme leaves both
        // the same.
        this.secondaryTint = this.primaryTint;
        int themeRes = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryTint = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeWrapper(this, themeRes), this.primaryTint);
        }

        ImageView controlButton = (ImageView)this.findViewById(R.id.play);
        if (controlButton != null) {
            controlButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)this.findViewById(R.id.pause);
        if (controlButton != null) {
            controlButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.primaryTint);
        }

        TextView currentTime = (TextView)this.findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryTint);
        }

        controlButton = (ImageView)this.findViewById(R.id.prev);
        if (controlButton != null) {
            controlButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)this.findViewById(R.id.next);
        if (controlButton != null) {
            controlButton.setColorFilter(this.primaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (controlButton != null) {
            controlButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        controlButton = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (controlButton != null) {
            controlButton.setColorFilter(this.secondaryTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)this.findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryTint);
        }

    }

    /**
     * Inflates the menu, pins share as an action or removes it, and keeps refresh only for
     * expandable playlists. A spinner asked for before the menu existed is shown once the refresh
     * item is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            // The item is remembered so showRefreshMenu and hideRefreshMenu can swap its action
            // view later.
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.showRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Handles the options menu. Repeat items need a local playlist. The shuffle items leave retVal
     * false, so the base class also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        Intent triggerIntent = null;
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        switch(item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retVal = true;
                break;
            // The scroll is saved first, so the list returns to it once the expanded playlist
            // arrives.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                retVal = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    this.setRepeatMode(repeatMode, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    this.setRepeatMode(repeatMode, null);
                    retVal = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    this.setRepeatMode(repeatMode, null);
                    retVal = true;
                }
                break;
            // Share text: when the service is prepared it is the now-playing text, plus the
            // address for remote items. Otherwise it is the local current row's description. An
            // empty result falls back to the app's label.
            case R.id.share:
                String shareMeText = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareMeText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        shareMeText = shareMeText.length() > 0 ? shareMeText + " " : shareMeText;
                        shareMeText = shareMeText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareMeText = this.describeNowPlaying(this.playlist.getCurrentItem());
                }

                if (shareMeText.length() == 0) {
                    shareMeText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMeText);
                this.startActivity(intent);
                retVal = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.setShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    triggerIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(triggerIntent);
                }

                retVal = true;
        }

        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Request code 50 is the write-settings screen. With the setting now granted, a complete
     * pending request moves on to the storage permission step; without it, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRingtoneType != -1 && this.pendingTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.pendingRingtoneType, this.pendingTrackIndex);
                }
            } else {
                this.pendingRingtoneType = -1;
                this.pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Applies a pending row once storage permission is granted. Only a non-empty result whose
     * first entry is granted counts, and other request codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type given to requestPermissions. Code 3 (alarm)
        // becomes RingtoneManager.TYPE_ALARM.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The request is cleared on every outcome, including a denial or an unknown code.
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Sets up the screen. It builds the player controls and list, restores the saved state, picks
     * up an auto-play request, and then gets the playlist, either by asking the manager or by
     * building it from resources. Theme tints come last, once every control exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is created here because onStart registers receivers with it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio20816_activity_title);
        ViewStub musicControls = (ViewStub)this.findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            musicControls.setInflatedId(-1);
            View musicControl = musicControls.inflate();
            if (musicControl == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)this.findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list is fixed-size with a linear manager, whose first-visible lookup
        // saveListPosition uses.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appId == -1) {
            this.appId = AppLabels.getAppId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores what onSaveInstanceState stored; gettingTrackInfo marks a lookup that was
        // pending at save time.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.pendingAutoPlay = false;
        Intent intent = this.getIntent();
        // A recreated screen has used its auto-play request already.
        if (intent != null && savedInstanceState == null) {
            // -1 is the default, meaning no row to play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is idle, the playlist is loaded or built now. When it is busy, its
        // answer will arrive as a broadcast, so only the flags are set.
        if (!Audio20816_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio20816_track_types, R.array.Audio20816_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A 24-hour limit normally; 0 while the info dialog shows or a lookup was pending.
                // For example, after rotating with the dialog open, showingTrackInfo is true and
                // the age passed is 0.
                long maxCacheAge = !this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                this.loadPlaylist(maxCacheAge);
            } else {
                // A playlist that needs no expansion is built straight from the four resource
                // arrays with the current modes and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio20816/playlist_5";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio20816_track_files, R.array.Audio20816_track_titles, R.array.Audio20816_track_descriptions, R.array.Audio20816_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = this.getShuffleMode();
                playlistExpander.repeatMode = this.getRepeatMode();
                playlistExpander.ownerClassName = this.getClass().getName();
                this.playlist = playlistExpander.build();
                this.refreshList();
            }
        } else {
            // After recreation the saved flags already hold, so they are only computed on a fresh
            // start.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio20816_track_types, R.array.Audio20816_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // An expansion in progress keeps its spinner across recreation.
            if (Audio20816_PlaylistManager.isExpanding(this)) {
                this.showRefreshMenu();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout mainLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdConsent.showBanner(this, mainLayout);
        Display display = ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * -1 means no swatch; the control colours are still refreshed from the body text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int rgbSwatch, int bodyTextColor) {
        if (rgbSwatch != -1) {
            this.swatchColor = rgbSwatch;
            LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        this.applyToolbarTheme(bodyTextColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdConsent.showBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 shows the track info from the trackInfo fields, and OK or cancel clears
     * showingTrackInfo. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the
     * lookup and removes the dialog, so the next showDialog(3) builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                retVal = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Audio20816.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Audio20816.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                retVal = pd;
                pd.setMessage(this.getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running lookup, cancel leaves the fields and the dialog
                        // instance as they are.
                        if (Audio20816.this.metadataTask != null) {
                            Audio20816.this.metadataTask.cancel(true);
                            Audio20816.this.metadataTask = null;
                            Audio20816.this.trackInfoItem = null;
                            Audio20816.this.removeDialog(3);
                        }

                    }
                });
                break;
            default:
                retVal = super.onCreateDialog(id);
        }

        return retVal;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or starts the lookup for dialog 3 each time it is
     * shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        switch(id) {
            case 2:
                // The dialog keeps its previous contents when it is not meant to show or the view
                // is missing.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section shows its heading, divider and text only for a non-empty value, and
                // hides all three otherwise; the album, year, stream status and description
                // sections repeat this pattern.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied in a post, after layout has measured the
                        // description, so there is height to scroll into.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audio20816.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }

                return;
            case 3:
                // Picks the lookup by item kind. A null item posts the error runnable, a live
                // stream queries its status, an asset opens a file descriptor, and any other item
                // goes to the remote task. The result arrives through callbacks that end in
                // showTrackInfo or the lookup helpers above.
                final AudioItem item = this.trackInfoItem;
                if (item == null) {
                    if (this.handler != null) {
                        this.handler.post(new Audio20816ErrorRunnable(this));
                    }
                } else if (item.type.isLiveStream()) {
                    // A stream already remembered as bad skips the network and shows its item data
                    // with empty status.
                    if (!this.isDifferentFromLastBad(item.uri)) {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        this.trackInfoItem = item;
                        // A stream whose status page is unusable is remembered, so it is not
                        // fetched again.
                        MetadataCallbacks shoutcastTask = new MetadataCallbacks(new Audio20816ResultListener(this, item));
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    }
                } else {
                    this.trackInfoItem = item;
                    // The file's tags show with the item's title and description.
                    TrackInfoCallback listener = new Audio20816TrackInfoCallback(this, item);
                    // Assets live under the playlist folder when it is non-empty. For folder
                    // "audio" and uri "a.mp3", the file opened is "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetLoadTask = new AssetInfoTask(listener);
                        this.metadataTask = assetLoadTask;

                        try {
                            String fname = item.uri;
                            String audioFolder = this.playlist.folder;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                fname = audioFolder + "/" + fname;
                            }

                            // openFd throws an IOException (for example FileNotFoundException)
                            // when the asset cannot be opened as a descriptor. Then the lookup is
                            // cleared and the item is shown with the data it already has.
                            AssetFileDescriptor afd = this.getAssets().openFd(fname);
                            assetLoadTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio20816ShowInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Non-asset files are read by the remote task from the item's address.
                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
        }

    }

    /**
     * Shows dialog 2 for a stream item. The task fields are cleared at once, and the dialog work
     * is posted to the main thread. With real status info, the title gains the current song after
     * two line breaks, and the status lines list online state, listeners, peak, maximum and
     * bitrate. Tag fields are emptied because streams carry none.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.metadataTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio20816.this.removeDialog(3);
                    String shoutcast = "";
                    // ShoutcastInfo.empty() is compared by identity, so only that exact object
                    // counts as "no info".
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        Audio20816.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSep + lineSep + info.getSongTitle() : item.title;
                        // A status of 0 reads offline and any other value online; the listener
                        // counts and bitrate fill the format arguments of their strings.
                        shoutcast = Audio20816.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep + Audio20816.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSep + Audio20816.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSep + Audio20816.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSep + Audio20816.this.getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        Audio20816.this.trackInfoTitle = item.title;
                    }

                    Audio20816.this.trackInfoShoutcast = shoutcast;
                    Audio20816.this.trackInfoArtist = "";
                    Audio20816.this.trackInfoAlbum = "";
                    Audio20816.this.trackInfoYear = "";
                    Audio20816.this.trackInfoDescription = item.description;
                    // Each new info opens scrolled to the top.
                    Audio20816.this.trackInfoScrollY = 0;
                    Audio20816.this.showingTrackInfo = true;
                    Audio20816.this.showDialog(2);
                    Audio20816.this.isDifferentFromLastBad(item.uri);
                }
            });
        }

    }

    // Takes over the service's current track and state when the service plays an equivalent playlist.
    private void adoptServiceState(Playlist newPlaylist) {
        // Takes over the service's current row and state when the service plays an equivalent
        // list. When the service playlist matches the local one, only the state is copied. When it
        // is a different list entirely, nothing is handed over. Either way the service then gets
        // the new playlist with a reset resume point.
        if (this.audioService != null && newPlaylist != null) {
            Playlist lastPlaylist = this.audioService.getPlaylist();
            if (lastPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!lastPlaylist.matches(this.playlist)) {
                    if (!lastPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int currentIndex = lastPlaylist.getCurrentIndex();
                    // The service's index is kept only when it still points at the service's
                    // current item. Otherwise the item is searched in the new list, by item and
                    // then by address; a missing item leaves -1.
                    if (currentIndex == -1 || !AudioItem.areSame(lastPlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current row.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied even when the lists match, so the rows show playing
                // or paused correctly.
                newPlaylist.playerState = this.audioService.getState();
            }

            // Also reached when the service had no playlist, which makes this list the service's.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.resumePosition = 0;
        }
    }

    /**
     * Runs the chosen row action. The item id is the row position and the group id is the action,
     * as set in onCreateItemContextMenu. Handled groups return true, and unknown ones go to the
     * base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is the default item id, so a menu entry without a row goes to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        } else {
            Intent triggerIntent = null;
            switch(item.getGroupId()) {
                case 1:
                    // Ringtone flow: with system settings writable it moves to the storage
                    // permission step; otherwise it first asks for the settings access. The menu
                    // type (1 to 3) travels through both steps.
                    if (this.showRingtoneOption) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.showNotificationOption) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.showAlarmOption) {
                        if (this.canWriteSettings()) {
                            this.setRingtoneWithPermission(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }
                    }
                    break;
                // Shares the row's description, or the app label when that is empty; a missing
                // playlist or row shows a toast instead.
                case 4:
                    if (this.showShareOption) {
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                String shareMeText = this.describeNowPlaying(audioItem);
                                if (shareMeText.length() == 0) {
                                    shareMeText = this.getString(R.string.listening_to, AppLabels.getLabel(this, this.appId));
                                }

                                triggerIntent = new Intent(Intent.ACTION_SEND);
                                triggerIntent.setType("text/plain");
                                triggerIntent.putExtra(Intent.EXTRA_TEXT, shareMeText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (triggerIntent != null) {
                            this.startActivity(triggerIntent);
                        }
                    }
                    break;
                // Opens the progress dialog; onPrepareDialog starts the lookup for the stored
                // item.
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                // Downloads the row and plays it afterwards. The PendingIntent carries a PLAY
                // intent with the row, the playlist id, the manager prefix, the title and a
                // further PendingIntent that reloads the saved playlist. Each PendingIntent gets
                // its own request code from RequestCodes.next(). Live streams and items that
                // cannot be downloaded are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int cacheToken = RequestCodes.next();
                            Playlist servicePlaylist = this.playlist;
                            String trackTitle = audioItem.title;
                            Intent afterIntent = new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY", (Uri)null, this, AudioService.class);
                            afterIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", position);
                            afterIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                            if (servicePlaylist != null) {
                                afterIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_ID", servicePlaylist.id);
                            }

                            afterIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_MANAGER_PREFIX", Audio20816_PlaylistManager.getPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                afterIntent.putExtra("com.mivorio.dev27966.app214596.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio20816_PlaylistManager.createLoadIntent(this, "Audio20816_playlist.json");
                            PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                            afterIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_LOAD_INTENT", loadPending);
                            PendingIntent after = PendingIntent.getService(this, cacheToken, afterIntent, 0);
                            // A null PendingIntent means no play step could be built, so the
                            // download is not started.
                            if (after == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            } else {
                                // A bound cache service is called directly; otherwise the DOWNLOAD
                                // action carries the address and the autoplay intent.
                                if (this.cacheService != null) {
                                    this.cacheService.startDownload(audioItem.uri, false, true, after);
                                } else {
                                    Intent msgIntent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                                    msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", true);
                                    msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT", after);
                                    this.startService(msgIntent);
                                }

                                getEventName();
                                this.getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Downloads without playing, directly or through the DOWNLOAD action with autoplay
                // false.
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                                msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
                                this.startService(msgIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row the way a tap does.
                case 14:
                case 15:
                    this.playTrack(position);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                // Pause and stop (groups 16 and 17) apply only when this row is the current row of
                // the playlist the service is playing; otherwise nothing is sent.
                case 16:
                    if (this.audioService != null) {
                        boolean isPlayingItem = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (!isPlayingItem) {
                            break;
                        }

                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoStart(false);
                        triggerIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(triggerIntent);
                    }
                    break;
                case 17:
                    if (this.audioService != null) {
                        boolean isPlayingItem = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (!isPlayingItem) {
                            break;
                        }

                        this.audioService.resumePosition = 0;
                        this.audioService.setAutoStart(false);
                        triggerIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                        this.startService(triggerIntent);
                    }
                    break;
                // Resets a row's playback. The current playing row is sought to 0, and the cached
                // progress of the row is set to 0 when the cache service is bound. The rows redraw
                // only when something changed.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed = false;
                        boolean isPlayingItem = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (isPlayingItem) {
                            this.audioService.resumePosition = 0;
                            this.audioService.setAutoStart(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            }

                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getItemUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, directly or through the DELETE action.
                case 19:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent msgIntent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                msgIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                                this.startService(msgIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }
    }

    /**
     * Brings each row's cache entry in line with the files and the player, off the main thread. A
     * cached flag is cleared when caching is off or the file is missing. A DOWNLOADED entry
     * becomes cached when its file exists and NONE otherwise. With a service, queued rows start
     * downloading when auto-download is on, and playing or streaming marks move to the row that is
     * really current. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        /**
         * Set by syncCacheState before execute; the task reads the activity's fields from its
         * background thread.
         */
        Audio20816 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                boolean shouldCache = CachePreferences.isCachingEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    Playlist servicePlaylist = this.activity.audioService.getPlaylist();
                    boolean isPlaying = this.activity.playlist.isSamePlaylist(servicePlaylist);
                    // When another list is playing, rows are compared with an empty item, so the
                    // current row should not be found in this list.
                    AudioItem playing = isPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int len = this.activity.playlist.size();

                    // The loop checks for cancellation on each row, so a newer sync or onStop
                    // stops it early.
                    for(int x = 0; x < len && !this.isCancelled(); ++x) {
                        AudioItem item = this.activity.playlist.getItem(x);
                        if (item != null) {
                            String key = item.uri;
                            boolean current = item.matches(playing);
                            if (this.activity.cacheService.containsItem(key)) {
                                CacheItem ci = this.activity.cacheService.getItem(key);
                                if (ci.cached) {
                                    // For example, a cached entry with caching turned off gives
                                    // false here, so the entry is marked not cached and the pass
                                    // reports a change.
                                    if (!(shouldCache && this.activity.isCachedFilePresent(ci.fileName))) {
                                        this.activity.cacheService.setItem(key, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (shouldCache && this.activity.isCachedFilePresent(ci.fileName)) {
                                        this.activity.cacheService.setItem(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                // The state comes from the entry read at the start of this row,
                                // before the updates above.
                                CacheItem.CacheState state = ci.state;
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isPlaying || !current)) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row is marked STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; a stopped service leaves it
                            // unchanged.
                            if (isPlaying && current) {
                                boolean updated = false;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }

                                if (updated && !changed) {
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file reconciliation runs; player marks are left
                    // alone.
                    int len = this.activity.playlist.size();

                    for(int x = 0; x < len && !this.isCancelled(); ++x) {
                        AudioItem item = this.activity.playlist.getItem(x);
                        if (item != null) {
                            String key = item.uri;
                            if (this.activity.cacheService.containsItem(key)) {
                                CacheItem ci = this.activity.cacheService.getItem(key);
                                if (ci.cached) {
                                    if (shouldCache && this.activity.isCachedFilePresent(ci.fileName)) {
                                        continue;
                                    }

                                    this.activity.cacheService.setItem(key, false);
                                } else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (shouldCache && this.activity.isCachedFilePresent(ci.fileName)) {
                                        this.activity.cacheService.setItem(key, true);
                                    } else {
                                        this.activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Redraws only for a finished, uncancelled pass that changed something and a list that
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Passed to bindCache in onStart; it handles the cache service's broadcasts.
     */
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
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so only the newest
        // pass redraws the rows.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED take the manager's last
     * playlist, apply the saved modes, reconcile it with the service and redraw; LOADED also saves
     * it again. NOT_LOADED starts an expansion. An ERROR with ERROR_EXPANDING removes the spinner,
     * and SAVED needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean addCacheRef;
            if ("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The flag is true only with a service whose playlist is missing or the same list,
                // so the hand-over below never runs without a service.
                addCacheRef = false;
                if (Audio20816.this.audioService != null) {
                    Playlist servicePlaylist = Audio20816.this.audioService.getPlaylist();
                    if (servicePlaylist != null && !servicePlaylist.isSamePlaylist(Audio20816.this.playlist)) {
                        addCacheRef = false;
                    } else {
                        addCacheRef = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio20816.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio20816.this.getShuffleMode();
                Playlist servicePlaylist = Audio20816_PlaylistManager.getLastPlaylist();
                if (servicePlaylist != null) {
                    // The manager's object replaces the local playlist; the saved modes win over
                    // whatever it carried.
                    Audio20816.this.playlist = servicePlaylist;
                    Audio20816.this.playlist.repeatMode = repeatMode;
                    Audio20816.this.playlist.shuffleMode = shuffleMode;
                    Audio20816.this.adoptServiceState(Audio20816.this.playlist);
                    Audio20816.this.refreshList();
                    Audio20816.this.updateModeIndicators();
                    Audio20816.this.savePlaylist();
                    if (addCacheRef) {
                        Audio20816.this.audioService.setPlaylist(Audio20816.this.playlist);
                        Audio20816.this.audioService.resumePosition = 0;
                    }

                    Audio20816.this.refreshPlaybackState();
                    if (Audio20816.this.audioService != null && Audio20816.this.isPlayingCurrentPlaylist()
                            && Audio20816.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio20816.this.startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No fresh saved file exists, so the playlist is expanded from resources.
                Audio20816.this.expandPlaylist();
            } else if ("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                addCacheRef = false;
                if (Audio20816.this.audioService != null) {
                    Playlist oldPlaylist = Audio20816.this.audioService.getPlaylist();
                    if (oldPlaylist != null && !oldPlaylist.isSamePlaylist(Audio20816.this.playlist)) {
                        addCacheRef = false;
                    } else {
                        addCacheRef = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Audio20816.this.getRepeatMode();
                Playlist.ShuffleMode newShuffleMode = Audio20816.this.getShuffleMode();
                Playlist lastPlaylist = Audio20816_PlaylistManager.getLastPlaylist();
                if (lastPlaylist != null) {
                    Audio20816.this.playlist = lastPlaylist;
                    Audio20816.this.playlist.repeatMode = repeatMode;
                    Audio20816.this.playlist.shuffleMode = newShuffleMode;
                    Audio20816.this.adoptServiceState(Audio20816.this.playlist);
                    Audio20816.this.refreshList();
                    Audio20816.this.updateModeIndicators();
                    if (addCacheRef) {
                        Audio20816.this.audioService.setPlaylist(Audio20816.this.playlist);
                        Audio20816.this.audioService.resumePosition = 0;
                    }
                }

                // The spinner is removed even when the manager had no playlist to hand back.
                Audio20816.this.hideRefreshMenu();
            } else if ("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev27966.app214596.Audio20816.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException when the STATUS extra names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch(playlistStatus) {
                        case ERROR_EXPANDING:
                            Audio20816.this.hideRefreshMenu();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev27966.app214596.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Mirrors the service's broadcasts in the controls, ignoring all of them unless the service
     * plays this screen's playlist. State changes set the buttons, blink, bar and title; position,
     * now-playing text and errors update the bar or title directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio20816.this.isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED".equals(action)) {
                    String name = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                    // The STATE extra must hold a PlaybackState name; valueOf throws
                    // NullPointerException for a missing extra and IllegalArgumentException for an
                    // unknown name.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(name);
                    switch(playbackState) {
                        case Paused:
                            Audio20816.this.updatePlayPauseButtons(false);
                            Audio20816.this.startTitleBlink();
                            break;
                        case Playing:
                            // Playing repaints everything from the service, which also starts the
                            // one-second polling.
                            Audio20816.this.refreshPlaybackState();
                            Audio20816.this.updatePlayPauseButtons(true);
                            Audio20816.this.stopTitleBlink();
                            break;
                        // Preparing shows the new title and the pause button, and resets the bar
                        // and time before the track starts.
                        case Preparing:
                            if (Audio20816.this.audioService != null) {
                                String audioTitle = Audio20816.this.audioService.getNowPlayingText();
                                Audio20816.this.setTrackTitle(audioTitle);
                            }

                            Audio20816.this.updatePlayPauseButtons(true);
                            Audio20816.this.stopTitleBlink();
                            if (Audio20816.this.seekBar != null) {
                                Audio20816.this.seekBar.setProgress(0);
                            }

                            Audio20816.this.setCurrentTimeText("0:00");
                            break;
                        // The seek bar may have been dropped by onStop, so it is looked up again.
                        // The title is cleared unless it already reads no-track.
                        case Stopped:
                            if (Audio20816.this.seekBar == null) {
                                Audio20816.this.seekBar = (SeekBar)Audio20816.this.findViewById(R.id.seekbar);
                            }

                            if (Audio20816.this.seekBar != null) {
                                Audio20816.this.seekBar.setProgress(0);
                            }

                            Audio20816.this.setCurrentTimeText("0:00");
                            Audio20816.this.updatePlayPauseButtons(false);
                            Audio20816.this.stopTitleBlink();
                            if (Audio20816.this.statusText != null && !Audio20816.this.statusText.equals(Audio20816.this.getString(R.string.no_track))) {
                                Audio20816.this.setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows so the current row's look follows the
                    // player.
                    RecyclerView.Adapter adapter = Audio20816.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio20816.this.seekBar != null) {
                        // The SEEK_POSITION extra defaults to 0 when it is missing.
                        int progress = intent.getIntExtra("com.mivorio.dev27966.app214596.extra.SEEK_POSITION", 0);
                        Audio20816.this.seekBar.setProgress(progress);
                        Audio20816.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.NOW_PLAYING_TEXT");
                    // Empty text shows no-track. Real text is replaced by an empty title while the
                    // service is stopped and the title shows something other than no-track.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = Audio20816.this.getString(R.string.no_track);
                    } else if (Audio20816.this.audioService != null && Audio20816.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio20816.this.statusText != null && !Audio20816.this.statusText.equals(Audio20816.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }

                    Audio20816.this.setTrackTitle(nowPlaying);
                } else if ("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev27966.app214596.broadcast.ERROR".equals(action)) {
                    // A non-null error message replaces the title; null leaves it as it is.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Audio20816.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }

    static {
        // Runs once when the class loads; every instance shares the checker, and defaultEnabled
        // starts true.
        parentChecker = new MivorioActivity.ParentChecker();
        defaultEnabled = true;
    }
}
