package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private static final String P = "com.mivorio.dev27966.app214596.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final List<ContentValues> rows = new ArrayList<>();

    /** The device's media store, as far as the service uses it. */
    private final ContentProvider mediaStore = new ContentProvider() {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String path = rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    };

    @Before
    public void setUp() {
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(P.length()));
            }
        }, answersFilter());
    }

    private static IntentFilter answersFilter() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    private void set(AudioItem item, int type) {
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(
                new Intent(context, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                        .putExtra(P + "AUDIO_FOLDER", "Audio20813").putExtra(P + "RINGTONE_TYPE", type));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void anAssetBecomesTheDefaultRingtone() throws Exception {
        AudioItem harp = PlaylistTest.fromResources(context).getItem(0);
        set(harp, RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of("RINGTONE_SET"), answers);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        ContentValues row = rows.get((int) ContentUris.parseId(ringtone) - 1);
        File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Ringtones", copy.getParentFile().getName());
        assertEquals(context.getAssets().openFd("Audio20813/harp.ogg").getLength(), copy.length());
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeFetchedIsAnsweredWithError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        set(new AudioItem("http://127.0.0.1:" + port + "/gone.ogg", "Gone", "", AudioItem.TrackType.REMOTE),
                RingtoneManager.TYPE_ALARM);
        assertEquals(List.of("ERROR"), answers);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
