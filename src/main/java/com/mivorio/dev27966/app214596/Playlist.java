/*
 * Keeps a track list, a current index and an optional playing order, and steps through them by the
 * shuffle and repeat modes. PlaylistExpander gathers the fields and tracks, either from resource
 * arrays or by fetching RSS feeds. The private constructor is reached only with an expander, from
 * build() or from readPlaylist(), and it checks the order and the current index against the
 * tracks. PlaylistLoader writes a playlist as one UTF-8 JSON object and reads it back in two
 * steps: load fills the loader's timestamp and JSON, then readPlaylist refills an expander from
 * them. Both helpers keep a volatile state that another thread may set to cancelled while they
 * work.
 */
package com.mivorio.dev27966.app214596;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, a shuffle order and the modes that move through it.
 * PlaylistExpander builds one and PlaylistLoader saves and loads it as JSON.
 */
public class Playlist {

    /**
     * SHUFFLE only takes effect once an order array exists; until shuffle() makes one, isShuffled
     * is false and tracks play in list order.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only a track that ended, not a manual skip; ALL_TRACKS wraps past both
     * ends.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** The owning screen's class name; it stays the same across load, expand and reload. */
    public final String id;
    /** The storage key, "AudioNNNNN/playlist_N". */
    public final String title;
    /** The assets folder of ASSET tracks: the first part of the storage key. */
    public final String folder;
    /**
     * May be null: a saved file whose expandMode key is absent reads back as null.
     */
    public final ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /**
     * An index into items, not a playing position; -1 means no current track.
     */
    public int currentIndex;
    /**
     * Not written by PlaylistLoader.save, so after a reload it is 0.
     */
    public int currentPosition;
    /** The service's state while it plays this playlist, for the rows to show. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public final String description;
    public final String author;
    public final String imageUrl;
    public final String link;
    public final String category;
    /**
     * These option strings are not written by PlaylistLoader.save either, so after a reload they
     * are null.
     */
    public final String sourceOptions;
    public final String fileOptions;
    public final String trackOptions;
    public final String displayOptions;
    /** When the tracks were built or expanded; saving keeps it, so a reload can tell their age. */
    final long timestamp;
    private final List<AudioItem> items;
    /**
     * order[position] is the items index played at that position; when null, position and index
     * are the same.
     */
    private int[] order;

    private Playlist(PlaylistExpander expander) {
        id = expander.ownerClassName;
        title = expander.path;
        // Example: a title "a/b" gives folder "a"; a title with no slash, or a null title, is used
        // as it is.
        folder = (title == null || title.indexOf('/') < 0) ? title : title.substring(0, title.indexOf('/'));
        expandMode = expander.expandMode;
        shuffleMode = expander.shuffleMode;
        repeatMode = expander.repeatMode;
        description = expander.description;
        author = expander.author;
        imageUrl = expander.imageUrl;
        link = expander.link;
        category = expander.category;
        sourceOptions = expander.sourceOptions;
        fileOptions = expander.fileOptions;
        trackOptions = expander.trackOptions;
        displayOptions = expander.displayOptions;
        currentPosition = expander.currentPosition;
        // A builder that never had its timestamp set (0) stamps the playlist with the current
        // time; a reloaded one keeps the saved time.
        timestamp = expander.timestamp != 0L ? expander.timestamp : System.currentTimeMillis();
        // The tracks are copied, so tracks the expander adds later don't reach this playlist.
        items = new ArrayList<>(expander.items);
        // A saved order whose length differs from the track count is dropped: 5 tracks with a
        // 4-entry order play sequentially until shuffle() is called.
        order = (expander.order != null && expander.order.length == items.size()) ? expander.order : null;
        // An out-of-range saved index, such as 7 with 5 tracks, becomes -1.
        currentIndex = isValidIndex(expander.currentIndex) ? expander.currentIndex : -1;
    }

    /** Whether any entry of the arrays is a feed, which a playlist manager must expand. */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // The two arrays run in parallel by index, so files must be at least as long as types.
        for (int i = 0; i < types.length; i++) {
            // A FEED entry counts only if its file (the feed address) is not empty.
            if (AudioItem.TrackType.FEED.name().equals(types[i]) && !TextUtils.isEmpty(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Whether playlist checks are logged; the screens ask before they compare playlists. */
    public static boolean isDebugEnabled() {
        return Log.isLoggable("Playlist", Log.DEBUG);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Returns null, instead of throwing, for any index outside 0 to size()-1, including -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(int index) {
        // Not range-checked: an invalid index makes getCurrentItem() null and isCurrentIndex()
        // false for every row.
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The key the cache keeps a track's state under: its uri. */
    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        // Uses the items' equals; -1 when not found.
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals is null-safe, so a null uri finds the first track with a null uri;
            // the first match wins.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same screen's playlist, though perhaps another instance or version of it. */
    public boolean isSamePlaylist(Playlist other) {
        // Only the ids are compared, so two versions with different tracks still count as the same
        // playlist.
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist with the same tracks in the same playing order. */
    public boolean matches(Playlist other) {
        // Same id and same count first, then each playing position is compared through each
        // playlist's own order.
        if (!isSamePlaylist(other) || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < size(); position++) {
            // Comparing by playing order means the same tracks shuffled differently don't match,
            // while a shuffled list can match a sequential one that lists tracks in that order.
            if (!TextUtils.equals(items.get(indexAt(position)).uri, other.items.get(other.indexAt(position)).uri)) {
                return false;
            }
        }
        return true;
    }

    /** Makes a new random playing order, starting with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        // Positions are shuffled as item indexes 0 to size()-1.
        Collections.shuffle(shuffled);
        if (isValidIndex(currentIndex)) {
            // Moves the current track to the front. Example: 4 tracks, current index 2, shuffled
            // [3,2,0,1]: position 0 swaps with position 1, giving [2,3,0,1]. With no valid current
            // index, the order stays fully random.
            Collections.swap(shuffled, 0, shuffled.indexOf(currentIndex));
        }
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /**
     * Moves to the next track in playing order. A track that ended plays again under ONE_TRACK;
     * past the last track ALL_TRACKS starts over and the other modes leave no current track.
     */
    public void next(AdvanceReason reason) {
        // A track that ended under ONE_TRACK keeps the same index; a MANUAL advance skips this
        // check and moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track, positionOf(-1) is -1, so the next position is 0 and play starts
        // at the first track in playing order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example: 3 tracks at position 2: position 3 is past the end, so ALL_TRACKS goes to 0
            // and the other modes give -1.
            position = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        // An empty list also gives -1, which keeps indexAt from being asked for position 0 of an
        // empty order.
        currentIndex = position < 0 || items.isEmpty() ? -1 : indexAt(position);
    }

    /** Moves to the previous track in playing order; before the first, ALL_TRACKS goes round. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track, positionOf gives -1, so the position here is -2.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            // Before the first track, ALL_TRACKS wraps to the last position and the other modes
            // stay at the first.
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
    }

    private boolean isShuffled() {
        // Both checks are needed: SHUFFLE with no order yet plays sequentially.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null;
    }

    private int indexAt(int position) {
        // The position must be within 0 to size()-1; the callers keep it there.
        return isShuffled() ? order[position] : position;
    }

    /**
     * The inverse of indexAt: a linear search through order, giving -1 for an index not in it,
     * such as -1.
     */
    private int positionOf(int index) {
        if (!isShuffled()) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /**
     * Builds a playlist: on a screen from its resource arrays as they are; in a playlist manager
     * from the same arrays, fetching each FEED entry and adding a track per enclosure. Cancellable
     * from another thread.
     */
    public static class PlaylistExpander {
        public String path;
        public String ownerClassName;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public int currentPosition;
        public String description;
        public String author;
        public String imageUrl;
        public String link;
        public String category;
        public String sourceOptions;
        public String fileOptions;
        public String trackOptions;
        public String displayOptions;
        private final List<AudioItem> items = new ArrayList<>();
        private long timestamp;
        private int[] order;
        private boolean failed;
        /**
         * Volatile, because cancel() is called from another thread while addTracks runs.
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        /**
         * Holds the feed connection while it is read, so that cancel() can disconnect it from
         * another thread and end a blocked read.
         */
        private volatile HttpURLConnection connection;

        /** A screen's builder; the screen sets path, owner and modes and adds its arrays. */
        public PlaylistExpander(Context context) {
        }

        /** A manager's builder for the playlist of that id and storage key. */
        public PlaylistExpander(String id, String title) {
            // The manager's builder has no expandMode; it stays null unless set.
            ownerClassName = id;
            path = title;
        }

        public PlaylistExpander fromResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] types = resources.getStringArray(trackTypesResId);
            // Every array is read at the files array's indexes, so all four must be at least as
            // long; an unknown type name makes valueOf throw IllegalArgumentException.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // fromResources leaves the state alone; only this method moves it from PENDING to
            // RUNNING and DONE.
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                // Cancellation is checked before each entry, so a cancel stops the entries that
                // have not started yet.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(trackTypes[i]);
                    // A FEED entry adds one track per feed item with an enclosure, and no row of
                    // its own; titles and descriptions of FEED entries are not used.
                    if (type == AudioItem.TrackType.FEED) {
                        expandFeed(files[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                // The first failing feed ends the loop, so later entries are not added, and
                // build() returns null.
                failed = true;
            }
            // A cancelled builder keeps CANCELLED instead of being overwritten with DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        private void expandFeed(String url) throws IOException, XmlPullParserException {
            connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the pull parser take the encoding from the feed itself.
                parser.setInput(in, null);
                boolean inItem = false;
                String title = null;
                String text = null;
                String enclosure = null;
                // Stops at the end of the document or as soon as the builder is cancelled.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // getName() is null for text and document events, which the string checks
                    // below then skip.
                    String name = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(name)) {
                            inItem = true;
                            // The fields of each item start empty, so nothing from the previous
                            // item carries over.
                            title = text = enclosure = null;
                        } else if ("enclosure".equals(name)) {
                            // Taken whether or not inside an item; if an item has several
                            // enclosures, the last url wins.
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if (inItem && "title".equals(name)) {
                            // nextText() reads up to the element's end tag, so the loop's next()
                            // continues after it.
                            title = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            text = parser.nextText();
                        } else if (!inItem && "description".equals(name) && description == null) {
                            description = parser.nextText();
                        } else if (!inItem && "itunes:author".equals(name) && author == null) {
                            author = parser.nextText();
                        } else if (!inItem && "url".equals(name) && imageUrl == null) {
                            imageUrl = parser.nextText();
                        } else if (!inItem && "link".equals(name) && link == null) {
                            link = parser.nextText();
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        inItem = false;
                        // Items without an enclosure url add no track; title and description may
                        // be null.
                        if (enclosure != null) {
                            items.add(new AudioItem(enclosure, title, text, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                // The connection is closed whether the parse ended, failed or was cancelled.
                connection.disconnect();
                // Clearing the field keeps a later cancel() from touching a finished connection.
                connection = null;
            }
        }

        /** The playlist, or null when a feed could not be read or the work was cancelled. */
        public Playlist build() {
            // A builder that failed or was cancelled produces no playlist.
            return (failed || isCancelled()) ? null : new Playlist(this);
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            // The field is read once into a local, because expandFeed may set it to null between
            // the check and the disconnect.
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Saves a playlist to a JSON file in the app's private files, or reads one back: load reads
     * the file and its timestamp, readPlaylist builds the playlist from it. Cancellable from
     * another thread through state.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so a cancel from another thread is seen by the read loop in load.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(LoadState newState) {
            // CANCELLED is final: no later RUNNING, DONE or FAILED overwrites it.
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        /** Reads the file; a missing one throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // A cancel stops the read between 8 KB chunks.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                if (isCancelled()) {
                    // A cancelled load returns with json and timestamp unset, so readPlaylist must
                    // not follow it.
                    return;
                }
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails here as JSON and is reported as an IOException
                // named after the file.
                timestamp = json.getLong("timestamp");
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(filename, e);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                // A file that does not exist arrives here as FileNotFoundException and is rethrown
                // after the state is set to FAILED.
                throw e;
            }
        }

        /**
         * Needs a completed load() first, which fills json and timestamp.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                PlaylistExpander expander = new PlaylistExpander(text(json, "id"), text(json, "title"));
                // A non-zero saved timestamp keeps the constructor from stamping the playlist with
                // the current time.
                expander.timestamp = timestamp;
                // expandMode and order are optional; shuffleMode, repeatMode, currentIndex and
                // items must be present or the read fails.
                expander.expandMode = json.has("expandMode") ? ExpandMode.valueOf(json.getString("expandMode")) : null;
                expander.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                expander.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                expander.currentIndex = json.getInt("currentIndex");
                expander.description = text(json, "description");
                expander.author = text(json, "author");
                expander.imageUrl = text(json, "imageUrl");
                expander.link = text(json, "link");
                expander.category = text(json, "category");
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"), text(entry, "description"),
                            AudioItem.TrackType.valueOf(entry.getString("type")));
                    item.artist = text(entry, "artist");
                    item.album = text(entry, "album");
                    item.year = text(entry, "year");
                    expander.items.add(item);
                }
                // The constructor drops an order whose length doesn't match the tracks read here.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    expander.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        expander.order[i] = order.getInt(i);
                    }
                }
                return new Playlist(expander);
            } catch (JSONException | IllegalArgumentException e) {
                setState(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        private static String text(JSONObject json, String name) throws JSONException {
            // A missing key and a JSON null both give null; save writes nothing for null values,
            // so null fields read back as null.
            return json.isNull(name) ? null : json.getString(name);
        }

        /**
         * Needs a loader made with a playlist; MODE_PRIVATE replaces any earlier file of that
         * name.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoadState.RUNNING);
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject()
                        .put("timestamp", playlist.timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("expandMode", playlist.expandMode == null ? null : playlist.expandMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("link", playlist.link)
                        .put("category", playlist.category);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                json.put("items", items);
                // A sequential playlist with no order saves no order key.
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    json.put("order", order);
                }
                // Written as UTF-8, the charset load decodes with.
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                setState(LoadState.DONE);
            } catch (JSONException e) {
                setState(LoadState.FAILED);
                throw new IOException(filename, e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
