/*
 * Checks that showing an interstitial pauses AudioService and that closing it resumes the same
 * track. A second case checks that a disabled ad network loads and shows nothing. The helper never
 * touches the service object; it starts service commands, and deliver passes the next recorded
 * start to the service by hand. Media sources last 60 seconds, so the track is still playing when
 * the interstitial goes away.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {

    private final Activity activity = Robolectric.setupActivity(Launcher.class);
    private final AdMobInterstitialHelper helper = new AdMobInterstitialHelper("ca-app-pub-3940256099942544/1033173712");

    @After
    public void tearDown() {
        // AdConfig is a shared singleton, so the disabled-network switch is cleared to keep it out
        // of later tests.
        AdConfig.getInstance().adNetworkEnabled.clear();
    }

    /** Hands the service the command the code started, as Android would. */
    private void deliver(AudioService service) {
        // Robolectric records started services without running them; this takes the oldest
        // recorded start.
        Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.onStartCommand(command, 0, 1);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anInterstitialPausesPlaybackAndResumesItWhenClosed() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        Playlist playlist = PlaylistTest.fromResources(activity);
        service.setPlaylist(playlist);
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 1), 0, 1);
        ShadowLooper.idleMainLooper();
        assertTrue(service.isPlaying());

        assertTrue(helper.loadInterstitial(activity));
        assertTrue(helper.showInterstitial(activity));
        deliver(service);
        assertTrue(service.isPaused());

        // Five seconds of main-looper time let the helper start its next command, which, once
        // delivered, resumes track 1 and not some other track.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        deliver(service);
        assertTrue(service.isPlaying());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aDisabledNetworkLoadsNothing() {
        AdConfig.getInstance().adNetworkEnabled.put("admob", false);
        assertFalse(helper.loadInterstitial(activity));
        assertFalse(helper.showInterstitial(activity));
        // When the network is disabled, no service command is started at all.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
