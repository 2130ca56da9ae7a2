/*
 * Runs SetRingtoneService in a Robolectric host and checks its reply broadcasts and the system
 * ringtone settings. setUp registers a local receiver for the service's RINGTONE_SET and ERROR
 * actions and records each action, prefix stripped, in answers. set() starts the service with a
 * track, a folder and a ringtone type, then settles so the broadcast has arrived before a test
 * reads answers.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix of the service's action and extra names; onReceive strips exactly its length, leaving
     * for example RINGTONE_SET.
     */
    private static final String P = "com.mivorio.dev27966.app214596.SetRingtoneService.";
    private final List<String> answers = new ArrayList<>();
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void set(AudioItem item, int type) throws Exception {
        // The folder Audio20813 tells the service where the asset lives, so harp resolves to
        // Audio20813/harp.ogg, as the length check below confirms.
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "Audio20813").putExtra(P + "RINGTONE_TYPE", type));
        host.settle();
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        AudioItem harp = PlaylistTest.fromResources(host.app).getItem(0);
        set(harp, RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET"), answers);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE);
        // The media row is found by the URI's id minus one, the list index of host.media: id 1 is
        // entry 0.
        ContentValues row = host.media.get((int) ContentUris.parseId(ringtone) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        // The asset must be copied whole into a Ringtones folder, as the length compare with the
        // asset descriptor checks.
        assertEquals("Ringtones", copy.getParentFile().getName());
        assertEquals(host.app.getAssets().openFd("Audio20813/harp.ogg").getLength(), copy.length());
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeFetchedIsAnsweredWithError() throws Exception {
        // Port 0 yields a free port, and closing the socket leaves nothing listening there, so the
        // fetch fails to connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        set(new AudioItem("http://127.0.0.1:" + port + "/gone.ogg", "Gone", "", AudioItem.TrackType.REMOTE),
                RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), answers);
        // An error must leave no default alarm set.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
