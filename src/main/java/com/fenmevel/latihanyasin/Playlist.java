/*
 * Holds a playlist's properties and its ordered AudioItem list, plus two helpers that produce one.
 * PlaylistLoader round-trips a Playlist through a JSON file in the app's private files, stamping
 * each save with the current time and reading that stamp back on load. PlaylistExpander builds a
 * Playlist from parallel arrays of track fields. Both helpers keep a PENDING, RUNNING, FINISHED
 * state and a cancel flag that another thread may set, while their work runs on the caller's
 * thread and the result is read afterwards.
 */
package com.fenmevel.latihanyasin;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its properties and its tracks. PlaylistLoader keeps it in a file of the app's
 * private files; PlaylistExpander builds it from string-array resources.
 */
public class Playlist {
    String id;
    String title;
    String summary;
    String sortOrder;
    String groupBy;
    String category;
    /**
     * Final but mutable: load and toPlaylist fill it in place after construction.
     */
    final List<AudioItem> items = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, a file in the app's private files. The work runs
     * on the caller's thread; cancelReason may be set from another thread to stop a load.
     */
    static class PlaylistLoader {
        enum CancelReason { REQUESTED }

        private enum State { PENDING, RUNNING, FINISHED }

        /**
         * Any non-null value counts as cancelled; load checks it before each read of the file.
         */
        volatile CancelReason cancelReason;
        // When the playlist was saved, in milliseconds since the epoch.
        long timestamp;

        private volatile State state = State.PENDING;
        private boolean failed;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException; a file that holds no playlist fails.
         */
        void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop reads 8192-byte chunks until read returns -1 or a cancel is seen.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                // A cancelled load leaves playlist unchanged and failed false; the finally block
                // still marks it FINISHED.
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                // Absent keys read back as null, which matches save, since JSONObject.put with a
                // null value stores no key.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null));
                loaded.summary = json.optString("summary", null);
                loaded.sortOrder = json.optString("sortOrder", null);
                loaded.groupBy = json.optString("groupBy", null);
                loaded.category = json.optString("category", null);
                // items and timestamp use throwing getters, so a file without them fails rather
                // than yielding an empty playlist.
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.items.add(new AudioItem(track.optString("url", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
                timestamp = json.getLong("timestamp");
                // Assigned last, so a failure anywhere above keeps the previous playlist.
                playlist = loaded;
            } catch (JSONException e) {
                // Bad JSON is recorded rather than thrown, while I/O errors such as a missing file
                // propagate with failed left false.
                failed = true;
            } finally {
                state = State.FINISHED;
            }
        }

        /**
         * Needs the playlist passed to the constructor; MODE_PRIVATE replaces any existing file.
         */
        void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("summary", playlist.summary);
                json.put("sortOrder", playlist.sortOrder);
                json.put("groupBy", playlist.groupBy);
                json.put("category", playlist.category);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType));
                }
                json.put("items", tracks);
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // Unlike load, save rethrows JSON errors, wrapped so callers catch one exception
                // type.
                throw new IOException(e);
            } finally {
                state = State.FINISHED;
            }
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }

        boolean isCancelled() {
            return cancelReason != null;
        }

        boolean hasFailed() {
            return failed;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        /**
         * state never returns to PENDING, so a loader or expander that has run reports neither
         * pending nor running.
         */
        boolean isPending() {
            return state == State.PENDING;
        }
    }

    /**
     * Builds a playlist from a template's properties and one track per entry of the arrays.
     */
    static class PlaylistExpander {
        private enum State { PENDING, RUNNING, FINISHED }

        final String id;
        final String title;
        String summary;
        String sortOrder;
        String groupBy;
        String category;

        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile State state = State.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Each of titles, descriptions and trackTypes must be at least as long as files, since
         * index i of each is read for every file; e.g. three files yield three items unless
         * cancelled first.
         */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            for (int i = 0; i < files.length && !cancelled; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            state = State.FINISHED;
            return this;
        }

        /**
         * @return the expanded playlist, or null when the expansion was cancelled.
         */
        Playlist toPlaylist() {
            // A cancel returns null even if every item was already added.
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist(id, title);
            playlist.summary = summary;
            playlist.sortOrder = sortOrder;
            playlist.groupBy = groupBy;
            playlist.category = category;
            // The new playlist gets its own list holding the same AudioItem objects.
            playlist.items.addAll(items);
            return playlist;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isPending() {
            return state == State.PENDING;
        }
    }
}
