/*
 * Drives AudioCacheService and its helper services by hand. A local HTTP server on a free port
 * answers every path with 8000 zero bytes as audio/wav, or as text/html for .html paths. Paths
 * under /slow send 3 MiB, wait for the release latch, then send 3 MiB more. Each test queues a
 * download through onStartCommand, takes the intent the cache started from Robolectric's list, and
 * calls that service's handler directly. It then idles the main looper so broadcasts and state
 * changes arrive, while two receivers record broadcast names and progress byte counts.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.mivorio.dev27966.app214596.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private final List<Long> progress = new ArrayList<>();
    /**
     * Holds back the slow response's second half. tearDown also counts it down, so no server
     * thread stays parked on it after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService cache;
    private ServiceController<AudioCacheService> controller;
    /**
     * Records each progress broadcast's byte count, or 0 when the extra is missing.
     */
    private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progress.add(intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        }
    };
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the part after AudioCache.broadcast. is kept, so the asserts compare short
            // names such as DOWNLOADED.
            broadcasts.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
    };

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean html = exchange.getRequestURI().getPath().endsWith(".html");
            boolean slow = exchange.getRequestURI().getPath().startsWith("/slow");
            // 3 << 20 is 3 MiB, sent twice for slow paths, so their declared length is 6 MiB.
            byte[] body = new byte[slow ? 3 << 20 : 8000];
            exchange.getResponseHeaders().set("Content-Type", html ? "text/html; charset=utf-8" : "audio/wav");
            exchange.sendResponseHeaders(200, body.length * (slow ? 2L : 1L));
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
                if (slow) {
                    out.flush();
                    // The second half waits for release or for ten seconds, which keeps a slow
                    // download in progress while a test cancels it.
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"DOWNLOADED", "ERROR", "DELETED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        // An intent's categories must all appear in the filter, so listing CATEGORY_DEFAULT lets
        // broadcasts that carry it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        IntentFilter progressFilter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(progressReceiver, progressFilter);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        // Every test works on the cache map stored under this file name, and the save-and-load
        // test reloads it by the same name.
        cache.selectFile("audio_cache.dat");
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(progressReceiver);
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next service the code started, for the test to run as Android would. */
    private Intent started(Class<?> service) {
        // getNextStartedService hands out each started intent once, in order. Intents for other
        // services are passed over here and cannot be taken again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError("not started: " + service);
    }

    private FileDownloader download(String url, boolean autoplay) {
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        cache.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", autoplay)
                .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, 0)), 0, 1);
        // onStartCommand only queues the item. The returned downloader is a fresh service for the
        // test to feed the started intent to.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
        return Robolectric.buildService(FileDownloader.class).create().get();
    }

    @Test
    public void aDownloadEndsCachedAndStartsTheAutoplayIntent() {
        String url = url("/tone.wav");
        // The handler runs on the test thread, so the whole download finishes before the next
        // line.
        download(url, true).onHandleIntent(started(FileDownloader.class));
        ShadowLooper.idleMainLooper();
        // One progress broadcast covering all 8000 bytes is expected.
        assertEquals(List.of(8000L), progress);
        assertEquals(List.of("DOWNLOADED"), broadcasts);
        CacheItem item = cache.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertEquals(8000, new File(cache.getFilePath(url)).length());
        assertTrue(cache.getFilePath(url).startsWith(cache.getCachePath()));
        assertNull(shadowOf(cache).getLastForegroundNotification());
        assertEquals(P + "audio.action.PLAY", started(AudioService.class).getAction());
        // A download of a cached track starts nothing and leaves no notification up.
        assertTrue(cache.startDownload(url, false, false, null));
        assertNull(shadowOf(cache).getLastForegroundNotification());

        // The service may be gone by the time the file is deleted.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache.deleteCachedFile(url);
        controller.destroy();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("DOWNLOADED", "DELETED"), broadcasts);
        assertFalse(new File(item.fileName).exists());
        // The map is read back through the static getCacheMap, so the entry must be gone even
        // though the service was destroyed.
        assertFalse(AudioCacheService.getCacheMap("audio_cache.dat").isCached(url));
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        // This answer has status 200 and 8000 bytes like a track; only its text/html content type
        // differs.
        String url = url("/error.html");
        download(url, false).onHandleIntent(started(FileDownloader.class));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("ERROR"), broadcasts);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItem(url).state);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    /** Runs the downloader on a worker thread until the slow file is downloading. */
    private Thread downloading(String url, FileDownloader downloader) throws InterruptedException {
        Intent request = started(FileDownloader.class);
        // The downloader gets its own thread because onHandleIntent blocks on the slow response
        // until release.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        // Polls up to 500 times every 10 ms, about five seconds in all, until the downloader's
        // callback field is set.
        for (int i = 0; i < 500 && downloader.callback == null; i++) {
            Thread.sleep(10);
        }
        // Idling delivers the change to DOWNLOADING before it is asserted.
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getItem(url).state);
        return worker;
    }

    @Test
    public void aCancelStopsTheDownload() throws Exception {
        String url = url("/slow.wav");
        FileDownloader downloader = download(url, false);
        Thread worker = downloading(url, downloader);
        cache.cancelDownload(url);
        // The cancel the cache started goes to onStartCommand on the test thread while the worker
        // is still inside onHandleIntent, as AndroidHost.settle also does for CANCEL.
        downloader.onStartCommand(started(FileDownloader.class), 0, 2);
        // Release lets the blocked transfer go on so the worker can notice the cancel and end.
        // join waits at most ten seconds for it.
        release.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
        // A file shorter than the declared 6 MiB shows that the copy stopped before the full body.
        assertTrue(new File(cache.getFilePath(url)).length() < 6 << 20);
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void aCancelWithoutExtrasStopsWhateverRuns() throws Exception {
        String url = url("/slow.wav");
        FileDownloader downloader = download(url, false);
        Thread worker = downloading(url, downloader);
        // A bare ACTION_CANCEL with no URL extra must still end the download that is running.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 2);
        release.countDown();
        worker.join(10000);
        ShadowLooper.idleMainLooper();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(url).state);
    }

    @Test
    public void theCacheFileIsSavedAndLoadedBack() throws InterruptedException {
        String url = url("/tone.wav");
        download(url, false).onHandleIntent(started(FileDownloader.class));
        ShadowLooper.idleMainLooper();
        Intent save = started(AudioCacheSaver.class);
        // A change while the save runs is saved again after it.
        Thread.sleep(5);
        cache.setItemStatus(url("/other.wav"), CacheItem.CacheState.QUEUED);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(save);
        ShadowLooper.idleMainLooper();
        // started throws when no saver was started, so this line also checks that the change made
        // during the first save still counts as unsaved.
        cache.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 2);
        Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(started(AudioCacheSaver.class));
        // Clearing the in-memory map leaves the loader below as the only source of the entries
        // asserted next.
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        Intent load = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "audio_cache.dat");
        // The loader reads the file named in FILENAME, and the map it builds is expected back
        // under that same name.
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);
        AudioCacheMap loaded = AudioCacheService.getCacheMap("audio_cache.dat");
        assertTrue(loaded.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(url));
        // The path read back must equal the live service's path for the same URL.
        assertEquals(cache.getFilePath(url), loaded.getFilePath(url));
    }
}
