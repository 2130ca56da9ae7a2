/*
 * Keeps cache records by URL in insertion order. Every setter gets its record through entry, which
 * creates a missing one and then evicts from the front until the size fits the capacity. An
 * evicted record marked cached and holding a path has its file deleted. Readers never create
 * records and give NONE, false, CacheItem.empty() or "" for an unknown URL. save and load share
 * one binary layout.
 */
package com.mivorio.dev27966.app214596;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The offline cache's entries by URL, oldest first. Past its capacity the oldest entry is dropped
 * and its file deleted. AudioCacheLoader and AudioCacheSaver read and write it as a cache file;
 * it is used from several threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Called once for each evicted record whose file was deleted or attempted, with whether
     * File.delete succeeded.
     */
    public interface DeleteListener {
        void onDeleteResult(String url, String path, boolean success);
    }

    /**
     * With capacity 0, every new record is evicted at once, so writes to EMPTY are not kept.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public volatile StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Not synchronized itself; every caller holds this map's lock. With capacity at least 1 the
     * new record is last and survives eviction; with 0 it is returned but already removed.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
            evict();
        }
        return item;
    }

    /**
     * The iterator runs oldest first. For example, with capacity 2 holding a and b, adding c
     * removes a and deletes a's file if a was cached with a non-empty path.
     */
    private void evict() {
        Iterator<Map.Entry<String, CacheItem>> oldest = items.entrySet().iterator();
        while (items.size() > capacity && oldest.hasNext()) {
            Map.Entry<String, CacheItem> entry = oldest.next();
            oldest.remove();
            String path = entry.getValue().fileName;
            if (entry.getValue().cached && path.length() > 0) {
                boolean deleted = new File(path).delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(entry.getKey(), path, deleted);
                }
            }
        }
    }

    public synchronized boolean containsItem(String url) {
        return items.containsKey(url);
    }

    public void setStatus(String url, CacheItem.CacheState status) {
        synchronized (this) {
            entry(url).state = status;
        }
        // The listener is read once and called outside the lock, so its code never runs holding
        // this map's monitor.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public synchronized void setHasItem(String url, boolean cached) {
        entry(url).cached = cached;
    }

    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.cached;
    }

    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized String getFilePath(String url) {
        CacheItem item = items.get(url);
        return item == null ? "" : item.fileName;
    }

    public synchronized void setFilePath(String url, String path) {
        entry(url).fileName = path;
    }

    /** Where a download of url goes: a name from the URL, made unique by the URL's hash. */
    public String newFilePath(String url) {
        // The hash is written as eight hex digits; a hash of 255 gives "000000ff_" and a hash of
        // -1 gives "ffffffff_", followed by the name guessed from the URL.
        return new File(getCachePath(), String.format("%08x_%s", url.hashCode(), URLUtil.guessFileName(url, null, null))).getPath();
    }

    public String getTempPath(String url) {
        // Built from the recorded path, so an unknown url gives ".part" alone.
        return getFilePath(url) + ".part";
    }

    /** The audio folder in the app's files on shared storage. */
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    public synchronized void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setStatusAndProgress(String url, int progress, CacheItem.CacheState status) {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /** Takes in the other map's entries, which are newer than this map's. */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> newer;
        synchronized (other) {
            // Records are copied under the other map's lock, then added under this one; the two
            // locks are never held together. The copy holds the same CacheItem objects, so both
            // maps share them.
            newer = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // A key already present keeps its place in the order but takes the other map's record.
            items.putAll(newer);
            evict();
        }
    }

    public synchronized void save(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // Layout: the count, then per record the url, state name, cached flag, path and progress.
        // load reads the same order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeUTF(item.fileName);
            out.writeInt(item.progress);
        }
        out.flush();
    }

    public synchronized void load(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // A zero or negative count reads nothing. Each record passes through entry, so loading
        // more records than the capacity keeps only the last ones.
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = entry(in.readUTF());
            try {
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
            } catch (IllegalArgumentException e) {
                // An unknown state name becomes an IOException, so callers handle it as a read
                // error.
                throw new IOException(e);
            }
            item.cached = in.readBoolean();
            item.fileName = in.readUTF();
            item.progress = in.readInt();
        }
    }
}
