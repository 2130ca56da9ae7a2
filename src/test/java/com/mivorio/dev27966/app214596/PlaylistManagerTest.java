/*
 * Drives the per-screen playlist managers through onHandleIntent and checks the local broadcasts
 * they send and the status they leave behind. setUp listens for all five broadcast names of all
 * seven screens. handle reduces a call on the Audio20812 manager to its broadcast suffixes
 * followed by getStatus. Managers of the other screens are found and seeded by reflection, through
 * whatever static set method each declares, and are then given an EXPAND built from Audio20813's
 * resource arrays. The playlists sit in static fields of each manager class, so tests reset them
 * before relying on them.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Method;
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
public class PlaylistManagerTest {

    private static final String P = "com.mivorio.dev27966.app214596.";
    /**
     * Action and broadcast names of the Audio20812 manager start with this prefix.
     */
    private static final String MANAGER = P + "Audio20812.PlaylistManager.";
    private static final String[] SCREENS = {"Audio20812", "Audio20813", "Audio20816", "Audio20821", "Audio20822", "Audio20823", "Audio20824"};
    /**
     * Extra keys use this prefix for every screen, with no screen name in it.
     */
    private static final String EXTRA = "com.mivorio.dev27966.app214596.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio20812_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // Five names for each of seven screens put 35 actions into one filter.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            for (String screen : SCREENS) {
                filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
            }
        }
        // Adds the default category so that broadcasts carrying it still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Audio20812_PlaylistManager.class).create().get();
    }

    private String handle(Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        ShadowLooper.idleMainLooper();
        StringBuilder names = new StringBuilder();
        for (Intent broadcast : broadcasts) {
            // Cuts the manager and broadcast prefix to leave names such as PLAYLIST_LOADED; the
            // prefix length only fits Audio20812's broadcasts, the only manager handle calls.
            names.append(broadcast.getAction().substring((MANAGER + "broadcast.").length())).append(' ');
        }
        // For example, a load with no saved file sends PLAYLIST_NOT_LOADED and leaves status
        // NOT_FOUND, giving "PLAYLIST_NOT_LOADED NOT_FOUND".
        return names.toString().trim() + " " + Audio20812_PlaylistManager.getStatus(manager);
    }

    private Intent load(long maxAge) {
        // A saved file older than maxAge milliseconds loads as STALE.
        return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsSavesAndLoadsWithTheAgeCheck() throws Exception {
        // 86400000 ms is one day; the load still fails with NOT_FOUND because nothing has been
        // saved yet.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(load(86400000L)));

        // The seed has only a path and an owner; EXPAND fills in the tracks from the arrays.
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = "Audio20812/playlist_3";
        seed.ownerClassName = "com.mivorio.dev27966.app214596.Audio20812";
        Audio20812_PlaylistManager.setCurrentPlaylist(seed.build());
        // With SAVE_AFTER_EXPANDING and a filename, one EXPAND sends PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, ending with status SAVED.
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", handle(new Intent(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20813_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20813_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20813_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20813_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Audio20812_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        // The PLAYLIST_EXPANDED broadcast carries the seed's owner class name as its PLAYLIST_ID.
        assertEquals(seed.ownerClassName, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        // Clearing the static playlist makes the next load come from the file alone.
        Audio20812_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", handle(load(86400000L)));
        assertTrue(Audio20812_PlaylistManager.getCurrentPlaylist().matches(expanded));
        // The folder comes back as the first segment of the seed's path.
        assertEquals("Audio20812", Audio20812_PlaylistManager.getCurrentPlaylist().folder);

        assertEquals("PLAYLIST_SAVED SAVED", handle(new Intent(MANAGER + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")));
        // At least 20 ms pass after the save, so a 10 ms age limit makes the same file STALE.
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(load(10L)));
    }

    @Test
    public void expandingWithoutASourcePlaylistIsAnError() {
        Audio20812_PlaylistManager.setCurrentPlaylist(null);
        // With no current playlist, EXPAND sends ERROR with status ERROR_EXPANDING, and SAVE sends
        // ERROR with ERROR_SAVING.
        assertEquals("ERROR ERROR_EXPANDING", handle(new Intent(MANAGER + "action.EXPAND")));
        assertEquals("ERROR ERROR_SAVING", handle(new Intent(MANAGER + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")));
    }

    /** The screen's manager, with an empty playlist of the screen to expand. */
    private IntentService managerOf(String screen) throws ReflectiveOperationException {
        Class<? extends IntentService> type = Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class);
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = screen + "/playlist_3";
        seed.ownerClassName = P + screen;
        // Each static method named setCurrentPlaylist or setLastPlaylist gets its own freshly
        // built seed.
        for (Method set : type.getDeclaredMethods()) {
            if (set.getName().matches("set(Current|Last)Playlist")) {
                set.invoke(null, seed.build());
            }
        }
        return Robolectric.buildService(type).create().get();
    }

    private List<Intent> expand(IntentService manager, String screen) throws ReflectiveOperationException {
        broadcasts.clear();
        // onHandleIntent is protected in IntentService, so it is looked up by reflection and made
        // accessible.
        Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // No FILENAME or save flag is given, so the manager only expands and does not save.
        handle.invoke(manager, new Intent(P + screen + ".PlaylistManager.action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20813_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20813_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20813_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20813_track_types));
        ShadowLooper.idleMainLooper();
        return broadcasts;
    }

    @Test
    public void aPlayWaitingForAnExpandedTrackRunsOnTheExpandedPlaylist() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        // One audio service serves every screen. Each play asks for index 2 of a playlist id the
        // service lacks, and the expansion that follows hands it the four-track playlist, where it
        // lands on index 2.
        for (String screen : SCREENS) {
            IntentService manager = managerOf(screen);
            audio.onStartCommand(new Intent(audio.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2)
                    .putExtra(AudioService.EXTRA_PLAYLIST_ID, P + screen), 0, 1);
            expand(manager, screen);
            // The screen name is the assertion message, so a failure names the screen.
            assertEquals(screen, P + screen, audio.getPlaylist().id);
            assertEquals(screen, 4, audio.getPlaylist().size());
            assertEquals(screen, 2, audio.getPlaylist().getCurrentIndex());
        }
    }

    @Test
    public void anExpandAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String screen : SCREENS) {
            IntentService manager = managerOf(screen);
            // CANCEL arrives through onStartCommand before the EXPAND is handled, and that
            // expansion then sends one broadcast only, with status CANCELLED_EXPANDING.
            manager.onStartCommand(new Intent(P + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
            List<Intent> sent = expand(manager, screen);
            assertEquals(screen, 1, sent.size());
            assertEquals(screen, "CANCELLED_EXPANDING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }
}
