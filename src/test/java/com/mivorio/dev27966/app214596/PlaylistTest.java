/*
 * Tests Playlist, its expander and loader, and AudioItem without any service running. Most cases
 * start from fromResources, which builds Audio20813's four tracks from its resource arrays. The
 * service tests use it too, so changing it moves their track indexes. Feed expansion runs against
 * a local HTTP server on a free port that answers every request with a fixed status and body.
 * Other cases cover saving and reloading, stepping by repeat and shuffle modes, and parcelling an
 * AudioItem.
 */
package com.mivorio.dev27966.app214596;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist fromResources() {
        return fromResources(context);
    }

    /** Audio20813's playlist as its screen builds it: two assets, a remote file and a live stream. */
    static Playlist fromResources(Context context) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio20813/playlist_4";
        // fromResources returns the expander, which is assigned back before the owner is set and
        // the playlist built; the built playlist starts with no current track (-1).
        expander = expander.fromResources(context, R.array.Audio20813_track_files, R.array.Audio20813_track_titles,
                R.array.Audio20813_track_descriptions, R.array.Audio20813_track_types);
        expander.ownerClassName = "com.mivorio.dev27966.app214596.Audio20813";
        return expander.build();
    }

    @Test
    public void buildsFromTheArraysWithPlayableAssets() throws IOException {
        // Audio20813's arrays are not expandable while Audio20812's are, so expansion is checked
        // through the helper further down.
        assertFalse(Playlist.isExpandable(context, R.array.Audio20813_track_types, R.array.Audio20813_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio20812_track_types, R.array.Audio20812_track_files));
        Playlist playlist = fromResources();
        assertEquals(4, playlist.size());
        assertEquals(-1, playlist.getCurrentIndex());
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        // An asset's uri is relative to the playlist folder, and opening it as a descriptor proves
        // the asset exists and is not empty.
        assertTrue(context.getAssets().openFd(playlist.folder + "/" + asset.uri).getLength() > 0);
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(playlist.getItem(3).isDownloadable());
    }

    private static HttpServer serve(int code, String body) throws IOException {
        // Port 0 takes any free port and backlog 0 the system default; the real port is read back
        // from getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the count of UTF-8 bytes, which is what gets written, not the
            // count of characters.
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        return server;
    }

    private static Playlist expand(HttpServer server) {
        String feed = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // One asset and one feed track; the feed entry is replaced by the feed's items.
        return new Playlist.PlaylistExpander("owner", "Audio20812/playlist_3")
                .addTracks(new String[]{"chime.wav", feed}, new String[]{"Chime", "Podcast"},
                        new String[]{"tone", "feed"}, new String[]{"ASSET", "FEED"})
                .build();
    }

    @Test
    public void expandsAFeedIntoItsEnclosures() throws IOException {
        HttpServer server = serve(200, "<rss><channel><title>Cast</title><link>http://example.test/</link>"
                + "<description>All episodes</description>"
                + "<item><title>One</title><description>First</description><enclosure url=\"http://h/1.mp3\"/></item>"
                + "<item><title>Two</title><enclosure url=\"http://h/2.mp3\"/></item>"
                + "</channel></rss>");
        try {
            Playlist playlist = expand(server);
            // Three tracks: the asset plus one per enclosure. The first item keeps its
            // description, and the channel's description and link become the playlist's.
            assertEquals(3, playlist.size());
            assertEquals("http://h/1.mp3", playlist.getItem(1).uri);
            assertEquals("First", playlist.getItem(1).description);
            assertEquals("Two", playlist.getItem(2).title);
            assertTrue(playlist.getItem(2).isDownloadable());
            assertEquals("All episodes", playlist.description);
            assertEquals("http://example.test/", playlist.link);
            assertEquals("Audio20812", playlist.folder);
        } finally {
            // Stops without delay, and sits in finally so the port is released even when an
            // assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void aFeedThatCannotBeReadGivesNoPlaylist() throws IOException {
        HttpServer server = serve(404, "gone");
        try {
            // A 404 feed makes build return null instead of a playlist missing that entry.
            assertNull(expand(server));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void savesAndLoadsKeepingTheBuildTime() throws Exception {
        Playlist playlist = fromResources();
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        new Playlist.PlaylistLoader(playlist).save(context, "Audio20813_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio20813_playlist.json");
        // The build timestamp survives a save and load.
        assertEquals(playlist.timestamp, loader.timestamp);
        Playlist loaded = loader.readPlaylist(context);
        assertTrue(loaded.matches(playlist));
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals("Audio20813", loaded.folder);

        // The 5 ms sleep means a save that stamped the current time would give a new timestamp, so
        // re-saving a loaded playlist is shown to keep the first build time.
        Thread.sleep(5);
        new Playlist.PlaylistLoader(loaded).save(context, "Audio20813_playlist.json");
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "Audio20813_playlist.json");
        assertEquals(playlist.timestamp, loader.timestamp);

        try {
            // A missing file throws FileNotFoundException instead of leaving an empty loader.
            new Playlist.PlaylistLoader().load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void movesThroughTheTracksByRepeatMode() {
        Playlist playlist = fromResources();
        // In the repeat mode the playlist is built with, ending the last track (3) leaves no
        // current track (-1), and previous from -1 goes to 0.
        playlist.setCurrentIndex(3);
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        // Under ALL_TRACKS, previous from 0 wraps to 3 and a track end at 3 wraps to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());

        // Under ONE_TRACK, a track end stays on 0, but a MANUAL next still moves on to 1.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.next(Playlist.AdvanceReason.TRACK_ENDED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledOrderVisitsEveryTrackOnceFromTheCurrentOne() {
        Playlist playlist = fromResources();
        Playlist other = fromResources();
        playlist.setCurrentIndex(2);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        Set<Integer> seen = new HashSet<>();
        // Starting from shuffled track 2, four manual steps visit all four tracks once each and
        // then leave no current track.
        for (int i = 0; i < playlist.size(); i++) {
            seen.add(playlist.getCurrentIndex());
            playlist.next(Playlist.AdvanceReason.MANUAL);
        }
        assertEquals(4, seen.size());
        assertEquals(-1, playlist.getCurrentIndex());
        // isSamePlaylist ignores order while matches does not; other is shuffled until its order
        // differs, and with 24 possible orders of four tracks the loop ends quickly.
        assertTrue(playlist.isSamePlaylist(other));
        other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        while (other.matches(playlist)) {
            other.shuffle();
        }
        assertFalse(other.matches(playlist));
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = fromResources().getItem(2);
        // Setting an artist checks that a field beyond the built ones survives the parcel.
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The read position must go back to the start before reading what was written.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.matches(item));
        assertEquals("Artist", copy.artist);
        assertEquals(AudioItem.TrackType.REMOTE, copy.type);
        assertFalse(AudioItem.empty().matches(copy));
    }
}
