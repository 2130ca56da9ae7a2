package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String MANAGER = "com.mivorio.dev27966.app214596.Audio20812.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev27966.app214596.PlaylistManager.extra.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Audio20812_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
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
            names.append(broadcast.getAction().substring((MANAGER + "broadcast.").length())).append(' ');
        }
        return names.toString().trim() + " " + Audio20812_PlaylistManager.getStatus(manager);
    }

    private Intent load(long maxAge) {
        return new Intent(MANAGER + "action.LOAD").putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    @Test
    public void expandsSavesAndLoadsWithTheAgeCheck() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", handle(load(86400000L)));

        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
        seed.path = "Audio20812/playlist_3";
        seed.ownerClassName = "com.mivorio.dev27966.app214596.Audio20812";
        Audio20812_PlaylistManager.setCurrentPlaylist(seed.build());
        assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED SAVED", handle(new Intent(MANAGER + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio20813_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio20813_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio20813_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio20813_track_types)
                .putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)));
        Playlist expanded = Audio20812_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals(seed.ownerClassName, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));

        Audio20812_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED FRESH", handle(load(86400000L)));
        assertTrue(Audio20812_PlaylistManager.getCurrentPlaylist().matches(expanded));
        assertEquals("Audio20812", Audio20812_PlaylistManager.getCurrentPlaylist().folder);

        assertEquals("PLAYLIST_SAVED SAVED", handle(new Intent(MANAGER + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")));
        Thread.sleep(20);
        assertEquals("PLAYLIST_NOT_LOADED STALE", handle(load(10L)));
    }

    @Test
    public void expandingWithoutASourcePlaylistIsAnError() {
        Audio20812_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR ERROR_EXPANDING", handle(new Intent(MANAGER + "action.EXPAND")));
        assertEquals("ERROR ERROR_SAVING", handle(new Intent(MANAGER + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", "Audio20812_playlist.json")));
    }
}
