/*
 * Shows a playlist's tracks and the info of a tapped track. When the track arrays are expandable,
 * the playlist comes from Audio20821_PlaylistManager, which loads PLAYLIST_FILE and sends a
 * broadcast; a NOT_LOADED answer makes the screen ask the manager to expand and save it. Otherwise
 * the playlist is built straight from resources. A tap stores the item in trackInfoItem and shows
 * progress dialog 3, whose preparation starts a lookup chosen by the track's kind. The lookup's
 * listeners or handleTrackData fill the trackInfo fields and show dialog 2, while infoTask holds
 * the running lookup until then.
 */
package com.mivorio.dev27966.app214596;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

/**
 * The seventh playlist screen: it lists its tracks, loaded, or expanded and saved, by
 * Audio20821_PlaylistManager, and a tap on a row shows the track's info (dialog 2) after looking
 * it up (dialog 3) through TrackDataListener, TrackInfoListener, TrackInfoFallback and
 * TrackInfoErrorRunnable.
 */
public class Audio20821 extends MivorioActivity implements PlaylistAdapter.ItemClickListener {

    /**
     * The private file that the manager loads and that expansion saves to.
     */
    private static final String PLAYLIST_FILE = "Audio20821_playlist.json";
    /**
     * The value is 24 × 60 × 60 × 1000 ms, sent as the maximum age with the load request.
     */
    private static final long ONE_DAY_MILLIS = 86400000L;

    /**
     * Error and fallback runnables are posted here, so they run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlaylistAdapter adapter;
    private Playlist playlist;
    private AudioItem trackInfoItem;
    /**
     * The running lookup, or null. It is cancelled on destroy and when dialog 3 is cancelled.
     */
    private InfoTask<?, ?> infoTask;
    private View trackInfoView;
    /**
     * Compared with a stream's uri in lookUp; on a match no request is made. Being volatile, a
     * write from another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * These are read by onPrepareDialog to fill dialog 2. Package access lets the listener classes
     * of this package set them.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Dialog 2 is filled only while this is true; OK or cancel sets it back to false.
     */
    boolean showingTrackInfo;

    /**
     * NOT_LOADED starts expansion. Any other of the registered actions takes the manager's current
     * playlist, if there is one, into the adapter.
     */
    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Audio20821_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
                expandPlaylist();
            } else if (Audio20821_PlaylistManager.getCurrentPlaylist() != null) {
                playlist = Audio20821_PlaylistManager.getCurrentPlaylist();
                adapter.setPlaylist(playlist);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio20821_activity_title);
        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts without a playlist; one is set below or by a broadcast.
        adapter = new PlaylistAdapter(this, this, null, null, R.layout.audio_list_row_audio20821);
        recyclerView.setAdapter(adapter);
        IntentFilter filter = new IntentFilter(Audio20821_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audio20821_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audio20821_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the service is started, so it is already listening
        // when the manager answers.
        LocalBroadcastManager.getInstance(this).registerReceiver(managerReceiver, filter);
        // Expandable arrays go through the manager (load first, expand on NOT_LOADED); otherwise
        // the playlist is built at once from the four arrays.
        if (Playlist.isExpandable(this, R.array.Audio20821_track_types, R.array.Audio20821_track_files)) {
            startService(new Intent(this, Audio20821_PlaylistManager.class)
                    .setAction(Audio20821_PlaylistManager.ACTION_LOAD_PLAYLIST)
                    .putExtra(Audio20821_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                    .putExtra(Audio20821_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLIS));
        } else {
            playlist = seed().fromResources(this, R.array.Audio20821_track_files, R.array.Audio20821_track_titles,
                    R.array.Audio20821_track_descriptions, R.array.Audio20821_track_types).build();
            adapter.setPlaylist(playlist);
        }
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(managerReceiver);
        if (infoTask != null) {
            // A lookup still running is cancelled along with the screen.
            infoTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Each call makes a new expander with the same asset path, owner class name and AUTOMATIC
     * mode; both the resource build and expansion start from it.
     */
    private Playlist.PlaylistExpander seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio20821/playlist_6";
        expander.ownerClassName = getClass().getName();
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        return expander;
    }

    /** Has the manager build the playlist from the arrays, fetching its feed, and save it. */
    private void expandPlaylist() {
        // The manager gets the seeded playlist as its current one before it is asked to expand it
        // from the arrays.
        Audio20821_PlaylistManager.setCurrentPlaylist(seed().build());
        startService(new Intent(this, Audio20821_PlaylistManager.class)
                .setAction(Audio20821_PlaylistManager.ACTION_EXPAND_PLAYLIST)
                .putExtra(Audio20821_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio20821_track_files)
                .putExtra(Audio20821_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio20821_track_titles)
                .putExtra(Audio20821_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio20821_track_descriptions)
                .putExtra(Audio20821_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio20821_track_types)
                .putExtra(Audio20821_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE)
                .putExtra(Audio20821_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
    }

    /** A tap on a row shows the track's info. */
    @Override
    public void onItemClick(int position) {
        AudioItem item = adapter.getItem(position);
        // A null item starts nothing, so no dialog appears.
        if (item != null) {
            trackInfoItem = item;
            // Showing dialog 3 calls onPrepareDialog, and that is where the lookup starts.
            showDialog(3);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            // The inflated view is kept so onPrepareDialog can fill it. resetTrackInfoState
            // removes dialog 2, so the next show inflates a new view.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
                    .setOnCancelListener(dialog -> showingTrackInfo = false)
                    .create();
        }
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the task and clears the pending item. Dialog 3 is then removed so
            // it is not kept.
            progress.setOnCancelListener(dialog -> {
                if (infoTask != null) {
                    infoTask.cancel(true);
                    hideLoadingDialog();
                }
                removeDialog(3);
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is only filled while showingTrackInfo is set; a show without new info leaves
        // the views as they are.
        if (id == 2 && showingTrackInfo) {
            String title = trackInfoTitle;
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    title == null || title.isEmpty() ? getString(R.string.track_has_no_title) : title);
            // Each row lists its heading, line and text view ids. All three hide together when the
            // value is null or empty; for example, an artist of "" hides artist_heading,
            // artist_line and artist_text.
            int[][] sections = {
                    {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                    {R.id.album_heading, R.id.album_line, R.id.album_text},
                    {R.id.year_heading, R.id.year_line, R.id.year_text},
                    {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                    {R.id.description_heading, R.id.description_line, R.id.description_text}};
            String[] values = {trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
            for (int i = 0; i < sections.length; i++) {
                boolean shown = values[i] != null && !values[i].isEmpty();
                for (int view : sections[i]) {
                    trackInfoView.findViewById(view).setVisibility(shown ? View.VISIBLE : View.GONE);
                }
                ((TextView) trackInfoView.findViewById(sections[i][2])).setText(values[i]);
            }
            // trackInfoScrollY is reset to 0 by updateTrackInfoViews, so new info shows from its
            // top.
            trackInfoView.findViewById(R.id.scrollview).scrollTo(0, trackInfoScrollY);
        } else if (id == 3) {
            // Each time dialog 3 is shown, a lookup for the stored item starts.
            lookUp(trackInfoItem);
        }
    }

    /** Starts the lookup that ends in dialog 2: a stream's status, or a file's tags. */
    private void lookUp(AudioItem item) {
        // With no stored item, for example after a cancel cleared it, only the error runnable
        // runs.
        if (item == null) {
            handler.post(new TrackInfoErrorRunnable(this));
        } else if (item.type.isLiveStream()) {
            // A stream whose uri matches lastBadHtml goes straight to handleTrackData with empty
            // info.
            if (item.uri.equals(lastBadHtml)) {
                handleTrackData(item, ShoutcastInfo.empty());
            } else {
                MetadataCallbacks task = new MetadataCallbacks(new TrackDataListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        } else if (item.isAsset()) {
            AssetInfoTask task = new AssetInfoTask(new TrackInfoListener(this, item));
            infoTask = task;
            try {
                // The asset path joins the playlist folder and the uri; for example, folder
                // "music" and uri "a.mp3" give "music/a.mp3".
                task.execute(getAssets().openFd(playlist.folder + "/" + item.uri));
            } catch (IOException e) {
                // No task was started, so none is kept, and TrackInfoFallback is posted to show
                // the track without tags.
                infoTask = null;
                handler.post(new TrackInfoFallback(this, item));
            }
        } else {
            RemoteMetadataTask task = new RemoteMetadataTask(new TrackInfoListener(this, item));
            infoTask = task;
            task.execute(item.uri);
        }
    }

    /** Shows a stream's status: its song under the title, and the server's figures. */
    void handleTrackData(AudioItem item, ShoutcastInfo info) {
        // Dialog 3 goes and the pending lookup is cleared before dialog 2 is shown.
        removeDialog(3);
        hideLoadingDialog();
        String lines = System.getProperty("line.separator");
        trackInfoTitle = item.title;
        trackInfoShoutcast = "";
        // This is an identity check against the shared empty info, so only real server data adds
        // the song and status lines.
        if (info != ShoutcastInfo.empty()) {
            if (!info.getSongTitle().isEmpty()) {
                // For example, title "Radio X" and song "Song" give "Radio X", a blank line, then
                // "Song".
                trackInfoTitle += lines + lines + info.getSongTitle();
            }
            // A nonzero status reads as online. Each figure gets its own line under it.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lines + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + lines + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + lines + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + lines + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // A stream has no artist, album or year, so these rows are hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        // The order matters. The scroll is reset, the flag is set so onPrepareDialog fills the
        // views, the old dialog 2 is removed for a fresh view, and then dialog 2 is shown.
        updateTrackInfoViews();
        showingTrackInfo = true;
        resetTrackInfoState();
        showDialog(2);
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return new ParentChecker().isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
}
