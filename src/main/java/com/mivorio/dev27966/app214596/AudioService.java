/*
 * Runs the audio side of the app as a service, with all work on the main thread: start commands,
 * bound-client calls and playlist arrivals (posted through handler) all end in playIndex, stop,
 * pause or resume. A PLAY for a playlist the service does not hold is parked in deferredPlay until
 * a manager's static hook delivers that playlist. playIndex builds a fresh MediaPlayer per track
 * and prepares it asynchronously; onPrepared, onCompletion and onError then drive the next step.
 * Every state change goes through setState, which mirrors it into the held Playlist and broadcasts
 * it with the current item.
 */
package com.mivorio.dev27966.app214596;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the shared Playlist with MediaPlayer. Screens bind it (action START) and call it
 * directly, send it commands (PLAY with TRACK_INDEX, pause, stop, next, previous,
 * PAUSE_IF_PLAYING, PLAY_IF_PAUSED) and follow its local broadcasts. While a track plays it runs
 * in the foreground with a notification that reopens the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * State names travel as strings in STATE_CHANGED broadcasts, and InterstitialHelperBase
     * compares against Paused.name(), so renaming a constant changes what receivers match.
     * Preparing covers the time between prepareAsync and onPrepared.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    /**
     * Several extras (TITLE, PLAYLIST_LOAD_INTENT, NOW_PLAYING_TEXT, SEEK_POSITION, ERROR_MESSAGE,
     * PLAYER_TYPE) are built inline from this prefix, so senders and receivers must spell them the
     * same way.
     */
    private static final String PREFIX = "com.mivorio.dev27966.app214596.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    static final String STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String ERROR = PREFIX + "broadcast.ERROR";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    /**
     * The channel is created in onCreate on Android O and newer; every notification built here
     * uses it.
     */
    private static final String CHANNEL = "audio_playback";
    /** The offline cache file the screens select. */
    static final String CACHE_FILE = "audio_cache.dat";

    /** The running service, for the playlist managers' static hooks. */
    private static volatile AudioService instance;

    /**
     * Bound to the main looper so that deliver can hand playlists from worker threads to
     * playlistArrived; deferredPlay and player are then touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile String nowPlayingText;
    /**
     * True only between onPrepared and the next releasePlayer; the position, duration and seek
     * methods check it before touching player, which is null or unprepared otherwise.
     */
    private volatile boolean prepared;
    /**
     * Set for each track in playIndex; true when the player was given the item's URI rather than
     * an asset or cached file.
     */
    private volatile boolean streaming;
    /** A PLAY for a playlist the service does not hold yet; it runs once a manager loads it. */
    private Intent deferredPlay;
    /**
     * Read only in onPrepared, together with resumePosition.
     */
    private boolean autoStart;
    /** Where the next track that is prepared starts, in ms, when auto start is set. */
    public int resumePosition;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingText = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder holding only a weak reference to this service.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent has no action and falls through every branch to START_NOT_STICKY.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            // Without a playlist, NEXT and PREVIOUS do nothing. Otherwise Playlist moves its own
            // index and playIndex plays wherever it lands; when getItem returns null for that
            // index, playIndex stops the service.
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                playIndex(playlist.getCurrentIndex());
            }
        } else if (ACTION_PAUSE_IF_PLAYING.equals(action)) {
            // A track still preparing is paused too, so onPrepared will not start it.
            // stopSelf(startId) ends an idle service only if no newer start request has arrived
            // since this one.
            if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
                pause();
            } else if (state == PlaybackState.Stopped) {
                stopSelf(startId);
            }
        } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
            // Resumes only a paused service whose current item matches the intent's item per
            // AudioItem.areSame; a mismatch or any other state is ignored.
            if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, intent.getParcelableExtra(EXTRA_AUDIO_ITEM))) {
                resume();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // instance is cleared only when it still points here, so a newer service that already set
        // it is not wiped.
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** A manager loaded a playlist on its worker thread; a deferred PLAY for it runs now. */
    public static void onPlaylistLoaded(Playlist loaded) {
        deliver(loaded);
    }

    /** A manager expanded a playlist; a deferred PLAY for it runs now if it has the track. */
    public static void onPlaylistExpanded(Playlist expanded) {
        deliver(expanded);
    }

    private static void deliver(Playlist arrived) {
        // Reading the volatile field once keeps the null check and the post on the same service;
        // with no running service the arrival is dropped.
        AudioService service = instance;
        if (service != null) {
            service.handler.post(() -> service.playlistArrived(arrived));
        }
    }

    private void playlistArrived(Playlist arrived) {
        // Only a waiting PLAY for the same playlist id is served; any other arrival is ignored.
        if (deferredPlay == null || arrived == null
                || !arrived.id.equals(deferredPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
            return;
        }
        // A PLAY without TRACK_INDEX yields -1 here and is passed to isValidIndex as such.
        int index = deferredPlay.getIntExtra(EXTRA_TRACK_INDEX, -1);
        // When isValidIndex rejects the index, deferredPlay stays set, so a later
        // onPlaylistExpanded for the same playlist can still run it.
        if (arrived.isValidIndex(index)) {
            deferredPlay = null;
            setPlaylist(arrived);
            playIndex(index);
        }
    }

    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A new deferral replaces any earlier one; the title is shown right away while the
        // playlist loads.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            deferredPlay = intent;
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            if (title != null) {
                setNowPlayingText(title);
            }
            PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            try {
                if (load != null) {
                    load.send();
                }
            } catch (PendingIntent.CanceledException e) {
                // The deferral stays in place even when the load request was cancelled.
                broadcastError(e.toString());
            }
            return;
        }
        // Example: with no TRACK_INDEX and a paused, prepared track, playback resumes; otherwise a
        // current index of -1 becomes 0 through Math.max.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index < 0 && state == PlaybackState.Paused && prepared) {
            resume();
        } else if (playlist == null) {
            broadcastError(getString(R.string.error_no_playlist));
        } else {
            playIndex(index >= 0 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void playIndex(int index) {
        Playlist current = playlist;
        AudioItem item = current == null ? null : current.getItem(index);
        // An index with no item ends playback and the service rather than leaving the old track
        // playing.
        if (item == null) {
            stop();
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists and prepared is
        // false until the new one is ready.
        releasePlayer();
        current.setCurrentIndex(index);
        currentItem = item;
        setNowPlayingText(item.title);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                try (AssetFileDescriptor fd = getAssets().openFd(current.folder + "/" + item.uri)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
                streaming = false;
            } else {
                // A track downloaded into the offline cache plays from its file.
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
                // A track counts as cached only if the cache map knows it and its path names an
                // existing file; otherwise streaming is true and the URI itself becomes the data
                // source.
                String cachedPath = (cache == null || !cache.isCached(item.uri)) ? "" : cache.getFilePath(item.uri);
                streaming = !new File(cachedPath).isFile();
                player.setDataSource(streaming ? item.uri : cachedPath);
            }
            // The result arrives later in onPrepared or onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            broadcastError(e.getMessage());
            stop();
            return;
        }
        broadcastManager.sendBroadcast(new Intent(TRACK_CHANGED));
        setState(PlaybackState.Preparing);
        // buildNotification reads playlist, which is non-null here because getItem succeeded on
        // it.
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Example: with autoStart set and resumePosition 90000, playback starts at 90 seconds;
        // resumePosition is cleared even when autoStart is off, so it applies to one prepare only.
        if (autoStart && resumePosition > 0) {
            mediaPlayer.seekTo(resumePosition);
        }
        resumePosition = 0;
        // A pause while preparing keeps the prepared track paused.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
        }
        // Sent whether or not playback started, so screens show the starting position of a paused
        // track too.
        broadcastPosition(mediaPlayer.getCurrentPosition());
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist current = playlist;
        if (current == null) {
            stop();
            return;
        }
        // Playlist decides the next index (TRACK_ENDED lets it apply its repeat rules); playIndex
        // stops when that index has no item.
        current.next(Playlist.AdvanceReason.TRACK_ENDED);
        playIndex(current.getCurrentIndex());
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        broadcastError(getString(R.string.unable_to_play, currentItem == null ? "" : currentItem.title));
        stop();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    private void pause() {
        // From Preparing only the state changes; onPrepared then sees Paused and does not start.
        // Paused and Stopped return unchanged.
        if (state == PlaybackState.Playing) {
            player.pause();
        } else if (state != PlaybackState.Preparing) {
            return;
        }
        setState(PlaybackState.Paused);
        // Leaves foreground but keeps the notification shown.
        stopForeground(false);
    }

    private void resume() {
        // An unprepared track is set back to Preparing, so onPrepared starts it when ready.
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Preparing);
        }
        startForeground(R.id.audio_playback_notification, buildNotification());
    }

    private void stop() {
        // Also stops the service; a bound client still holds it until it unbinds.
        releasePlayer();
        setState(PlaybackState.Stopped);
        setNowPlayingText(null);
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        // Cleared before release so getters never call into a released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist current = playlist;
        if (current != null) {
            // The held Playlist carries the same state, so screens that read it agree with the
            // broadcast.
            current.playerState = newState;
        }
        Intent intent = new Intent(STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        intent.putExtra(EXTRA_AUDIO_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Null or empty text shows the no_track string instead.
        nowPlayingText = (text == null || text.isEmpty()) ? getString(R.string.no_track) : text;
        broadcastManager.sendBroadcast(new Intent(NOW_PLAYING_TEXT_CHANGED)
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcastPosition(int position) {
        broadcastManager.sendBroadcast(new Intent(POSITION_CHANGED).putExtra(PREFIX + "extra.SEEK_POSITION", position));
    }

    private void broadcastError(String message) {
        broadcastManager.sendBroadcast(new Intent(ERROR).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private Notification buildNotification() {
        // The playlist id doubles as the class name of the activity to open. With request code 0
        // and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent whose extras are
        // replaced.
        Intent open = new Intent().setClassName(this, playlist.id)
                .putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Shares the playlist: the service keeps its current index and player state up to date. */
    public void setPlaylist(Playlist newPlaylist) {
        Playlist old = playlist;
        // A replaced playlist is marked Stopped so it no longer reports this service's state;
        // setting the same playlist again leaves it as is.
        if (old != null && old != newPlaylist) {
            old.playerState = PlaybackState.Stopped;
        }
        playlist = newPlaylist;
        if (newPlaylist != null) {
            newPlaylist.playerState = state;
        }
    }

    /** Whether the next track that is prepared starts at resumePosition. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The current item, or the empty item when there is none. */
    public AudioItem getCurrentItem() {
        // The local copy keeps the null check and the return on one read of the volatile field.
        AudioItem item = currentItem;
        return item == null ? AudioItem.empty() : item;
    }

    /** The position in ms, or -1 without a prepared track. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The duration in ms, or -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track plays from the network rather than a local file. */
    public boolean isStreaming() {
        // False when no item is current, even if the flag was left set by a previous track.
        return streaming && currentItem != null;
    }

    public void seekTo(int position) {
        // Before preparation the seek is dropped; after it, the requested position is broadcast
        // without waiting for the seek to finish.
        if (prepared) {
            player.seekTo(position);
            broadcastPosition(position);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The mode lives on the playlist, so without one it is not stored; getRepeatMode and
        // getShuffleMode then report OFF and SEQUENTIAL.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * These let bound clients build command intents without referring to the package-private
     * constants.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
