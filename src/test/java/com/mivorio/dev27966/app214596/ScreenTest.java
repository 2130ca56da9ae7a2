/*
 * Drives each of six playlist screens through a Robolectric host, one run per name from screens().
 * Before each test, open() builds a new AndroidHost, opens the named screen and fetches the
 * AudioService it plays through; close() shuts the host down afterwards. The helpers click, menu,
 * tap and contextItem each fire one UI event and then call host.settle(), so posted work, service
 * starts and downloads finish before the test reads the AudioService, preferences, started intents
 * or views. The screen field is reassigned whenever a test recreates or restarts the activity, and
 * every helper reads it afresh.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each job of a playlist screen, through the screen as the launcher opens it. Every screen's
 * tracks are two assets, a remote file and a live stream, and for an expandable screen the two
 * episodes of the podcast feed.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ScreenTest {

    /**
     * Prefix joined with names below to build the preferences file name and the download intent's
     * action and extra key.
     */
    private static final String P = "com.mivorio.dev27966.app214596.";

    /**
     * The {0} pattern puts each screen's name into the reported test name, so a failure shows
     * which screen broke.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row is one constructor argument: an activity's simple name, as
        // thePlaybackNotificationReopensTheScreen checks against getSimpleName(), and also the
        // prefix of that screen's resource names.
        return Arrays.asList(new Object[][]{{"Audio20812"}, {"Audio20813"}, {"Audio20816"}, {"Audio20822"}, {"Audio20823"}, {"Audio20824"}});
    }

    /**
     * Prefix of this screen's track-array resources and of its playlist JSON file.
     */
    private final String name;
    private AndroidHost host;
    /**
     * Not final, because the rotation and restart tests replace it with the new activity.
     */
    private Activity screen;
    private AudioService audio;

    public ScreenTest(String name) {
        this.name = name;
    }

    @Before
    public void open() throws Exception {
        // A new host per test gives each test its own activity and service, so playback and
        // started intents don't leak between tests.
        host = new AndroidHost();
        screen = host.open(name);
        // Looked up after the screen is open, so tests can compare its playlist index with the
        // list positions they tapped.
        audio = host.service(AudioService.class);
    }

    @After
    public void close() {
        host.close();
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycler);
    }

    private void click(int id) throws Exception {
        // The settle after the click lets posted and background work run before the caller
        // asserts.
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        // Fires the options-menu item through Robolectric's shadow, as a user pick would, without
        // opening the menu.
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private void tap(int position) throws Exception {
        // The row must be laid out: for a position not bound on screen the holder is null and this
        // throws a NullPointerException.
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    /** Long-presses a row and picks the context menu item of the group. */
    private void contextItem(int position, int group) throws Exception {
        // A fresh builder is filled by the row's own context-menu creation, so the items match
        // what a long-press would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().findViewHolderForAdapterPosition(position).itemView.createContextMenu(menu);
        // Picks the first item whose group id matches; the item id is never checked, so the group
        // alone selects the action.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                host.settle();
                return;
            }
        }
        // Fails rather than passing silently when the row offers no item of that group.
        fail("no item of group " + group + " for row " + position);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as not shown.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioItem item(int position) {
        // Reads the AudioItem behind a row from the adapter, so titles and URIs are compared with
        // what the list holds rather than written into the test.
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    @Test
    public void showsItsTracksAndRefreshesThem() throws Exception {
        // Looked up by name at run time because each screen has its own arrays; a missing name
        // gives id 0.
        int files = screen.getResources().getIdentifier(name + "_track_files", "array", screen.getPackageName());
        int types = screen.getResources().getIdentifier(name + "_track_types", "array", screen.getPackageName());
        boolean expandable = Playlist.isExpandable(screen, types, files);
        // The feed entry becomes its two episodes.
        int tracks = screen.getResources().getStringArray(files).length + (expandable ? 1 : 0);
        // For example, a files array of four entries on an expandable screen expects five rows.
        assertEquals(tracks, list().getAdapter().getItemCount());
        if (expandable) {
            // The feed is saved in app files per screen; the refresh below must leave the row
            // count unchanged rather than append the episodes again.
            assertTrue(new File(screen.getFilesDir(), name + "_playlist.json").isFile());
            // Row 5 holds the feed's second episode, which exists only after expansion.
            assertEquals("Episode 2: bell", item(5).title);
            menu(R.id.refresh);
            assertEquals(tracks, list().getAdapter().getItemCount());
        }
    }

    @Test
    public void playsByRowTapAndByThePlayButton() throws Exception {
        // Tapping row 1 both starts playback and selects index 1, so list position and playlist
        // index must agree.
        tap(1);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        assertEquals(item(1).title, text(R.id.track_title));
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        // Play after stop must keep the last index, 1, rather than return to the first track.
        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void pausesStopsAndMovesBetweenTracks() throws Exception {
        // Playback must start first, because next and prev move from the track now playing: index
        // 0, then 1, then back to 0.
        tap(0);
        click(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        click(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        assertTrue(audio.isPaused());
        assertTrue(shown(R.id.play));
        click(R.id.play);
        assertTrue(audio.isPlaying());
        menu(R.id.stop);
        assertTrue(audio.isStopped());
        // Stop clears the title view to an empty string.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void theSeekBarShowsAndSeeksTheTrack() throws Exception {
        tap(0);
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The bar's range is the track length in milliseconds: 60000 ms shows as 1:00.
        assertEquals(60000, seekBar.getMax());
        assertEquals("1:00", text(R.id.time_total));
        // Calls the listener directly with fromUser true, as a drag would; 30000 ms must seek the
        // player and show 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        // The 100 ms delta allows for playback advancing while the host settles.
        assertEquals(30000, audio.getCurrentPosition(), 100);
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptInPreferences() throws Exception {
        // Modes are read from the private preferences file named after the app's AudioActivity
        // class.
        SharedPreferences modes = screen.getSharedPreferences(P + "AudioActivity", Context.MODE_PRIVATE);
        // The indicator and the menu item both write the same PLAYLIST_MODE key: the click gives
        // SHUFFLE, the menu item SEQUENTIAL.
        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", ""));
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", ""));
        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", ""));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", ""));
        // Tapping a row starts playback, and the service must pick up the stored repeat mode.
        tap(0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    }

    @Test
    public void sharesThePlayingTrackAndARow() throws Exception {
        tap(2);
        // The share text is the listening_to string formatted with the title, then a space, then
        // the track URI.
        menu(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(screen.getString(R.string.listening_to, item(2).title) + " " + item(2).uri,
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Group 4 of a row's context menu is expected to share that row, here row 0 while row 2
        // plays.
        contextItem(0, 4);
        assertTrue(shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(item(0).title));
    }

    @Test
    public void setsARingtoneAfterTheSettingsAndStoragePermissions() throws Exception {
        // Write-settings is an app-op, so denying it means setting the op to MODE_ERRORED for this
        // uid and package.
        AppOpsManager appOps = screen.getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // Group 1 asks for a ringtone; with the op denied, a dialog must appear whose positive
        // button starts the manage-write-settings screen for a result.
        contextItem(0, 1);
        AlertDialog askSettings = ShadowAlertDialog.getLatestAlertDialog();
        askSettings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed before the result arrives, as if granted on that screen; RESULT_OK
        // must then lead to a storage permission request with code 1.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The shadow grant and the callback are both given, so a later permission check and the
        // callback agree.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
        // With both permissions held, group 3 on row 1 must set the default alarm with no further
        // prompt.
        contextItem(1, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_ALARM));
    }

    private String trackInfo(int position) throws Exception {
        // Group 6 opens the track-info dialog; its title and stream views are joined with a bar.
        contextItem(position, 6);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String info = ((TextView) dialog.findViewById(R.id.title_text)).getText() + "|"
                + ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText();
        // Robolectric prepares a managed dialog only when it creates it, so it is dropped here.
        screen.removeDialog(2);
        return info;
    }

    @Test
    public void showsTrackInfoOfAFileAndOfAStream() throws Exception {
        // A file row has no stream text, so its info ends right after the bar.
        assertEquals(item(0).title + "|", trackInfo(0));
        // Row 3 is the live stream; its info must carry the station title, the online status and
        // the listener counts 7 and 5 formatted by metadata_current_listeners.
        String stream = trackInfo(3);
        assertTrue(stream, stream.contains("Mivorio Radio - Evening tones"));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_status_online)));
        assertTrue(stream, stream.contains(screen.getString(R.string.metadata_current_listeners, 7, 5)));
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesInTheCache() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Group 12 downloads row 2 into the cache; the file must exist at the service's path once
        // the download has settled.
        contextItem(2, 12);
        assertTrue(cache.isCached(item(2).uri));
        assertTrue(new File(cache.getFilePath(item(2).uri)).isFile());
        // A further settle lets the list rebind the row so its state label reads state_cached.
        host.settle();
        assertEquals(screen.getString(R.string.state_cached), ((TextView) list().findViewHolderForAdapterPosition(2)
                .itemView.findViewById(R.id.row_state)).getText().toString());
        // Group 19 removes the cached copy, then group 11 plays row 2, which must not be
        // streaming.
        contextItem(2, 19);
        assertFalse(cache.isCached(item(2).uri));
        contextItem(2, 11);
        assertTrue(audio.isPlaying());
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        assertFalse(audio.isStreaming());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Builds the download request by hand with the prefixed action and FROM_URI extra.
        screen.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, screen, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", item(2).uri));
        // The first start is delivered to onStartCommand directly with start id 1, which keeps the
        // downloader busy.
        cache.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // The downloader is busy: the request waits in its queue while the cancel comes.
        Intent queued = shadowOf(host.app).getNextStartedService();
        contextItem(2, 13);
        // Delivering the held intent only now makes the service handle a request already
        // cancelled; it must end CANCELLED and uncached.
        host.app.startService(queued);
        host.settle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(item(2).uri).state);
        assertFalse(cache.isCached(item(2).uri));
    }

    @Test
    public void upGoesToTheLauncher() throws Exception {
        // The home item must navigate up by starting the Launcher activity explicitly.
        menu(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Launcher.class.getName(), up.getComponent().getClassName());
    }

    @Test
    public void keepsPlaybackAndTrackInfoAcrossRotation() throws Exception {
        tap(1);
        contextItem(0, 6);
        // recreate() runs the destroy-and-create cycle of a configuration change; the old activity
        // is gone, so screen is refetched from the controller.
        host.controller.recreate();
        host.settle();
        screen = host.controller.get();
        assertTrue(shown(R.id.pause));
        assertEquals(item(1).title, text(R.id.track_title));
        // The track-info dialog opened by group 6 must be shown again by the new activity.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anAutoPlayTrackPlaysOnceAcrossRotation() throws Exception {
        // AutoPlayTrack 1 makes the started activity play row 1 by itself.
        screen = host.start(new Intent(screen, screen.getClass()).putExtra("AutoPlayTrack", 1));
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.settle();
        // After rotation the position must stay near 30000 ms, so the recreated activity must not
        // start the auto-play track again from 0.
        host.controller.recreate();
        host.settle();
        assertEquals(30000, audio.getCurrentPosition(), 100);
    }

    @Test
    public void thePlaybackNotificationReopensTheScreen() throws Exception {
        tap(1);
        // The foreground notification's content PendingIntent is unwrapped to the intent it would
        // send, which is then started as a user's tap would.
        Intent reopen = shadowOf(shadowOf(audio).getLastForegroundNotification().contentIntent).getSavedIntent();
        screen = host.start(reopen);
        assertEquals(name, screen.getClass().getSimpleName());
        // The reopened screen must carry fromNotification and still show pause, since playback
        // continues.
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
        assertTrue(shown(R.id.pause));
    }
}
