/*
 * Runs a music player screen. It lists a playlist in a RecyclerView, sends play, pause, stop,
 * skip, shuffle and repeat choices to a bound AudioService as intents, and copies the service's
 * local broadcasts back into the seek bar, time labels, title and play/pause buttons. The playlist
 * is either built from resource arrays in onCreate or loaded, expanded and saved by
 * Audio20824_PlaylistManager, whose broadcasts bring it back; syncServicePlaylist then hands it to
 * the service. A bound AudioCacheService holds each track's download state, which CacheSyncTask
 * matches against the files on disk and the player, off the main thread. A row's context menu
 * offers track info through two managed dialogs, sharing, cache actions, and setting the track as
 * a ringtone, notification or alarm sound once the needed permissions are held.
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
import java.util.concurrent.TimeUnit;

/**
 * Implements the adapter's item-click and context-menu listeners, so row taps arrive in
 * onItemClick and row menus are built in onCreateItemContextMenu. Service bindings and the three
 * local receivers are set up in onStart and released in onStop.
 */
public class Audio20824 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the "material"
     * parent can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * Stays -1 until onCreate resolves it through AppLabels. Its label is the fallback share text
     * when nothing better can be described.
     */
    int appId = -1;
    /**
     * Holds the last text passed to setTrackTitle, even when the view is missing. It is compared
     * with the no_track string to decide whether service updates may replace or blank the title,
     * and it is saved across recreation.
     */
    private String statusText;
    /**
     * Holds the sound kind waiting for a permission: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers used as context-menu groups and permission request codes. It is -1 when nothing
     * waits.
     */
    private int permissionRequestCode = -1;
    /**
     * Holds the playlist position that goes with permissionRequestCode, or -1. Both are cleared
     * together once the request ends, whether it was granted, refused or cancelled.
     */
    private int pendingSetType = -1;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    boolean showingTrackInfo;
    /**
     * accentColor colours the transport buttons, the time labels and the active shuffle and repeat
     * indicators. tintColor colours inactive indicators. applyThemeColors replaces both, deriving
     * tintColor from accentColor.
     */
    private int accentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested marks a bindService
     * call that has not been undone yet. Together they stop onStart from binding twice and let
     * onStop unbind even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Tracks the cache connection; the cache service's connect and disconnect callbacks set and
     * clear it.
     */
    private boolean cacheBound;
    /**
     * These four flags gate the context-menu entries. The ringtone entry also needs telephony,
     * both when it is offered and when it is set.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * When true, share sits in the action bar with its icon; when false, onCreateOptionsMenu
     * removes it.
     */
    private boolean shareActionVisible = true;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The visibility the blink timer applies next: true shows the current time and false hides it.
     * Each tick flips it.
     */
    private boolean blinkState = false;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheHelper cacheHelper;
    private int controlsBackgroundColor;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created along with the activity, so it posts to the main thread's looper. showTrackInfo and
     * the lookup fallbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Request code for the system write-settings screen; onActivityResult recognises the return by
     * it.
     */
    private final static int REQUEST_SET_WRITE_SETTINGS = 50;

    /**
     * Yields "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item. When there is a title, the non-empty artist, album and
     * year follow it in parentheses, separated by commas. For example, title "Song", artist
     * "Band", no album and year "1999" give "Song (Band, 1999)". A remote item then gets a space
     * and its uri. Without a title only the uri is used. A null item gives an empty inner text.
     * The result is always wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    s = title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                } else {
                    s = title;
                }
                if (item.isRemote()) {
                    if (s.length() > 0) s += " ";
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Sets the item at position as the sound of the given kind (1 ringtone, 2 notification, 3
     * alarm) once WRITE_EXTERNAL_STORAGE is held. The kind and position are stored first, so a
     * permission result or a return from settings can finish the work later. Any kind other than 1
     * to 3 falls through the switch and does nothing.
     */
    private void setRingtoneOrSound(int type, int position) {
        permissionRequestCode = type;
        pendingSetType = position;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The work is done here, so the stored request is dropped. These fields only carry a
            // request across a permission round trip.
            permissionRequestCode = -1;
            pendingSetType = -1;
        } else {
            // When the system reports that a rationale is due, a dialog explains the need first.
            // The permission is then requested only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio20824.this, permission)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            // OK requests the permission with the stored kind as the request code,
                            // read from the field when the button is pressed.
                            // onRequestPermissionsResult maps that code back to a RingtoneManager
                            // type.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Request permission from the user.
                                ActivityCompat.requestPermissions(Audio20824.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            }
                            // Cancel is treated as a refusal: nothing stays waiting.
                            default: {
                                permissionRequestCode = -1;
                                pendingSetType = -1;
                                break;
                            }
                        }
                    }
                };
                // Dismissing the dialog without a button clears the waiting request in the same
                // way as Cancel.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        pendingSetType = -1;
                    }
                };
                // Display a dialog with rationale.
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // The kind doubles as the request code, and onRequestPermissionsResult switches on
                // it.
                ActivityCompat.requestPermissions(Audio20824.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
    }

    /**
     * Used when Settings.System.canWrite reports false. It stores the kind and position, then asks
     * in a dialog whether to open the system screen that lets this app modify system settings.
     * Returning from that screen lands in onActivityResult, which retries setRingtoneOrSound if
     * the right was given.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        permissionRequestCode = type;
        pendingSetType = position;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        // Let the user grant the write settings permission in the system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings screen on this app's own entry
                        // instead of a list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev27966.app214596"));
                        startActivityForResult(intent, REQUEST_SET_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        permissionRequestCode = -1;
                        pendingSetType = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingSetType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON no older than maxAge
     * milliseconds. PlaylistManagerReceiver reacts to the manager's LOADED broadcast by taking the
     * playlist, and to NOT_LOADED by rebuilding it from resources through expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.action.LOAD", null,
                this, Audio20824_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20824_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    //========================================================================
    // Track info dialog
    //========================================================================

    private View trackInfoView;
    /**
     * Text and scroll offset for track info dialog 2. They are written by showTrackInfo or
     * restored from the saved state, and read in onPrepareDialog. onSaveInstanceState keeps them
     * so a recreated dialog shows the same content.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being looked up while progress dialog 3 shows, and the task doing the
     * lookup. Both are null when no lookup runs. Cancelling dialog 3 or destroying the activity
     * cancels the task.
     */
    AudioItem pendingItem;
    InfoTask pendingTask;
    /**
     * Uri of a stream whose status page could not be used; isNewBadHtml skips lookups for it. It
     * is volatile, so a write from any thread is seen by the main-thread reads here.
     */
    volatile String lastBadHtml;

    /**
     * Shows dialog 2 for an item, optionally with SHOUTCAST server data. Everything is posted to
     * the handler, so the dialog calls run on the main thread whichever thread calls this. The
     * pending lookup is cleared at once, progress dialog 3 is removed, and the fields that dialog
     * 2 reads are filled. Artist, album and year are blanked, so those sections hide.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo si) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String info;
                    // The != test compares references, so only null or the exact object that
                    // empty() returns counts as "no data". With data, a non-empty song title is
                    // added to the item title after a blank line, and the section lists status,
                    // listeners, peak, maximum and bitrate, one per line.
                    if (si != null && si != ShoutcastInfo.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        String blankLine = lineBreak + lineBreak;
                        String name = si.getSongTitle();
                        trackInfoTitle = (name.length() > 0) ? item.title + blankLine + name : item.title;
                        // A non-zero status reads as online, zero as offline.
                        info = getString(si.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;
                        info += getString(R.string.metadata_current_listeners,
                                si.currentListeners, si.uniqueListeners) + lineBreak;
                        info += getString(R.string.metadata_peak_listeners, si.peakListeners) + lineBreak;
                        info += getString(R.string.metadata_max_listeners, si.maxListeners) + lineBreak;
                        info += getString(R.string.metadata_bitrate, si.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new item's info starts at the top rather than at an earlier scroll offset.
                    // showingTrackInfo must be set before showDialog, because onPrepareDialog only
                    // fills the views when it is.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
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
     * True when url is non-null and differs from lastBadHtml. While lastBadHtml is null, any
     * non-null url passes.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Builds the two managed dialogs: 2 is the track info alert around the inflated
     * audio_track_info layout, and 3 is an indeterminate progress dialog shown while info loads.
     * Other ids go to the superclass. Because the dialogs are managed, the activity reuses a built
     * one until removeDialog drops it, and onPrepareDialog refills it on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can find the
                // title, the sections and the scroll view inside it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // OK and cancel both clear showingTrackInfo. That flag gates the
                                // filling of the views in onPrepareDialog and is saved with the
                                // instance state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // The lookup stops only when a task is pending: it is cancelled with interruption,
                // the item is forgotten and the dialog is removed, so the next showDialog(3)
                // builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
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
                break;
        }
        return dialog;
    }

    // Shows the heading, line and text of a track info section when the value is not empty, hides them otherwise.
    private boolean showTrackInfoSection(View heading, View line, TextView text, String value) {
        if (value != null && value.length() > 0) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (text != null) {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
            // The return value tells onPrepareDialog whether the description section is visible,
            // which decides whether the scroll offset is restored.
            return true;
        }
        if (heading != null) {
            heading.setVisibility(View.GONE);
        }
        if (line != null) {
            line.setVisibility(View.GONE);
        }
        if (text != null) {
            text.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Runs before each display of a managed dialog. For 2 it copies the stored track info into the
     * views, but only while showingTrackInfo is set. For 3 it starts the lookup for pendingItem
     * and returns, leaving the progress dialog up until a result or fallback replaces it. With no
     * pending item, a failure runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(trackInfoView.findViewById(R.id.artist_heading),
                        trackInfoView.findViewById(R.id.artist_line),
                        (TextView) trackInfoView.findViewById(R.id.artist_text), trackInfoArtist);
                showTrackInfoSection(trackInfoView.findViewById(R.id.album_heading),
                        trackInfoView.findViewById(R.id.album_line),
                        (TextView) trackInfoView.findViewById(R.id.album_text), trackInfoAlbum);
                showTrackInfoSection(trackInfoView.findViewById(R.id.year_heading),
                        trackInfoView.findViewById(R.id.year_line),
                        (TextView) trackInfoView.findViewById(R.id.year_text), trackInfoYear);
                showTrackInfoSection(trackInfoView.findViewById(R.id.shoutcast_heading),
                        trackInfoView.findViewById(R.id.shoutcast_line),
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text), trackInfoShoutcast);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (showTrackInfoSection(trackInfoView.findViewById(R.id.description_heading),
                        trackInfoView.findViewById(R.id.description_line),
                        descriptionText, trackInfoDescription) && descriptionText != null) {
                    // The scroll is posted, so it runs after the view has been laid out, when
                    // scrollTo can reach the saved offset.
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
        } else if (id == 3) {
            // Copied to a local, so the checks and the task below all use one item even if the
            // field is cleared meanwhile.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams take the server-status route. A uri equal to lastBadHtml skips the
                // network and shows the plain info at once, with empty ShoutcastInfo.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // A stream whose status page is unusable is remembered, so it is not
                        // looked up again.
                        MetadataCallbacks task = new MetadataCallbacks(new ItemTrackLoadListener(this, item));
                        pendingTask = task;
                        task.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = item;
                // The file's tags show with the item's title and description.
                TrackInfoCallback callbacks = new TrackInfoLoadedCallback(this, item);
                // Assets are opened as an AssetFileDescriptor under the playlist folder. For
                // example, folder "docs" and uri "a.mp3" give "docs/a.mp3", while a null or empty
                // folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callbacks);
                    pendingTask = task;
                    try {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(getAssets().openFd(path));
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackRunnable(this, item));
                        }
                        return;
                    }
                }
                // All other items have their metadata read from the uri by a remote task that
                // reports through the same callbacks.
                RemoteMetadataTask task = new RemoteMetadataTask(callbacks);
                pendingTask = task;
                task.execute(item.uri);
                return;
            }
            // With no item to look up, a failure runnable is posted to the handler.
            if (handler != null) {
                handler.post(new TrackInfoFailedRunnable(this));
            }
        }
    }

    //========================================================================
    // View.OnClickListener methods
    //========================================================================

    @Override
    public void onClick(View view) {
        // Dispatches by view id across the transport buttons and the shuffle and repeat
        // indicators. A null view is ignored.
        if (view != null) {
            int id = view.getId();
            boolean reportEvent = false;
            // Play hands the local playlist to the service and starts its play action from the
            // beginning of the track, at the playlist's current index (0 when there is no
            // playlist), with player type 0. Without a bound service, nothing happens.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    reportEvent = true;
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
                // While the service holds this playlist, previous and next go to the service.
                // Otherwise only the local cursor moves, and the list redraws to show it.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio20824.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio20824.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from the stored mode, and
                // toasts the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
                }
            }
            if (reportEvent) {
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Applies a shuffle mode to both the local playlist and the service's playlist, redraws the
     * indicator, stores the mode under PLAYLIST_MODE and toasts only when a message is given.
     * Choosing SHUFFLE also calls shuffle on the playlists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it does not match the local one, so a
            // matching playlist that was shuffled just above is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.matches(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes before returning, so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast and only changes its text, so quick changes replace the message on screen
     * instead of queuing more toasts. Null or empty messages show nothing.
     */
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Share is forced into the action bar when shareActionVisible and removed otherwise. The
        // refresh item is kept only when needRefreshAction is set. If expandPlaylist asked for the
        // spinner before the menu existed, startProgressWhenReady makes it appear now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Called each time the menu opens: it checks the shuffle and repeat submenu entries that
        // match the modes getShuffleMode and getRepeatMode return.
        MenuItem subMenuItem = menu.findItem(R.id.shuffle_mode);
        if (subMenuItem != null) {
            SubMenu subMenu = subMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ret reports the item as handled. The shuffle choices, and the repeat choices without a
        // playlist, leave it false, so the item is passed on to the superclass as well.
        boolean ret = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    ret = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    ret = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(Audio20824.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                ret = true;
                break;
            case R.id.share: {
                String message = "";
                // Share text prefers the prepared service's now-playing text, unless it is the
                // no_track placeholder, and adds the uri of a remote current item. Without a
                // prepared service, it describes the playlist's current item, if one is set. An
                // empty result falls back to the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem remote = audioService.getCurrentItem();
                    if (remote != null && remote.isRemote()) {
                        if (message.length() > 0) message += " ";
                        message += remote.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                ret = true;
                break;
            }
            case R.id.refresh: {
                // Refresh saves the scroll position, then rebuilds the playlist from resources
                // through the manager; expandPlaylist also shows the spinner.
                saveListState();
                expandPlaylist();
                String action = getAnalyticsEventName();
                String label = getActivityTitleForAnalytics();
                ret = true;
                break;
            }
            // Handled even without a bound service, so the item never reaches the superclass.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                ret = true;
                break;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cache service is bound first, with a fresh AudioCacheServiceReceiver for its
        // download updates. The player type is then reread, since preferences may have changed
        // while stopped.
        bindCache(cacheServiceConnection, new AudioCacheServiceReceiver());
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when no bind is outstanding; serviceBindRequested covers the gap before
        // onServiceConnected sets serviceBound. BIND_AUTO_CREATE creates the service if it is not
        // running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent bindIntent = new Intent("com.mivorio.dev27966.app214596.audio.action.START", null, this,
                    AudioService.class);
            bindIntent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, so each start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev27966.app214596.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev27966.app214596.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from the current state. Until the connection arrives, audioService
        // may still be null, and the controls then show the stopped, untitled look.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindCache();
        // Writes the playlist out, unless the manager is already saving or expanding one.
        if (playlistExpandable && !Audio20824_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // The cache sync is cancelled because the cache binding it reads has just been released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind is outstanding, connected or not, and resets both flags so the
        // next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached view references are dropped and looked up again later. A null trackTitleView also
        // lets refreshPlaybackUi set the title anew.
        trackTitleView = null;
        seekBar = null;
        // Also clears startProgressWhenReady, so a spinner request does not outlive the stop.
        hideRefreshButton();
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled with interruption, and the pending state and service
        // reference are cleared before the superclass tears down.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Saves scroll position and player state on every pause. retained is reset here and set
        // again only by onRetainCustomNonConfigurationInstance.
        super.onPause();
        saveListState();
        retained = false;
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdConsent.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keeps what a recreated activity needs to continue: the item being looked up, the last
        // unusable stream, the track info text, the refresh-spinner flags, expandability and the
        // title text. onCreate reads the same keys back.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is not written, and onCreate restores it as 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the instance is being kept across a configuration change; onPause clears the
        // flag again.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int accentColorResponse) {
        // A background of -1 means no colour, and the controls' background is then left unchanged.
        // The accent value is passed on, where -1 means "take it from the toolbar theme".
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyThemeColors(accentColorResponse);
    }

    private void restoreListScroll() {
        // Scrolls to the row stored by saveListState under listIndex, or to row 0 when nothing was
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores in this activity's private preferences the first fully visible row, or 0 when no row
     * is fully visible. With a playlist, it also stores the player state name and the current
     * index. Nothing is saved before layoutManager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * True only when the service is bound and isSamePlaylist reports its playlist as this
     * screen's. Most updates that come from the service are limited to that case.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Keeps the text in statusText even when no view is found, and looks the view up lazily, since
     * onStop drops it.
     */
    private void setTrackTitle(String str) {
        statusText = str;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(str);
        }
    }

    private void setCurrentTimeText(String str) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(str);
        }
    }

    private void setTotalTimeText(String str) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(str);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen: if the right is now held and a request is
        // waiting, the stored kind and position are retried through setRingtoneOrSound, which may
        // still ask for the storage permission. Otherwise the waiting request is dropped.
        switch (requestCode) {
            case REQUEST_SET_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    if (permissionRequestCode != -1 && pendingSetType != -1) {
                        setRingtoneOrSound(permissionRequestCode, pendingSetType);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingSetType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs once a second while the service plays. It moves the seek bar to the service's position
     * and shows that position formatted, or 0:00 for -1. It reposts itself on the seek bar only
     * while playing, so a pause ends the loop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setCurrentTimeText(s);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time display while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The visibility is applied before blinkState flips, so the first tick hides the time,
            // because blinkState starts false, and later ticks alternate. Nothing happens before
            // the time view has been looked up.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        (blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Shared file for the shuffle and repeat modes. It is separate from the per-activity
     * getPreferences file that holds scroll and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev27966.app214596.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored mode wins. Loading uses SEQUENTIAL's name as the default, so it yields a mode
     * whenever preferences exist; the playlist, the service and the SEQUENTIAL fallback are
     * consulted only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            String key = prefs.getString("PLAYLIST_MODE", defaultValue);
            // valueOf throws IllegalArgumentException if the stored text is not a ShuffleMode
            // name.
            shuffleMode = Playlist.ShuffleMode.valueOf(key);
        }
        return shuffleMode;
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the accent colour. SEQUENTIAL sets the
     * shuffle icon with the dimmer tint colour. The default branch covers any other enum value and
     * returns after applying the tint itself.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color = accentColor;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = accentColor;
                    break;
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                default:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Same order of precedence as getShuffleMode, with REPEAT_MODE as the key and OFF as the
     * default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            String key = prefs.getString("REPEAT_MODE", defaultValue);
            repeatMode = Playlist.RepeatMode.valueOf(key);
        }
        return repeatMode;
    }

    /**
     * The final colours are: OFF shows the plain repeat icon in the tint colour, ALL_TRACKS the
     * plain icon in the accent colour, and ONE_TRACK the repeat-one icon in the accent colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int color = accentColor;
            switch (repeatMode) {
                case OFF:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ALL_TRACKS:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeAttrs.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources().
                            getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service, then to the local playlist, redraws the indicator, stores
     * it under REPEAT_MODE and toasts only when a message is given. The service is told through
     * its own setRepeatMode, not through its playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while the service is playing and
     * holds this playlist, so a service playing some other playlist still leaves play visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = (isPlaying && isPlayingCurrentPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((showPause) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((showPause) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Installs or updates the list adapter with the current playlist, restores the scroll
     * position, then decides on automatic playback. A requested track, or track 0 when a reload is
     * pending, starts only if the service is stopped or is paused on a different playlist. For
     * example, a service paused on this playlist keeps its track. autoPlayTrack is cleared either
     * way.
     */
    private void refreshAdapter() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed in three positions; it implements both adapter listener
            // interfaces. The row layout is this screen's own.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio20824
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchesServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean startNewTrack =
                        audioService.isStopped() ||
                        (audioService.isPaused() && !matchesServicePlaylist);
                if (startNewTrack) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a reload request, nothing plays and reloadPending is left as it is.
                if (!reloadPending) return;
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean matchesServicePlaylist = playlist.isSamePlaylist(servicePlaylist);
                boolean startNewTrack =
                        audioService.isStopped() ||
                        (audioService.isPaused() && !matchesServicePlaylist);
                if (startNewTrack) {
                    playTrackAt(0);
                }
            }
            reloadPending = false;
        }
    }

    /**
     * playlistExpandable comes from Playlist.isExpandable; when it is true, the playlist goes
     * through the manager (load, save, expand) instead of being built in onCreate. reloadPending
     * asks for playback from track 0 once the service is available. retained is true while the
     * instance is kept for recreation.
     */
    private boolean playlistExpandable;
    private boolean reloadPending;
    private boolean retained;

    /**
     * Needs a bound cache service and a non-empty path before checking the disk. CacheSyncTask
     * calls it from its background thread.
     */
    private boolean isCacheFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * The playlist travels through a static holder on the manager, and the intent only names the
     * file. The holder is filled before startService, so the manager finds the playlist when it
     * handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.action.SAVE", null,
                this, Audio20824_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20824_playlist.json");
        Audio20824_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Describes the playlist to build: the path, AUTOMATIC mode, the current shuffle and repeat
     * modes, and the owner class. It passes this description through the manager's static holder.
     * The intent names the resource arrays for files, titles, descriptions and types, plus the
     * output file, and asks for a save afterwards. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status removes it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio20824_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio20824/playlist_9";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio20824_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio20824_track_files);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio20824_track_titles);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio20824_track_descriptions);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio20824_track_types);
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.FILENAME", "Audio20824_playlist.json");
        intent.putExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * refreshMenuItem is set only while the menu has a refresh item. startProgressWhenReady
     * records a spinner request made before the menu existed. needRefreshAction decides whether
     * the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Puts an indeterminate ProgressBar in place of the refresh item. Before the menu exists, it
     * only records the request, and onCreateOptionsMenu honours it.
     */
    private void showRefreshButton() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(new android.widget.ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshButton() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Picks the accent colour: the given value, or, for -1, the toolbar theme's text colour, which
     * stays unchanged if the theme attribute does not resolve. tintColor starts equal to the
     * accent and becomes the theme's inactive variant of it when the theme resolves. Buttons get
     * the accent through SRC_IN filters, the text views use it as text colour, and the shuffle and
     * repeat indicators get the tint.
     */
    private void applyThemeColors(int accentColorResponse) {
        if (accentColorResponse == -1) {
            int themeResourceId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0) {
                Context context = ThemeAttrs.getThemeWrapper(this, themeResourceId);
                accentColor = ThemeAttrs.getTextColor(context);
            }
        } else {
            accentColor = accentColorResponse;
        }
        tintColor = accentColor;
        int themeResourceId = ThemeAttrs.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0) {
            Context context = ThemeAttrs.getThemeWrapper(this, themeResourceId);
            tintColor = ThemeAttrs.getInactiveColor(context, accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(accentColor);
        }
        TextView currentText = (TextView) findViewById(R.id.time_current);
        if (currentText != null) {
            currentText.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(accentColor);
        }
    }

    /**
     * Moves the local cursor first. If the adapter has an item at that index and the service is
     * known, it hands over the playlist and starts playback there from the beginning, with
     * auto-start off. The title view is dropped so the next refresh sets the title. Without a live
     * connection, the same intent is used to bind; with one, the controls refresh now. With no
     * service, the cursor still moves but nothing plays.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * The latest cache sync. syncCacheState cancels it before starting a new one, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Redraws the controls from the service. When the service holds this playlist, the seek bar is
     * enabled and, once the track is prepared, spans its duration, shows position and total time,
     * sets the title if none is shown yet, and starts the updater while playing. Otherwise, the
     * controls show a stopped, untitled state and the list redraws. Nothing happens if the layout
     * has no seek bar.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        boolean isPlaying = false;
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no view is cached yet or the placeholder
                    // shows, so a message set by the receiver is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String s;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        s = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        s = "0:00";
                    }
                    setCurrentTimeText(s);
                    int dur = audioService.getDuration();
                    // A duration of -1 shows as 0:00.
                    s = (dur != -1) ? TimeFormatter.format(dur) : "0:00";
                    setTotalTimeText(s);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Reinstalled on every refresh. fromUser filters out progress set by code.
                // Dragging seeks only while the service holds this playlist, but the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String s = TimeFormatter.format(progress);
                            setCurrentTimeText(s);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(isPlaying);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeDisplay();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Stops the blinking and leaves the current time visible.
    private void showTimeDisplay() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * refreshAdapter and the service connection can play it first uses it and then clears it.
     */
    private int autoPlayTrack = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio20824_activity_title);
        // The controls are inflated into the ViewStub. NO_ID lets the inflated layout keep its own
        // id instead of taking the stub's id.
        ViewStub musicControlsView = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            musicControlsView.setInflatedId(View.NO_ID);
            View view = musicControlsView.inflate();
            if (view == null) {
                musicControlsView.setVisibility(View.GONE);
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // setHasFixedSize declares that adapter changes do not alter the RecyclerView's own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appId == -1) {
            appId = AppLabels.getAppId(this);
        }
        boolean assetCopying = false;
        // Restores the keys written by onSaveInstanceState. A saved pending item means a lookup
        // was under way; assetCopying then changes the max age passed to the load below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                assetCopying = true;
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
        reloadPending = false;
        // When the manager is not already loading or expanding, this decides how the playlist
        // arrives. An expandable playlist is loaded from the saved JSON and gets the refresh
        // action. Any other playlist is built straight from the resource arrays and shown at once.
        if (!Audio20824_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio20824_track_types, R.array.Audio20824_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms. Restoring a track info dialog, or an interrupted
                // lookup, passes 0 instead.
                long maxAge = (!showingTrackInfo && !assetCopying) ? TimeUnit.DAYS.toMillis(1) : 0;
                loadPlaylistFile(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio20824/playlist_9";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio20824_track_files, R.array.Audio20824_track_titles,
                        R.array.Audio20824_track_descriptions, R.array.Audio20824_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // While the manager is busy, no new request is made here. On a fresh start the
            // expandable flags are computed, and an expansion in progress shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio20824_track_types, R.array.Audio20824_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio20824_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdConsent.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        applyThemeColors(-1);
    }

    private int lastRotation = -1;

    /**
     * Builds a row's menu, using the row position as each item's id and the action as its group
     * id. The groups are: 6 track info (only when the item exists), 1 ringtone (also needs
     * telephony), 2 notification, 3 alarm and 4 share, each behind its enabled flag. An invalid
     * position or a missing playlist gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        // The item id carries the playlist position and the group id the action. A position of -1
        // goes straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                // Ringtone, notification and alarm first need the write-settings right on API 23
                // and later. Without it, the user is sent to grant it, and the choice waits in the
                // pending fields.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneOrSound(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Track info remembers the item and shows progress dialog 3; that dialog's
                // onPrepareDialog starts the lookup.
                case 6:
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Sharing a row builds the text with describeItem, falling back to the app label.
                // It reports a missing item or playlist with a toast instead of sharing.
                case 4:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                String message = describeItem(sharedItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppLabels.getLabel(this, appId));
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(Audio20824.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio20824.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case 11: {
                    // Play the track once it has been downloaded to the cache.
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams qualify. The play
                        // intent names the track, player type 0, the playlist id, the manager
                        // prefix and the title. It also carries a second PendingIntent for loading
                        // this screen's playlist file. Each PendingIntent gets its own code from
                        // RequestCodes.next, so the two are not merged.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent intent = new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.TRACK_INDEX", position);
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio20824_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev27966.app214596.extra.TITLE", title);
                            }
                            Intent playlistIntent = Audio20824_PlaylistManager.buildLoadIntent(Audio20824.this,
                                    "Audio20824_playlist.json");
                            intent.putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(
                                            Audio20824.this,
                                            RequestCodes.next(),
                                            playlistIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(
                                    Audio20824.this, requestCode, intent, 0);
                            // When the cache service is bound, it is called directly. Otherwise it
                            // is started with a DOWNLOAD intent carrying the uri, AUTOPLAY true
                            // and the play PendingIntent.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                String action = getAnalyticsEventName();
                                String label = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio20824.this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                // Download only: the same checks as above, with AUTOPLAY false and no play intent.
                case 12: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev27966.app214596.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev27966.app214596.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it, nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Both groups play the row, exactly as a tap does.
                case 14:
                case 15: {
                    playTrackAt(position);
                    String action = getAnalyticsEventName();
                    String label = getActivityTitleForAnalytics();
                    break;
                }
                // Pause and stop act only when the row is the service's current row in this
                // playlist. Auto-start is turned off first.
                case 16:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Restart the track from the beginning.
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // For the service's current row, the player seeks to 0 and the cached
                        // progress is set to 0. For any other row, only the cached progress is
                        // reset, which needs the cache service. The list redraws only if something
                        // changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            update = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the row's cached file, either directly or through a DELETE intent when
                // the cache service is not bound.
                case 19: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent deleteIntent = new Intent(
                                        "com.mivorio.dev27966.app214596.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev27966.app214596.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                }
                // Unknown groups return the superclass's answer; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio20824_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * When the screen comes back from the background with an expandable playlist, the manager's
     * last status decides what happens. EXPANDED expands again from resources, and SAVED reloads
     * the file if it is no older than a day. Any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdConsent.refresh();
            PlaylistStatus status = Audio20824_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = TimeUnit.DAYS.toMillis(1);
                loadPlaylistFile(maxAge);
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; otherwise the tapped row
     * plays.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrackAt(position);
        String action = getAnalyticsEventName();
        String label = getActivityTitleForAnalytics();
    }

    /**
     * The request code is the sound kind stored when asking, and a grant sets the stored position
     * as that kind. A refusal only ends the wait. Unknown codes go to the superclass. Both pending
     * fields are cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSetType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSetType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingSetType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingSetType = -1;
    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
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
     * Checks in turn for mounted external storage, a playlist, a valid position, a non-live item
     * and, for ringtones only, telephony; each failure has its own toast. When every check passes,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(position)) ?
                        playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        boolean telephony = hasTelephony();
                        if (!telephony && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev27966.app214596.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringResId);
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * Before API 23 this right comes with installation, so true is returned without asking.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Counts the device as having telephony when no TelephonyManager comes back; only a phone type
     * of NONE counts as no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers store the new playlist in the playlist field first, so the matches test
        // compares the service's playlist with the new one. If the service holds a playlist that
        // neither matches the new one nor is the same playlist, the method returns without handing
        // over. Otherwise, the service's current item is found in the new playlist, and its index
        // becomes the new cursor.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service is on index 3, but its item 3 is no longer its current
                    // item. That item is then found by identity, or by uri, at index 5 of the new
                    // playlist, so the new cursor becomes 5. If neither lookup finds it, the index
                    // stays -1 and the cursor is left alone.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index),
                                    audioService.getCurrentItem())) {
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

    //========================================================================
    // PlaylistManagerReceiver class
    //========================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A loaded playlist replaces the local one but keeps the current shuffle and repeat
            // modes. setAutoStart is worked out beforehand against the old playlist: true when the
            // service has no playlist or holds the same one. The new playlist is then synced to
            // the service, shown, and written back through savePlaylist. The controls are redrawn,
            // and the time blinks if the service is paused on it.
            if ("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setAutoStart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio20824_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (setAutoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file came back, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except that it does not save again or redraw the controls.
                // The spinner is removed whether or not a playlist came back.
                boolean setAutoStart = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode saveRepeatMode = getRepeatMode();
                Playlist.ShuffleMode saveShuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio20824_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (setAutoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                hideRefreshButton();
            } else if (!"com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev27966.app214596.Audio20824.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR broadcasts reach this branch. An ERROR_EXPANDING status removes the
                // spinner, and other statuses are ignored. valueOf throws on a name that
                // PlaylistStatus does not define.
                String stringStatus = intent.getStringExtra("com.mivorio.dev27966.app214596.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    //========================================================================
    // AudioCacheServiceReceiver class
    //========================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A download or delete changes what the rows show.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            // The immediate redraw is followed by a background sync, which redraws again only if
            // it changed something.
            syncCacheState();
        }
    }

    /** Brings the rows' cache state in line with the files and the player, off the main thread. */
    private void syncCacheState() {
        // cancel(true) may interrupt the old task. Its loop also checks isCancelled for each item,
        // and a cancelled task skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.host = this;
        cacheSyncTask.execute();
    }

    //========================================================================
    // CacheSyncTask class
    //========================================================================

    // Brings the cache states of the playlist's items in line with the cached files and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCacheState before execute; doInBackground reaches the playlist and both
         * services through it.
         */
        Audio20824 host;

        /**
         * Returns Boolean true when any cache entry changed. It needs a playlist and a bound cache
         * service, and reads the caching and auto-download settings once per run. The loop stops
         * early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = host.playlist;
            boolean modified = false;
            if (currentPlaylist != null && host.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCachingEnabled();
                boolean autoDownloadAllowed = CachePreferences.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean playingThisPlaylist = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // When the service plays some other playlist, the current item is
                    // AudioItem.empty(). In that case playingThisPlaylist is false, so no row is
                    // treated as current.
                    AudioItem currentItem = playingThisPlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int count = host.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.matches(currentItem);
                            if (host.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                // A cached entry whose file is gone, or any cached entry while
                                // caching is disabled, is marked as not cached. An entry in
                                // DOWNLOADED state without the cached flag becomes cached if its
                                // file exists, and otherwise returns to NONE. For example, caching
                                // on plus a missing file gives setItem(uri, false).
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && host.isCacheFilePresent(cacheItem.fileName))) {
                                        host.audioCacheService.setItem(uri, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && host.isCacheFilePresent(cacheItem.fileName)) {
                                        host.audioCacheService.setItem(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // state is read from the cacheItem fetched before the updates
                                // above. QUEUED entries start downloading when auto download is
                                // on. A PLAYING or STREAMING entry that is not the current row of
                                // the playing playlist becomes STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current row of the playing playlist gets the live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused. In any
                            // other state, such as stopped or preparing, it is skipped. This step
                            // runs whether or not the cache knew the uri.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState newState;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                host.audioCacheService.setItemStatus(uri, newState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run and player states are
                    // left untouched. Any entry that reaches the end of the checks counts as a
                    // change.
                    int count = host.playlist.size();
                    modified = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCacheService.containsItem(uri)) {
                                CacheItem cacheItem = host.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && host.isCacheFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    host.audioCacheService.setItem(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && host.isCacheFilePresent(cacheItem.fileName)) {
                                        host.audioCacheService.setItem(uri, true);
                                    } else {
                                        host.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (host.playlist != null) {
                AudioCacheService service = host.audioCacheService;
            }
            return modified;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list once, on the main thread, if the run changed something and was not
         * cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //========================================================================
    // AudioServiceReceiver class
    //========================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // of other playlists does not touch these controls.
            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev27966.app214596.broadcast.STATE_CHANGED".equals(action)) {
                    String serializedState = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev27966.app214596.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(serializedState);
                    switch (state) {
                        // Preparing shows the coming title and the pause button, stops the
                        // blinking and resets the time to 0:00.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            showTimeDisplay();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        // Stopped resets the position and the buttons. A real title is replaced by
                        // an empty one, while the no_track placeholder stays.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            showTimeDisplay();
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        // Playing does a full refresh, which also restarts the once-a-second
                        // updater, then stops any blinking.
                        case Playing:
                            refreshPlaybackUi();
                            updatePlayPauseButtons(true);
                            showTimeDisplay();
                            break;
                        // Paused blinks the current time until a later Preparing, Stopped or
                        // Playing state stops it.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // The rows are redrawn after every state change so each row can show the new
                    // state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev27966.app214596.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int pos = intent.getIntExtra("com.mivorio.dev27966.app214596.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        String s = TimeFormatter.format(pos);
                        setCurrentTimeText(s);
                    }
                } else if ("com.mivorio.dev27966.app214596.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.NOW_PLAYING_TEXT");
                    // An empty text shows the no_track placeholder. While the service is stopped,
                    // a new text blanks the title unless the placeholder is showing.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if (!"com.mivorio.dev27966.app214596.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev27966.app214596.broadcast.ERROR".equals(action)) {
                    // Reached only by ERROR, which puts the service's message in the title;
                    // TRACK_CHANGED takes no action here.
                    String errMsg = intent.getStringExtra("com.mivorio.dev27966.app214596.extra.ERROR_MESSAGE");
                    if (errMsg != null) {
                        setTrackTitle(errMsg);
                    }
                }
            }
        }
    }

    //========================================================================
    // Service connections
    //========================================================================

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder is cast to LocalBinder, and the service object is taken from its
            // serviceRef. The null checks below cover an empty reference.
            audioService = (AudioService) ((LocalBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // Playlist hand-over: a service with no playlist, or an empty one, gets the local
            // playlist. If the service already holds the same playlist, the screen adopts that
            // object, so the screen, its adapter and the service share one playlist. A different
            // service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.resumePosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A pending auto-play request, or failing that a pending reload, starts now that
                // the service is here, and both are cleared afterwards.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    reloadPending = false;
                } else if (reloadPending) {
                    playTrackAt(0);
                    reloadPending = false;
                }
            }
            // The indicators are redrawn from the stored modes once the connection is up.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared audio_cache.dat, then passes this screen's
            // own cache file name to mergeAndDelete before the rows are matched against the cache.
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio20824_cache.dat");
            syncCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
}
