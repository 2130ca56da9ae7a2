package com.mivorio.dev27966.app214596;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays Android's part for the app under Robolectric: it starts activities from the launcher,
 * binds AudioService and AudioCacheService, runs the services the app starts, gives MediaPlayer
 * the media it asks for (a minute of audio) and mounts shared storage.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();

    AndroidHost() throws ReflectiveOperationException {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        bind(new Intent("com.mivorio.dev27966.app214596.audio.action.START", null, app, AudioService.class), AudioService.class);
        bind(new Intent("com.mivorio.dev27966.app214596.audio.action.PLAY", null, app, AudioService.class), AudioService.class);
        bind(new Intent(app, AudioCacheService.class), AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, key -> Robolectric.buildService(type).create().get());
    }

    private void bind(Intent intent, Class<? extends Service> type) {
        Service service = service(type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Runs the main looper and every service the app started until both are idle. Robolectric
     * lists bindService intents with the started ones; the app's bind-only intents (START, and
     * AudioCacheService's without an action) are left out.
     */
    void settle() throws ReflectiveOperationException {
        for (Intent intent; ; ) {
            ShadowLooper.idleMainLooper();
            if ((intent = shadowOf(app).getNextStartedService()) == null) {
                return;
            }
            if (intent.getAction() == null ? intent.getComponent().getClassName().equals(AudioCacheService.class.getName())
                    : intent.getAction().endsWith(".audio.action.START")) {
                continue;
            }
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            if (service instanceof IntentService) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }

    /** Starts the activity of the manifest's MAIN/LAUNCHER entry, as the home screen would. */
    Activity launch() throws ReflectiveOperationException {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentActivities(main, 0).get(0).activityInfo.name;
        return start(main.setClassName(app, name));
    }

    /** Starts the activity an Intent names and lets the app settle. */
    Activity start(Intent intent) throws ReflectiveOperationException {
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the launcher, taps the entry whose class name ends with the given name and opens it. */
    Activity open(String entry) throws ReflectiveOperationException {
        ListActivity launcher = (ListActivity) launch();
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].endsWith("." + entry)) {
                launcher.getListView().performItemClick(null, i, i);
            }
        }
        return start(shadowOf(launcher).getNextStartedActivity());
    }
}
