/*
 * Exercises the two track-info loaders: MetadataCallbacks, which fetches a stream server's status
 * page and reports ShoutcastInfo or an error code, and AssetInfoTask, which reads an asset's tags
 * into TrackInfo. setUp makes paused AsyncTasks run their background work on the calling thread,
 * so execute() finishes the work at once and idling the main looper then delivers the result. Both
 * loaders report into the shared results list, which tests read only after idling.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final List<Object> results = new ArrayList<>();
    /**
     * Records either outcome in results so tests can tell them apart: info objects as themselves,
     * errors as the code, a space and the URL.
     */
    private final MetadataCallbacks.Listener streamListener = new MetadataCallbacks.Listener() {
        @Override
        public void onInfoLoaded(ShoutcastInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String url, int code) {
            results.add(code + " " + url);
        }
    };

    @Before
    public void setUp() {
        // Runnable::run makes the executor run background work synchronously inside execute().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Object lookUp(String page) throws IOException {
        // Port 0 lets the system pick a free port; only /7.html is served, though the loader is
        // given a /stream URL on the same host.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The content length is the UTF-8 byte count, not the string length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            new MetadataCallbacks(streamListener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/stream");
            ShadowLooper.idleMainLooper();
            // Takes the oldest result, so each lookup consumes its own entry; an empty list here
            // throws IndexOutOfBoundsException.
            return results.remove(0);
        } finally {
            // Stopped in finally so a failed lookup leaves no server running.
            server.stop(0);
        }
    }

    @Test
    public void aStatusPageIsParsedIntoItsFields() throws IOException {
        // Fields in order: current listeners 12, status 1, peak 30, max 100, unique 9, bitrate
        // 128; everything after the sixth comma, commas included, is the song title.
        ShoutcastInfo info = (ShoutcastInfo) lookUp("<html><body>12,1,30,100,9,128,Band - Song, live</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(30, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, live", info.getSongTitle());
        // An empty body must yield the shared empty instance, checked by identity.
        assertSame(ShoutcastInfo.empty(), lookUp("<html><body></body></html>"));
    }

    @Test
    public void anUnparsableOrUnreachableServerIsReportedWithItsCode() throws IOException {
        // The URL is cut off with a regex because the port varies; only the code and a space must
        // remain.
        assertEquals(MetadataCallbacks.ERROR_UNPARSABLE + " ",
                ((String) lookUp("<html><body>Not found</body></html>")).replaceAll("http.*", ""));
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A port closed right after being picked gives a connection failure, reported as
        // ERROR_UNREACHABLE with the full stream URL.
        new MetadataCallbacks(streamListener).execute("http://127.0.0.1:" + port + "/stream");
        ShadowLooper.idleMainLooper();
        assertEquals(MetadataCallbacks.ERROR_UNREACHABLE + " http://127.0.0.1:" + port + "/stream", results.get(0));
    }

    private AssetFileDescriptor taggedAsset() throws IOException {
        AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio20812/chime.ogg");
        // The shadow retriever matches metadata by data source, so the source is built from the
        // same descriptor, offset and length the task receives.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Chime");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio Ensemble");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DATE, "2020");
        return file;
    }

    @Test
    public void anAssetsTagsAreRead() throws IOException {
        new AssetInfoTask(results::add).execute(taggedAsset());
        ShadowLooper.idleMainLooper();
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals("Chime", info.title);
        assertEquals("Mivorio Ensemble", info.artist);
        assertEquals("2020", info.year);
        // No album was registered, so album stays null.
        assertNull(info.album);
    }

    @Test
    public void aCancelledTaskDeliversNothing() throws IOException {
        AssetInfoTask task = new AssetInfoTask(results::add);
        task.execute(taggedAsset());
        // The work has already run inside execute(); only the result delivery waits on the main
        // looper, and a cancelled task must not deliver it.
        task.cancel(true);
        ShadowLooper.idleMainLooper();
        assertEquals(0, results.size());
    }
}
