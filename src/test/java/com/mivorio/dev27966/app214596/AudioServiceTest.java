/*
 * Drives AudioService directly through onStartCommand under Robolectric and checks its playback
 * state, the playlist it shares with the test, and its foreground notification. Before each test,
 * setUp makes every media source report a 1000 ms duration and records each state name the service
 * broadcasts locally. It also builds a fresh service and the four-track playlist from
 * PlaylistTest.fromResources. Commands go through send, which idles the main looper afterwards so
 * that posted preparation and completion callbacks have run before anything is asserted. A play
 * needs setPlaylist first, because the command itself carries only a track index.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Holds the EXTRA_STATE of every STATE_CHANGED broadcast in arrival order, so a test can
     * assert the whole sequence of states and not just the last one.
     */
    private final List<String> states = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // Every data source reports a duration of 1000 ms and no preparation delay, so getDuration
        // returns 1000 and a track completes once the shadow clock passes one second.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The receiver is registered before the service is created, so no state broadcast from
        // creation onwards is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
            }
        }, new IntentFilter(AudioService.STATE_CHANGED));
        service = Robolectric.buildService(AudioService.class).create().get();
        playlist = PlaylistTest.fromResources(context);
    }

    private void send(String action, int index) {
        // Callers pass -1 when the command does not pick a track; the index extra is still
        // attached.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        // Runs the callbacks the command posted to the main looper, such as preparation
        // completing; without it the last recorded state would still be Preparing.
        ShadowLooper.idleMainLooper();
    }

    private void play(int index) {
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
    }

    @Test
    public void playGoesThroughPreparingToPlayingInTheForeground() {
        play(1);
        assertEquals(List.of("Preparing", "Playing"), states);
        assertTrue(service.isPrepared());
        assertEquals(1000, service.getDuration());
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals("Flute", service.getNowPlayingText());
        // Unwraps the last foreground notification's content PendingIntent to the Intent it saved.
        // Its target class equals the playlist id, which is the owning screen's class name, and it
        // carries the fromNotification flag.
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(playlist.id, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void aRemoteTrackStreamsUnlessItIsInTheCache() throws Exception {
        // Track 2 of the resource playlist is the remote file, and with no cache entry it is
        // streamed.
        play(2);
        assertTrue(service.isStreaming());
        File file = File.createTempFile("cached", ".wav");
        // Marks track 2's URI as cached at a real temporary file; once the map is registered under
        // the cache file name, the next play uses that file instead of streaming.
        AudioCacheMap cache = new AudioCacheMap(8, null);
        cache.setHasItem(playlist.getItem(2).uri, true);
        cache.setFilePath(playlist.getItem(2).uri, file.getPath());
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        play(2);
        assertTrue(service.isPlaying());
        assertFalse(service.isStreaming());
        // Puts null under the cache name so the entry does not carry into other tests in the same
        // process.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }

    @Test
    public void commandsPauseResumeSeekMoveAndStop() {
        play(0);
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), -1);
        assertTrue(service.isPlaying());
        // seekTo is called directly instead of through a command, so the looper has to be idled by
        // hand.
        service.seekTo(500);
        ShadowLooper.idleMainLooper();
        // The delta of 100 ms allows for the shadow player's position moving between the seek and
        // the read.
        assertEquals(500, service.getCurrentPosition(), 100);
        // From track 0, next moves to 1 and previous back to 0, and playback continues through
        // both moves.
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop, the position reads -1, the text falls back to the no_track string, and no
        // foreground notification remains.
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(context.getString(R.string.no_track), service.getNowPlayingText());
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    /**
     * Track 3 is the last of four; advancing 1500 ms passes its 1000 ms duration, so completion is
     * handled under the given repeat mode.
     */
    private void playToTheEnd(Playlist.RepeatMode mode) {
        playlist.repeatMode = mode;
        play(3);
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() {
        // The same service runs all three modes in turn: ALL_TRACKS wraps from 3 to 0, ONE_TRACK
        // replays 3, and OFF stops at the end.
        playToTheEnd(Playlist.RepeatMode.ALL_TRACKS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playToTheEnd(Playlist.RepeatMode.ONE_TRACK);
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        playToTheEnd(Playlist.RepeatMode.OFF);
        assertTrue(service.isStopped());
    }

    @Test
    public void anAdPausesAndResumesOnlyTheSameTrack() {
        play(0);
        send("com.mivorio.dev27966.app214596.audio.action.PAUSE_IF_PLAYING", -1);
        assertTrue(service.isPaused());
        Intent resume = new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY_IF_PAUSED");
        // The resume carries an AudioItem: track 1 differs from the paused track 0 so playback
        // stays paused, while item 0 resumes it. No looper idling is needed before these checks.
        service.onStartCommand(new Intent(resume).putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(1)), 0, 2);
        assertTrue(service.isPaused());
        service.onStartCommand(new Intent(resume).putExtra(AudioService.EXTRA_AUDIO_ITEM, playlist.getItem(0)), 0, 3);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aDeferredPlayRunsOnceTheManagerLoadsThePlaylist() throws Exception {
        // Saves the playlist to the file that the manager's load intent will read.
        new Playlist.PlaylistLoader(playlist).save(context, "Audio20813_playlist.json");
        Intent load = Audio20813_PlaylistManager.createLoadIntent(context, "Audio20813_playlist.json");
        // A play for a playlist id the service has not been given, with a title to show and a
        // PendingIntent that starts the manager's load. The service stays stopped and displays
        // that title while it waits.
        service.onStartCommand(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra("com.mivorio.dev27966.app214596.extra.TITLE", "Bell")
                .putExtra("com.mivorio.dev27966.app214596.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context, 0, load, 0)), 0, 1);
        assertTrue(service.isStopped());
        assertEquals("Bell", service.getNowPlayingText());

        // Robolectric records the service start made by the PendingIntent instead of running it,
        // so the test hands that intent to a manager itself.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Audio20813_PlaylistManager manager = Robolectric.buildService(Audio20813_PlaylistManager.class).create().get();
        manager.onHandleIntent(sent);
        // Idling delivers the manager's loaded broadcast; the service takes that playlist and runs
        // the waiting play at index 1.
        ShadowLooper.idleMainLooper();
        assertTrue(playlist.isSamePlaylist(service.getPlaylist()));
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }
}
