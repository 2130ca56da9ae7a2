/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to AudioService by starting it with action
 * intents. When the resource arrays mark the playlist as expandable, a playlist manager service
 * supplies it: its PLAYLIST_LOADED, PLAYLIST_NOT_LOADED and PLAYLIST_EXPANDED broadcasts swap in a
 * new playlist and pass it on to the audio service. onStart binds the audio and cache services and
 * registers three local receivers, and onStop undoes all of this, so service callbacks and
 * broadcasts only arrive between those two calls. Audio broadcasts drive the seek bar, buttons and
 * title, and a CacheSyncTask brings each row's cache state in line with the files on disk and the
 * player.
 */
package com.mivorio.dev27966.app214596;

import android.Manifest;
import android.app.AlertDialog;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons, as the row-click listener that starts a
 * track, and as the builder of each row's context menu. Group ids and item ids from that menu come
 * back in onContextItemSelected.
 */
public class Audio20812 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    /**
     * saveListState and restoreListScroll use the layout manager to store and restore the first
     * fully visible row.
     */
    protected LinearLayoutManager layoutManager;

    // Member variables that handle configuration changes
    private boolean retainingConfig;

    private CacheHelper cacheHelper;
    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected. bindRequested turns true whenever
     * bindService is called, from onStart or playTrackAt. onStop unbinds if either flag is set and
     * then clears both, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * A connection runs the steps below in order: take the service from the binder, refresh the
     * seek bar and blink, reconcile the two playlists, then honour any auto-play request. The
     * auto-play step needs the reconciled playlist, because playTrackAt hands that playlist to the
     * service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            // The service comes from the binder's reference and may be null, which is why each
            // later step tests audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is paused on this screen's playlist makes the current-time text blink
            // straight away, the same as a Paused broadcast would.
            if ((audioService != null) &&
                    (isPlayingThisPlaylist()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            // If the service's playlist has no items in it, initialize it
            if ((playlist != null) && (audioService != null)) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, receives this screen's playlist,
                // with its resume position reset to 0 and auto start turned off.
                if ((audioPlaylist == null) || (audioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                }
                else {
                    // Use the audio service playlist.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);

                        // Update the adapter's playlist reference
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // Start a track that was requested before the service was bound
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Both icons are redrawn from getShuffleMode and getRepeatMode, which read the saved
            // preferences before they look at any playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only serviceBound is cleared here. bindRequested stays set, so onStart does not bind
            // again until onStop has reset both flags.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Once the cache service is connected, it is told which data file to use and is asked to merge
     * and delete the file named after this class. A cache sync then runs, because CacheSyncTask
     * skips all of its work while cacheService is null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio20812_cache.dat");
            syncCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Dropping cacheHelper along with the binding means nothing keeps a helper tied to
            // a lost cache service.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each receiver is created and registered in onStart only when its field is null, and onStop
     * unregisters it and sets the field back to null. This keeps each one registered at most once
     * per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // An AsyncTask that synchronizes the cache state of the playlist's items
    // with the cache service
    private CacheSyncTask cacheTask;
    /**
     * doInBackground runs on a worker thread and reads the activity's playlist and services
     * through the activity field. It returns a Boolean telling whether any cache item changed.
     * onPostExecute then runs on the main thread and refreshes the adapter only when that Boolean
     * is true.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * syncCacheState must assign this field before execute, because doInBackground reads it
         * without a null check.
         */
        Audio20812 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // This flag turns true whenever a cache item's cached flag or status is written, and
            // it becomes the task's result.
            boolean needDataSetChanged = false;

            final Playlist playlist = activity.playlist;
            if (playlist != null) {
                if (activity.cacheService != null) {
                    // With caching turned off, checkFiles is false, so every item marked cached is
                    // unmarked and every DOWNLOADED item is reset to NONE, whether or not its file
                    // exists.
                    boolean checkFiles = CachePreferences.isCachingEnabled();
                    boolean autoCacheEnabled = CachePreferences.isAutoDownloadEnabled();

                    if (activity.audioService != null) {
                        Playlist audioPlaylist = activity.audioService.getPlaylist();
                        boolean samePlaylist = activity.playlist.isSamePlaylist(audioPlaylist);
                        // When the service plays another playlist, the comparison uses
                        // AudioItem.empty() instead. The current-item branch below also requires
                        // samePlaylist, so no row then takes on a player state.
                        AudioItem item = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                        int playlistSize = activity.playlist.size();
                        // Cancelled is checked before each row. When syncCacheState cancels this
                        // task for a newer one, the loop therefore stops between rows and does not
                        // finish the whole playlist.
                        for (int i = 0; i < playlistSize; i += 1) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem playlistItem = activity.playlist.getItem(i);
                            if (playlistItem != null) {
                                String mediaUrl = playlistItem.uri;
                                boolean isCurrentItem = playlistItem.matches(item);

                                // If the cache item exists, make sure the cache state
                                // is consistent with the file's cached status.
                                if (activity.cacheService.containsItem(mediaUrl)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                                    // An item marked cached keeps that mark only when file checks
                                    // are on and its file exists. For example, with caching on and
                                    // the file deleted, it is unmarked and the rows refresh.
                                    if (cacheItem.cached) {
                                        if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                            activity.cacheService.setItem(mediaUrl, false);
                                            needDataSetChanged = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Only mark it cached when the file is checked and present
                                        if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setItem(mediaUrl, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                        }
                                        needDataSetChanged = true;
                                    }

                                    // If auto caching is on and it's queued, start the download.
                                    // If it's playing but isn't the current item, mark it stopped.
                                    CacheItem.CacheState cacheState = cacheItem.state;
                                    // With auto download on, a QUEUED item starts downloading only
                                    // when it is downloadable and is not a live stream. Any other
                                    // QUEUED item stays queued.
                                    if (autoCacheEnabled && (cacheState == CacheItem.CacheState.QUEUED)) {
                                        if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                            activity.cacheService.download(playlistItem.uri);
                                        }
                                    }
                                    else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                        // If we're not playing this item, or we're not on this item's playlist, stop it.
                                        if (!samePlaylist || !isCurrentItem) {
                                            activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STOPPED);
                                            needDataSetChanged = true;
                                        }
                                    }
                                }

                                // Reflect the player's state on the current item
                                if (samePlaylist && isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.STREAMING);
                                            needDataSetChanged = true;
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PLAYING);
                                            needDataSetChanged = true;
                                        }
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.PAUSED);
                                        needDataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    else {
                        // Without a bound audio service, only the file checks run: no queued
                        // downloads start and no row takes a player state.
                        int playlistSize = activity.playlist.size();
                        for (int i = 0; i < playlistSize; i += 1) {
                            if (isCancelled()) {
                                break;
                            }

                            AudioItem playlistItem = activity.playlist.getItem(i);
                            if (playlistItem != null) {
                                String mediaUrl = playlistItem.uri;

                                // If the cache item exists, make sure the cache state
                                // is consistent with the file's cached status.
                                if (activity.cacheService.containsItem(mediaUrl)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(mediaUrl);
                                    if (cacheItem.cached) {
                                        if (!(checkFiles && activity.cachedFileExists(cacheItem.fileName))) {
                                            activity.cacheService.setItem(mediaUrl, false);
                                            needDataSetChanged = true;
                                        }
                                    }
                                    else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        // Only mark it cached when the file is checked and present
                                        if (checkFiles && activity.cachedFileExists(cacheItem.fileName)) {
                                            activity.cacheService.setItem(mediaUrl, true);
                                        }
                                        else {
                                            activity.cacheService.setItemStatus(mediaUrl, CacheItem.CacheState.NONE);
                                        }
                                        needDataSetChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Update the UI to reflect any modifications
            return needDataSetChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The cast holds because doInBackground returns only a boolean. Cancellation is tested
            // again, since a cancel can arrive after the background work has finished.
            Boolean okToUpdate = (Boolean) result;
            if (!isCancelled() && okToUpdate && (activity.recyclerView != null)) {
                // Make list reflect current state of playlist
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Status text to apply to the playlist display
    private String statusText;
    /**
     * swatchColor is taken from the toolbar swatch and used as the background of the music
     * controls.
     */
    private int swatchColor;

    // Which player is used when playing
    private PlayerType streamMode = PlayerType.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * normalColor tints the buttons and time and title texts. accentColor tints the shuffle and
     * repeat icons while their modes are off. applyThemeColors replaces both defaults.
     */
    private int normalColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * These flags decide which items onCreateItemContextMenu adds, and onContextItemSelected
     * checks them again before it acts.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    private static boolean enabled = true;
    /**
     * The static initializer builds the checker once for the class. isParentReachable then passes
     * it this activity and the "material" key.
     */
    private static ParentChecker parentChecker;

    // Static initialization
    static {
        parentChecker = new ParentChecker();
    }

    // Field for scrolling track info description into place
    int trackInfoScrollY;

    // Track info for the currently displayed item
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * pendingItem is the item whose info is being fetched and pendingTask is the task fetching it.
     * showTrackInfo, hideLoadingDialog, the progress dialog's cancel and onDestroy clear them.
     * pendingItem is saved with the instance state, and a restored one makes onCreate treat track
     * info as showing.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before the menu's refresh item exists. onCreateOptionsMenu
     * reads it and shows the spinner once the item is there. It is saved across recreation.
     */
    private boolean startProgressPending;
    /**
     * The options menu keeps its refresh item only while this is true. onCreate sets it when the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onCreate loads or builds the playlist, whether onStop saves it, and whether
     * onRestart checks for updates.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private Playlist playlist;
    private Toast toast = null;

    /**
     * -1 means the id has not been looked up yet. onCreate fills it once, and the share actions
     * use it for the app label.
     */
    int appId = -1;

    /**
     * pendingRequestCode holds the sound-type code (1 ringtone, 2 notification, 3 alarm) and
     * pendingPermissionCode holds the row position. Both are -1 when no request is open, and every
     * outcome of the dialogs or the permission result sets them back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionCode = -1;

    /**
     * Lower-casing the fixed prefix gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Each tick swaps the current-time view between visible and invisible. startTitleBlink runs it
     * while playback is paused, and resetTitleBlink stops it.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    boolean showingTrackInfo;
    /**
     * Starting at false makes the first tick hide the view and set the flag to true, so the second
     * tick shows it again.
     */
    private boolean titleVisible = false;

    /**
     * The handler is created with the activity on the main thread, so the runnables posted to it
     * update views on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * -1 means no track was requested. onCreate reads the requested index from the intent, and
     * onServiceConnected or refreshList uses it once and resets it.
     */
    private int autoPlayTrack = -1;

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Stopping the blinker alone could leave the time hidden after an odd number of ticks, so the
     * view is also forced visible.
     */
    private void resetTitleBlink() {
        if ((titleBlinker != null) && (currentTimeView != null)) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A backColor of -1 means there is no swatch, so the controls keep their background.
     * themeColor goes to applyThemeColors, where -1 means the toolbar theme's text color is used.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int themeColor) {
        if (backColor != -1) {
            swatchColor = backColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }
        }

        // Tint the controls with the toolbar's text color
        applyThemeColors(themeColor);
    }

    /**
     * The updater reposts itself every 1000 ms only while the service reports playing, so a pause
     * or stop ends the cycle after one more update. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adds the URI for
     * remote items, and passes the result through R.string.listening_to. A null item or empty
     * parts still go through that string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                text = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // For example, a title "Song" with album "A", no artist and year "2001" gives
                // "Song (A, 2001)". A title with only an artist gives "Song (Artist)".
                if (hasAlbum || hasArtist || hasYear) {
                    text += " (";

                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }

                    text += ")";
                }

                // A remote item gets its URI appended after a space, for example "Song (A) "
                // followed by the URI.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                // With no title, only the URI is used, and it is never treated as remote text.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, so callers pass only TYPE_ALARM, TYPE_NOTIFICATION or
     * TYPE_RINGTONE.
     */
    private String getTypeLabel(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE counts as a
        // device without it.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 (M) the write-settings grant is taken as given, and from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * The code and position are stored first, so the dialog callbacks and
     * onRequestPermissionsResult can find them later. With storage permission already granted, the
     * sound is set at once. For example, code 2 and position 5 lead to setAsRingtone(5,
     * TYPE_NOTIFICATION), and both fields return to -1.
     */
    private void requestPermissionFor(final int ringtoneType, final int position) {
        pendingRequestCode = ringtoneType;
        pendingPermissionCode = position;

        // Without the grant, the rationale dialog is shown when the system asks for one. Otherwise
        // the permission is requested directly with ringtoneType as the request code, and
        // onRequestPermissionsResult maps that code back to a sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK requests the permission using the stored code. Cancel, any other button, or a
                // back-press clear both pending fields, so a later result for that code does
                // nothing.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Audio20812.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingPermissionCode = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The user cancelled the dialog.
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                // ringtoneType is an app-defined int constant. The callback method gets the
                // result of the request.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // Permission has already been granted
            switch (ringtoneType) {
                // Codes 1, 2 and 3 match the context menu's ringtone, notification and alarm
                // groups. Any other code sets nothing, but the pending fields are still cleared.
                case 1:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Shows an explanation first. OK opens the system write-settings screen for this package using
     * request code 50, and onActivityResult continues from there with the same stored code and
     * position.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPermissionCode = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Prompt the user once explanation has been shown
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data URI names this app's package, so the settings screen
                                // opens on this app's own switch.
                                intent.setData(Uri.parse("package:com.mivorio.dev27966.app214596"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The user cancelled the dialog.
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 matches the request in requestWriteSettings. If writing is now allowed and both
        // pending values are set, the flow moves on to the storage permission step. If not, the
        // request is dropped. super receives every code either way.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingPermissionCode != -1)) {
                        requestPermissionFor(pendingRequestCode, pendingPermissionCode);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionCode = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in this order: storage mounted, playlist present, valid index, not a live stream,
     * and telephony for the ringtone type. Only then does SetRingtoneService start with the item,
     * the playlist folder and the type. Each failed check shows a long toast instead.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }

                if (item != null) {
                    // Check if item is a stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which value. A
     * back-press or outside tap calls the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * age is passed as the manager's maximum age in milliseconds. 86400000 is 24 × 60 × 60 × 1000,
     * one day. PlaylistManagerReceiver handles the load outcomes.
     */
    private void loadPlaylistFile(long age) {
        Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.LOAD",
                null, this, Audio20812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20812_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * The builder's playlist, with the current shuffle and repeat modes and this class as owner,
     * is stored as the manager's current playlist before the service starts. The service then
     * expands it from the four resource arrays and saves it to the JSON file. The refresh spinner
     * stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio20812_PlaylistManager.class);
        Playlist.PlaylistExpander playlistBuilder
                = new Playlist.PlaylistExpander(Audio20812.this);
        playlistBuilder.path = "Audio20812/playlist_3";
        playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio20812_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID", R.array.Audio20812_track_files);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio20812_track_titles);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio20812_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio20812_track_types);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20812_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the screen's playlist,
     * is passed to the audio service and refreshes the rows. A missing playlist starts an
     * expansion. An expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is worked out before the field is replaced, because it compares the
                // service's playlist with the old one. A service with no playlist also counts as
                // current.
                boolean audioServicePlaylistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // Both modes are read before the swap, so the loaded playlist takes the modes
                // saved in preferences rather than those stored in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The local variable shadows the field, so the field is set through
                // Audio20812.this.
                Playlist playlist = Audio20812_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio20812.this.playlist = playlist;
                    Audio20812.this.playlist.repeatMode = repeatMode;
                    Audio20812.this.playlist.shuffleMode = shuffleMode;
                    updateAudioPlaylist(Audio20812.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Resave it with the changed data
                    savePlaylist();

                    // The playlist is saved again just above, so the file keeps the modes applied
                    // here. When the service was on this playlist, it gets the new object and its
                    // resume position goes back to 0.
                    if (audioServicePlaylistIsCurrent) {
                        audioService.setPlaylist(Audio20812.this.playlist);
                        audioService.resumePosition = 0;
                    }

                    updateSeekBar();
                    if ((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it, and that result
                // comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Works like the loaded case but does not save again, since the expansion was
                // asked to save. The spinner is hidden even when no playlist came back.
                boolean audioServicePlaylistIsCurrent = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio20812_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio20812.this.playlist = playlist;
                    Audio20812.this.playlist.repeatMode = repeatMode;
                    Audio20812.this.playlist.shuffleMode = shuffleMode;
                    updateAudioPlaylist(Audio20812.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioServicePlaylistIsCurrent) {
                        audioService.setPlaylist(Audio20812.this.playlist);
                        audioService.resumePosition = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string is parsed with PlaylistStatus.valueOf, which throws
                // IllegalArgumentException for a name the enum lacks. Only ERROR_EXPANDING changes
                // the screen, by hiding the spinner.
                String statusText = intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:

                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered through bindCache in onStart. Every cache broadcast refreshes the rows at once
     * and then starts a new sync for the states the sync derives.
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
        // An older sync is cancelled first. It stops at its next row check and its result is
        // dropped in onPostExecute, so only the newest task updates the rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Repeat and shuffle modes live in this named private file. The list position uses the
     * activity's own preferences instead, through getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app214596.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The missing-key default is OFF, so the result is null only when no preferences object comes
     * back. A stored name that is not a RepeatMode makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode =
                    Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE",
                                    Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Works like loadRepeatPref with the "PLAYLIST_MODE" key and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode =
                    Playlist.ShuffleMode.valueOf(
                            prefs.getString("PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * The saved preference wins. The playlist, then the service, then OFF are used only when
     * loadRepeatPref returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same order as getRepeatMode, ending with SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Scrolls to the row stored under "listIndex", or to row 0 when nothing is stored. It runs
     * from refreshList each time the adapter gets a playlist.
     */
    private void restoreListScroll() {
        int listIndex = 0;
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's player
     * state name and current index. commit writes synchronously, so the values are on disk before
     * onPause returns.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }

        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putInt("listIndex", pos);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service object exists and holds the same playlist, whatever its playback
     * state. Paused and stopped services on this playlist count too.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The file name is the cached file's full path. A null or empty one, or an unbound cache
     * service, counts as missing.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(fileName).exists();
    }

    /**
     * The view is looked up on first use and then kept. onStop does not clear this field, unlike
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is stored before the view is touched, so the text is saved in onSaveInstanceState
     * and compared against no_track even when no title view exists yet.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Resolves normalColor from the argument, or from the toolbar theme's text color when the
     * argument is -1. accentColor is the theme's inactive color derived from normalColor, or
     * normalColor itself when the toolbar theme attribute does not resolve. Buttons and texts take
     * normalColor, and the shuffle and repeat icons take accentColor.
     */
    private void applyThemeColors(int defaultTextColor) {
        if (defaultTextColor == -1) {
            int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                normalColor = ThemeAttrs.getTextColor(ThemeAttrs.getThemeWrapper(this, themeId));
            }
        } else {
            normalColor = defaultTextColor;
        }

        // A themeId of 0 means the attribute did not resolve, so the accent stays equal to
        // normalColor and the off-state icons are not dimmed.
        accentColor = normalColor;
        int themeId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeAttrs.getInactiveColor(ThemeAttrs.getThemeWrapper(this, themeId), normalColor);
        }

        ImageView playView = (ImageView) Audio20812.this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) Audio20812.this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) Audio20812.this.findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(normalColor);
        }

        TextView currentTimeView = (TextView) Audio20812.this.findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(normalColor);
        }

        ImageView prevView = (ImageView) Audio20812.this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView) Audio20812.this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) Audio20812.this.findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(normalColor);
        }
    }

    /**
     * Sets up the toolbar, the control stub, button listeners and the list, restores saved state,
     * then picks how the playlist is obtained. Services are not bound here, since onStart does
     * that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio20812_activity_title);

        // The stub is inflated with the music controls layout. With NO_ID as the inflated id, the
        // inflated root keeps whatever id its own layout gives it. A null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control found is routed to onClick, which tells them apart by view id. Missing
        // controls are skipped.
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

        ImageButton btnPrev = (ImageButton) findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }

        ImageButton btnNext = (ImageButton) findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        ImageButton btnRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1) {
            appId = AppLabels.getAppId(this);
        }

        // The local flag shadows the field. A restored pendingItem turns only the local flag true,
        // and it still counts when the load age is chosen below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            // The key must match the one written in onSaveInstanceState for the value to survive
            // recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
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
                setTrackTitleText(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // A recreated screen has used its auto-play request already.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, the resource arrays decide the path. An expandable playlist is
        // loaded from its file, with a maximum age of 0 while track info is showing and one day
        // otherwise. Anything else is built straight from the arrays and shown.
        if (!Audio20812_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio20812_track_types,
                    R.array.Audio20812_track_files);
            if (playlistExpandable) {
                // Load the saved expanded playlist, or expand it if it's missing
                needRefreshAction = true;

                loadPlaylistFile((this.showingTrackInfo || showingTrackInfo) ? 0L : 86400000L);
            } else {
                // No ability to expand, so use as-is
                Playlist.PlaylistExpander playlistBuilder
                        = new Playlist.PlaylistExpander(Audio20812.this);
                playlistBuilder.path = "Audio20812/playlist_3";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.fromResources(this,
                        R.array.Audio20812_track_files, R.array.Audio20812_track_titles,
                        R.array.Audio20812_track_descriptions, R.array.Audio20812_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshList();
            }
        } else {
            // While the manager is busy, only a first creation works out expandability. The
            // spinner is shown only while an expansion is running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio20812_track_types,
                        R.array.Audio20812_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio20812_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdConsent.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until onToolbarSwatchReady supplies a color of
        // its own.
        applyThemeColors(-1);
    }

    /**
     * Id 2 builds the track info dialog around a freshly inflated view kept in trackInfoView. Id 3
     * builds an indeterminate progress dialog shown during a lookup. Any other id goes to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: { // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog by OK or cancel clears the flag, so saved
                                // state does not reopen it.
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
            case 3: { // loading track info
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup, clears its state and
                        // removes the dialog, so the next showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Looks up the seek bar again on each call. It is enabled only while the service holds this
     * playlist, showing position, duration and title once the service is prepared. Otherwise the
     * controls reset to the no-track state and the rows refresh.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view has not been looked up, when there
                    // is no status, or when it still shows no_track. An error or now-playing text
                    // from a broadcast stays. playTrackAt clears trackTitleView so that this check
                    // passes.
                    if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    String currentTime;
                    // A position of -1 shows progress 0 and "0:00".
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        currentTime = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTimeText(currentTime);

                    int totalDuration = audioService.getDuration();
                    String totalTime = "0:00";
                    if (totalDuration != -1) {
                        totalTime = TimeFormatter.format(totalDuration);
                    }
                    setTotalTimeText(totalTime);
                    // The progress updater is started only while playing, and it reposts itself
                    // from there.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and only while the service holds this
                        // playlist. Progress set by the updater or by broadcasts never seeks. The
                        // time text follows the drag whenever a service exists.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String currentTime = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTime);
                            }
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
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Share is kept as an action-bar icon while shareMenuVisible is set. The refresh item is kept
     * only when needRefreshAction is set, and an earlier spinner request from startProgressPending
     * is applied now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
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

        // If the playlist can be refreshed, have a refresh item in the menu
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdConsent.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup task is cancelled and the service reference dropped. The binding itself was
     * already released in onStop.
     */
    @Override
    public void onDestroy() {
        // Cancel any background operations
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        // Dump the service
        audioService = null;

        super.onDestroy();
    }

    /**
     * The list position is saved on every pause, so restoreListScroll can return to it later.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();
        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keys mirror those read in onCreate. The track info scroll offset is read from the live
     * dialog only while it is showing, and otherwise the key is left out and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * For id 2, each info section (artist, album, year, Shoutcast text, description) shows its
     * heading, line and text only when its value is non-empty, and is hidden otherwise. For id 3,
     * the lookup for pendingItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: { // track info
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoTitleView != null) {
                            // A null or empty title shows the track_has_no_title string.
                            String title = getString(R.string.track_has_no_title);
                            if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                                title = trackInfoTitle;
                            }
                            trackInfoTitleView.setText(title);
                        }

                        // Artist
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Album
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Year
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Shoutcast Info
                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        // Description
                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // Scroll into place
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
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            }
            case 3: { // loading track info
                // A live stream is queried for Shoutcast metadata unless its URI equals
                // lastBadHtml, which shows empty info at once. An asset is read through an
                // AssetInfoTask, and anything else is fetched as a URL.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // isNewBadHtml is false for a null URI or one equal to lastBadHtml. Such a
                        // stream skips the query and shows ShoutcastInfo.empty().
                        if (isNewBadHtml(item.uri)) {
                            // Get the stream's Shoutcast metadata, then show it
                            pendingItem = item;

                            // A stream whose status page is unusable is remembered, so it isn't
                            // queried again.
                            MetadataCallbacks.Listener callbacks = new Audio20812ResultListener(Audio20812.this, item);

                            MetadataCallbacks task = new MetadataCallbacks(callbacks);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            // Show that it's got no metadata
                            showTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Get the metadata for it, then show it
                        pendingItem = item;

                        // Without tags the item's own title and description show. Shoutcast
                        // text is cleared and the dialog opens scrolled to the top.
                        TrackInfoCallback callbacks = new Audio20812TrackInfoCallback(Audio20812.this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);
                            pendingTask = task;
                            String assetFilename = item.uri;
                            String assetRoot = playlist.folder;
                            // For example, folder "music" and URI "a.mp3" open "music/a.mp3". A
                            // null or empty folder opens the URI alone.
                            if ((assetRoot != null) && !"".equals(assetRoot)) {
                                assetFilename = assetRoot + "/" + assetFilename;
                            }
                            try {
                                // openFd throws IOException for an asset it cannot open. The
                                // lookup state is then cleared and the item's own info is shown
                                // through a posted runnable.
                                task.execute(getAssets().openFd(assetFilename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio20812ShowInfoRunnable(Audio20812.this, item));
                                }
                            }
                        } else {
                            // It's a URL
                            RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else if (handler != null) {
                    handler.post(new Audio20812ErrorRunnable(Audio20812.this));
                }
                break;
            }
        }
    }

    /**
     * The radio items are re-checked each time the menu opens. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than ONE_TRACK or ALL_TRACKS checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int checkedId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * SEQUENTIAL, and any other value, draw the shuffle icon in the dimmer accent tint. SHUFFLE
     * keeps the current drawable and uses normalColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton btnShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    btnShuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btnShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btnShuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The activity's playlist is shuffled when SHUFFLE is chosen. The service's playlist gets the
     * mode too, but is shuffled only when it does not match the activity's, so one shared playlist
     * is not shuffled twice. The mode is then saved, and getShuffleMode reads it back from there.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Set the activity's playlist's shuffle mode and update the UI
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the audio service's playlist's shuffle mode as well
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write mode to prefs
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * OFF draws the repeat icon in accent, ONE_TRACK draws the repeat-one icon in normalColor, and
     * ALL_TRACKS draws the repeat icon in normalColor. The last color filter set is the one that
     * shows.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView btnRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            switch (repeatMode) {
                case OFF:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    btnRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    btnRepeat.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    btnRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btnRepeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through setRepeatMode, and the activity's playlist through its
     * field. The saved preference is what getRepeatMode returns from then on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Set the audio service's playlist's repeat mode as well
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Set the activity's playlist's repeat mode and update the UI
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Write mode to prefs
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One Toast is created and reused, so quick repeated taps change its text rather than stacking
     * separate toasts.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Refresh saves the list position and then expands the playlist again. Stop sends the stop
     * action when a service exists. The repeat items act only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
            // The share text is built from the service's now-playing text, unless it is empty or
            // no_track, with the URI added for a remote current item. Without a prepared service,
            // the playlist's current item is used. Empty text falls back to listening_to with the
            // app label.
            case R.id.share:
                String nowPlaying = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null) {
                        if ((title.length() > 0)
                                && !title.equals(getString(R.string.no_track))) {
                            nowPlaying += getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The pause button shows only when playing is true and the service holds this playlist.
     * Otherwise play shows, so exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Play hands this playlist to the service and sends its current index, or 0 when there is no
     * playlist. Previous and next go to the service when it holds this playlist, and otherwise
     * only move the local index and refresh the rows. Repeat cycles OFF, then ONE_TRACK, then
     * ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            switch (getRepeatMode()) {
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

    /**
     * Sets the playlist index, then checks that the adapter has an item at that position before
     * anything else happens. The service gets the playlist and a play intent carrying the index.
     * If it is not bound, the same intent is used to bind. If it is, the seek bar refreshes at
     * once.
     */
    private void playTrackAt(int position) {
        // Set current track in the playlist
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Get the item at the current position
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", position);
                startService(playIntent);
                // Clearing the cached title view makes the next updateSeekBar replace the title
                // with the service's now-playing text.
                trackTitleView = null;

                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * The adapter is created on the first call and only given the new playlist after that. An
     * auto-play request plays only when the service is stopped, or paused on another playlist. For
     * example, request 3 with the service paused on this same playlist plays nothing, and the
     * request is still dropped.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio20812));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // Start a requested track once the playlist is available
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request the method returns here, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * The manager saves whichever playlist is stored as its current one, so the playlist is set
     * before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.action.SAVE",
                null, this, Audio20812_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20812_playlist.json");
        Audio20812_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the service holds a different playlist that matches neither the activity's nor the new
     * one, it is left alone. Otherwise the service's current item is found again in the new
     * playlist, first by item and then by URI, its state is copied over, and the service gets the
     * new playlist. For example, an item at index 4 found at 6 becomes index 6.
     */
    private void updateAudioPlaylist(Playlist newPlaylist) {
        // Hand the playlist to the audio service, keeping its current track
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = audioPlaylist.getCurrentIndex();
                    // The index is looked up again when it is -1 or no longer points at the item
                    // the service is playing. Without a current item it stays -1, and the new
                    // playlist keeps its own index.
                    if ((index == -1) || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20812_activity_title);
    }

    /**
     * The group id carries the action and the item id carries the row position, and
     * onContextItemSelected reads both back. The ringtone entry also needs telephony. An invalid
     * position adds nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * An item id of -1 does not come from a row, so super handles it. Otherwise the group selects
     * the action for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();

        boolean handled = true;
        switch (group) {
            // Setting pendingItem before showDialog(3) lets onPrepareDialog start the lookup for
            // this row.
            case 6: { // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        pendingItem = audioItem;

                        showDialog(3);
                    }
                }
                break;
            }
            // The write-settings grant is obtained first, then the storage permission, and then
            // the ringtone is set for this row.
            case 1: // ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionFor(1, position);
                    }
                    else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2: // notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionFor(2, position);
                    }
                    else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3: // alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionFor(3, position);
                    }
                    else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlaying = getNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
                            }
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Builds a play intent for this row with its index, playlist id, manager prefix and
            // title, together with a pending intent that reloads the playlist file. Both are
            // wrapped in pending intents with fresh request codes. The cache service then
            // downloads the file with that play intent attached, either directly or through a
            // DOWNLOAD intent when it is not bound.
            case 11: { // download and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // PendingIntents whose intents differ only in extras and share a request
                        // code are treated as the same one. Taking a new code from
                        // RequestCodes.next() keeps this play request from reusing an earlier one.
                        int resultCode = RequestCodes.next();
                        Context context = this;
                        Playlist playlistToPlay = playlist;
                        String filename = audioItem.title;

                        Intent intent = new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY", null,
                                context, AudioService.class);
                        intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", position);
                        intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                        if (playlistToPlay != null) {
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_ID", playlistToPlay.id);
                        }
                        intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio20812_PlaylistManager.getActionPrefix());
                        if ((filename != null) && !filename.isEmpty()) {
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.TITLE", filename);
                        }

                        Intent loadIntent = Audio20812_PlaylistManager.createLoadIntent(this, "Audio20812_playlist.json");
                        intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent serviceIntent = PendingIntent.getService(this,
                                resultCode,
                                intent,
                                0);
                        if (serviceIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, serviceIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT", serviceIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // The download goes straight to the bound cache service, or through a DOWNLOAD intent
            // without autoplay when it is not bound.
            case 12: { // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service. Without it, nothing happens.
            case 13: { // cancel download
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case 14:
            case 15: { // play
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the service's current item on this same
            // playlist, so a menu on another row cannot pause other playback.
            case 16: { // pause
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case 17: { // stop
                if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))) {
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // For the playing row, the player seeks to 0 and the cached progress resets. For any
            // other row, only the cached progress resets, and only while the cache is bound. The
            // rows refresh only when something changed.
            case 18: { // restart from the beginning
                if ((audioService != null) && (playlist != null)) {
                    boolean okToUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        okToUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        okToUpdate = true;
                    }

                    if (okToUpdate) {
                        // Make list reflect changed state of playlist
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes through the bound cache service, or through a DELETE intent when it is not
            // bound.
            case 19: { // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev27966.app214596.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Codes 1 to 3 come from requestPermissionFor, and pendingPermissionCode supplies the row. A
     * dismissed request gives empty arrays and sets nothing. The pending fields are cleared after
     * every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission was granted
                    setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingPermissionCode = -1;
    }

    /** The lookup is over: the pending task and item are cleared. */
    void hideLoadingDialog() {
        pendingTask = null;
        pendingItem = null;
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
     * True only for a non-null value that differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String value) {
        return ((value != null) && !value.equals(lastBadHtml));
    }

    /**
     * trackInfoView is set when dialog 2 is built, and read when it is prepared and when state is
     * saved.
     */
    private View trackInfoView;
    /**
     * Restored from saved state and compared by isNewBadHtml. Being volatile, a write from any
     * thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * The pending lookup state is cleared on the calling thread. The dialog work is posted to the
     * main thread: close the progress dialog, fill the info fields and open dialog 2, where
     * onPrepareDialog shows them. Artist, album and year are always blank here.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Add the Shoutcast data, if any, to the title and description
                    String shareText = "";
                    String title = "";
                    // The Shoutcast branch is skipped by reference comparison with
                    // ShoutcastInfo.empty(). With a song title, for example item "Radio" and song
                    // "Tune", the title becomes "Radio", two line breaks, then "Tune".
                    if ((info != null) && (info != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator
                                    + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Format description
                        String description = getString(info.status != 0 ?
                                R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        description += lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);

                        shareText = description;
                    } else {
                        title = item.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shareText;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Show the track's description
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The refresh icon is replaced with a spinner. Before the menu exists, startProgressPending
     * records the request and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction() {
        boolean hasMenuItem = false;
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new ProgressBar(this));
            hasMenuItem = true;
        }

        startProgressPending = (!hasMenuItem);
    }

    /**
     * Clearing the action view brings the refresh icon back and drops any request still pending.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressPending = false;
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist. State changes update the
     * buttons, blink, seek bar and title, and then refresh the rows. Position, now-playing text
     * and error broadcasts update only their own views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                // Ignore broadcasts while another playlist is playing
                return;
            }

            if ("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.STATE");
                intent.getIntExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so it must be one of PlaybackState's
                // names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Stopped:
                        // Stopping resets progress and time. The title is blanked unless it
                        // already shows no_track.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        // Reset the displayed text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    // While preparing, the pause button shows, the title takes the service's
                    // now-playing text, and the time resets to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only when updateSeekBar has already found the seek bar.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev27966.app214596.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track. When the service is stopped and something other than
                // no_track is shown, the title is blanked instead. For example, after a stop the
                // old title becomes "".
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitleText(nowPlayingText);
            }
            else if ("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev27966.app214596.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place until the next text update.
                String errorMessage = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reads the player type, binds the audio service if it is neither bound nor pending, binds the
     * cache with a new receiver, and registers the three receivers. updateSeekBar runs last, so
     * the controls match the service as soon as the screen shows.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Get the player type in shared prefs
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Bind to the audio service
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev27966.app214596.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        bindCache(cacheConnection, new AudioCacheServiceReceiver());

        if (audioReceiver == null) {
            // Adding CATEGORY_DEFAULT to the filter still lets intents without categories match,
            // since a filter only rejects categories it lacks.
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves the playlist when it is expandable and the manager is neither saving nor expanding. It
     * also cancels the sync, unbinds both services and unregisters all three receivers. The cached
     * seek bar and title view are dropped so onStart finds them again, and the spinner is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist to disk if it's expandable and not already saved
        if (playlistExpandable && !Audio20812_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending is released too, and both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        unbindCache();

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Supplies the audio_main layout when the parent class asks for the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only expandable playlists are checked on restart. An EXPANDED status starts a new expansion,
     * a SAVED one reloads the file with a one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdConsent.refresh();

            // Update playlist, if needed
            PlaylistStatus status = Audio20812_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Only refresh
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
