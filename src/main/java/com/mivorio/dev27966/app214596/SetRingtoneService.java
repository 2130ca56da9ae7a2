/*
 * onHandleIntent runs on the IntentService's worker thread in three dependent steps. copy streams
 * the track from the app's assets or its URL into the folder for the sound type. addToMediaStore
 * registers that file and returns its content URI. That URI then becomes the default for the type.
 * Success and failure both end the same way: a local broadcast and a long toast posted to the main
 * looper.
 */
package com.mivorio.dev27966.app214596;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm (AUDIO_ITEM, AUDIO_FOLDER,
 * RINGTONE_TYPE): off the main thread it copies the track into the public Ringtones,
 * Notifications or Alarms folder, adds the copy to the MediaStore and makes it the default.
 * It answers RINGTONE_SET or ERROR, and tells the user.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev27966.app214596.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        // An intent without RINGTONE_TYPE sets the ringtone. Any type other than alarm or
        // notification is labelled and filed as a ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        int label = type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone;
        Intent result;
        String message;
        try {
            // A missing AUDIO_ITEM leaves item null, and the NullPointerException that follows is
            // caught below like any other failure.
            File copy = copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);
            Uri uri = addToMediaStore(copy, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
            message = getString(R.string.sound_set, item.title, getString(label));
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.toString());
            message = getString(R.string.unable_to_set_sound, getString(label));
        }
        // An intent's categories must all be in a receiver's filter, so receivers must list
        // CATEGORY_DEFAULT to get either answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result.addCategory(Intent.CATEGORY_DEFAULT));
        // message is assigned in both the try and the catch branch, so it is not effectively
        // final; the lambda needs this final copy.
        String text = message;
        // onHandleIntent runs on the service's worker thread, so the toast is posted to the main
        // looper instead.
        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_ALARM
                ? Environment.DIRECTORY_ALARMS : type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES);
        // The result of mkdirs is ignored because the folder may already exist. A folder that
        // cannot be made shows up as an IOException when the FileOutputStream opens.
        directory.mkdirs();
        // The copy takes the last path segment of the item's URI as its name, so an item ending in
        // /chime.mp3 becomes chime.mp3 in the folder. An existing file of that name is
        // overwritten.
        File copy = new File(directory, Uri.parse(item.uri).getLastPathSegment());
        // Asset items are read from the assets under AUDIO_FOLDER, and all others straight from
        // their URL. try-with-resources closes both streams even when the copy fails.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream();
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            // A blocking read returns at least one byte until the end of the stream, where it
            // returns -1 and the loop stops.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }

    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        // The extension comes from the file URI: for chime.mp3 it is mp3, which maps to
        // audio/mpeg. An extension MimeTypeMap doesn't know falls back to audio/ followed by the
        // extension.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/" + extension);
        // For each of the three known types only its own flag is set, and IS_MUSIC marks the copy
        // as not music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // getContentUriForPath picks the external or the internal audio table, depending on where
        // the path lies.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // Any earlier row for this path is deleted first, so setting the same track again leaves a
        // single row for the file.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri uri = getContentResolver().insert(table, values);
        // A null from insert becomes an IOException and so reaches the error branch of
        // onHandleIntent.
        if (uri == null) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }
}
