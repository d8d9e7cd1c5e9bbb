/*
 * Keeps each track's cache state in insertion order and evicts the oldest entry once the map
 * passes its capacity, deleting that entry's file if it was cached. Setters go through track, so
 * any set adds the key, while getters fall back to an empty item and add nothing. write and read
 * turn the entries into tab-separated lines and back. All entry access is synchronized on the map.
 */
package com.fenmevel.latihanyasin;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache state of tracks by key (the track URL), oldest first. Past its capacity it drops the
 * oldest entry and deletes that entry's cached file. Its file form is one line an item.
 */
public final class AudioCacheMap {

    public interface RemoveListener {
        void onRemoved(String fromUri, String toPath, boolean success);
    }

    /**
     * Capacity 0: every entry put into it is evicted at once, so it stays empty.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // The app's context, set when AudioCacheService is created: the cache folder and
    // NetworkChecker need it.
    static Context context;

    /**
     * Hears only real status changes from setStatus and setStatusAt.
     */
    public AudioCacheApi.StatusListener statusListener;
    public RemoveListener removeListener;

    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, RemoveListener removeListener) {
        this.removeListener = removeListener;
        // Insertion order, not access order, so iteration runs oldest first, and putting an
        // existing key again keeps its place.
        items = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Checked after each insert: with capacity 3, the fourth new key evicts the oldest
                // entry.
                if (size() <= capacity) return false;
                CacheItem item = eldest.getValue();
                // Only a cached item has a file to delete; the listener learns whether the delete
                // succeeded.
                if (item.cached) {
                    boolean success = new File(item.path).delete();
                    if (AudioCacheMap.this.removeListener != null) {
                        AudioCacheMap.this.removeListener.onRemoved(eldest.getKey(), item.path, success);
                    }
                }
                return true;
            }
        };
    }

    // The item under key, tracked from now on.
    private CacheItem track(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put can evict the oldest entry when the map is already full.
            items.put(key, item);
        }
        return item;
    }

    /** Takes other's entries; where both have one, other's wins. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Each put can evict, so a merge past capacity drops this map's oldest entries first.
            items.putAll(other.items);
        }
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = track(key);
        // Returns before notifying, but the key is tracked either way.
        if (item.status == status) return;
        item.status = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public synchronized void setStatusAt(String key, int index, CacheItem.Status status) {
        // The index is stored before setStatus, so a listener already sees the new index.
        track(key).index = index;
        setStatus(key, status);
    }

    public synchronized void setIndex(String key, int index) {
        track(key).index = index;
    }

    public synchronized void setCached(String key, boolean cached) {
        track(key).cached = cached;
    }

    public synchronized void setPath(String key, String path) {
        track(key).path = path;
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized String getName(String key) {
        return new File(getPath(key)).getName();
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Untracked keys get a fresh empty item, so queries never add a key.
        return item != null ? item : CacheItem.empty();
    }

    public String getDirectory() {
        // context must be set before this runs.
        return new File(context.getFilesDir(), "audio_cache").getPath();
    }

    /** A file in the cache folder for key: its URL's hash keeps two tracks of one name apart. */
    public String createPath(String key) {
        String name = key.substring(key.lastIndexOf('/') + 1);
        return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + name).getPath();
    }

    synchronized void write(File file) throws IOException {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                // Key, status name, cached, index and path are tab-separated, oldest first, so
                // read restores the same order.
                writer.write(entry.getKey() + "\t" + item.status.name() + "\t" + item.cached + "\t"
                        + item.index + "\t" + item.path + "\n");
            }
        }
    }

    synchronized void read(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // The limit of 5 keeps any tabs in the path within the last field. Missing fields,
                // an unknown status or a bad index throw, and the loader reports that as an error.
                String[] fields = line.split("\t", 5);
                CacheItem item = track(fields[0]);
                item.status = CacheItem.Status.valueOf(fields[1]);
                item.cached = Boolean.parseBoolean(fields[2]);
                item.index = Integer.parseInt(fields[3]);
                item.path = fields[4];
            }
        }
    }
}
