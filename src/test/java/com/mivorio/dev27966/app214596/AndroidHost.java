package com.mivorio.dev27966.app214596;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.ListActivity;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's and the network's part for the app under Robolectric: it starts activities
 * from the launcher, binds AudioService and AudioCacheService, runs the services the app starts,
 * gives MediaPlayer the media it asks for (a minute of audio), mounts shared storage, keeps a
 * media store, runs AsyncTasks at once and serves the tracks' remote files at
 * http://localhost:8208/ from src/test/resources/www, then src/main/assets.
 */
final class AndroidHost implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    /** The media store's rows, by id - 1. */
    final List<ContentValues> media = new ArrayList<>();
    ActivityController<? extends Activity> controller;
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final HttpServer web;

    AndroidHost() throws ReflectiveOperationException, IOException {
        // LocalBroadcastManager keeps one instance per process; clearing it drops receivers
        // registered by earlier tests.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
        // Every data source counts as 60000 ms of audio, the minute this host promises.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Background work runs at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Registered under both forms of the authority, with and without the "0@" user prefix, so
        // URIs of either form reach this store.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, mediaStore);
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, mediaStore);
        // Bindings are matched by intent, so each action the app binds with needs its own entry.
        bind(new Intent("com.mivorio.dev27966.app214596.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 8208), 0);
        web.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Test resources are tried before the assets, so a test file with the same path wins.
            File file = new File("src/test/resources/www", path);
            if (!file.isFile()) {
                file = new File("src/main/assets", path);
            }
            if (!file.isFile()) {
                // -1 means a response with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        web.start();
    }

    @Override
    public void close() {
        // stop(0) returns without waiting for open exchanges, freeing port 8208 for the next host.
        web.stop(0);
    }

    /** The device's media store, as far as the app uses it. */
    private final ContentProvider mediaStore = new ContentProvider() {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Ids are 1-based list positions: the first insert gets id 1, kept at media.get(0).
            media.add(values);
            return ContentUris.withAppendedId(uri, media.size());
        }

        @Override
        public String getType(Uri uri) {
            return media.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            String path = media.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA);
            // Opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes change nothing, so rows for the same path build up across inserts.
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

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // One instance per service class, made on first use and shared by binds and settle.
        return (T) services.computeIfAbsent(type, key -> Robolectric.buildService(type).create().get());
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        // onBind is called once here; every later bind with this intent gets the same binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
    }

    /**
     * Runs the main looper and every service the app started until both are idle. Robolectric
     * lists bindService intents with the started ones; the app's bind-only intents (START, and
     * AudioCacheService's without an action) are left out. An IntentService handles a CANCEL on
     * the main thread and any other intent in turn; one that stopped itself is gone.
     */
    void settle() throws ReflectiveOperationException {
        for (Intent intent; ; ) {
            ShadowLooper.idleMainLooper();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            String action = intent.getAction();
            if (action == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : action.endsWith(".audio.action.START")) {
                continue;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService && (action == null || !action.endsWith(".action.CANCEL"))) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Flags 0 and start id 1 every time, so each start looks like the first to the
                // service.
                service.onStartCommand(intent, 0, 1);
            }
            if (service instanceof IntentService && shadowOf(service).isStoppedBySelf()) {
                // Dropped so the next intent for it creates a fresh instance.
                services.remove(type);
            }
        }
    }

    /** Starts the activity of the manifest's MAIN/LAUNCHER entry, as the home screen would. */
    Activity launch() throws ReflectiveOperationException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get(0) throws when the manifest declares no launcher activity.
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return start(main.setClassName(app, name));
    }

    /** Starts the activity an Intent names and lets the app settle. */
    Activity start(Intent intent) throws ReflectiveOperationException {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup();
        settle();
        return controller.get();
    }

    /** Starts the launcher, taps the entry whose class name ends with the given name and opens it. */
    Activity open(String entry) throws ReflectiveOperationException {
        ListActivity launcher = (ListActivity) launch();
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            // The match needs the ".", so "Foo" does not match "BarFoo".
            if (classes[i].endsWith("." + entry)) {
                launcher.getListView().performItemClick(null, i, i);
            }
        }
        return start(shadowOf(launcher).getNextStartedActivity());
    }
}
