/*
 * A Thread that reads one file's artist, album, year and genre with MediaMetadataRetriever and
 * delivers the outcome through a main-looper Handler. run posts onLoaded, or, when a
 * RuntimeException escapes, onError followed by onFailure. cancel only sets a flag that the posted
 * Runnable checks on the main thread, so it suppresses delivery but does not stop the read. The
 * retriever is released whatever happens.
 */
package com.fenmevel.latihanyasin;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * Reads a track's tags off the main thread and hands the result to its callback on the main
 * thread, unless it was cancelled first.
 */
final class TrackDataLoader extends Thread {
    // The audio can't be opened.
    static final int ERROR_SOURCE = -1;
    // The audio opened but its tags can't be read.
    static final int ERROR_TAGS = -3;

    interface LoadCallback {
        void onLoaded(TrackData trackData);

        void onError(String message, int code);
    }

    private final String path;
    private final LoadCallback callback;
    private final Runnable onFailure;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;

    TrackDataLoader(String path, LoadCallback callback, Runnable onFailure) {
        this.path = path;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // code marks the stage reached: an exception from setDataSource reports ERROR_SOURCE, and
        // any later one reports ERROR_TAGS.
        int code = ERROR_SOURCE;
        try {
            retriever.setDataSource(path, new HashMap<>());
            code = ERROR_TAGS;
            TrackInfo info = new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
            // A file with only a genre tag keeps its TrackInfo; one with none of the four gives
            // TrackData whose info is null.
            boolean tagged = info.artist != null || info.album != null || info.year != null
                    || info.genre != null;
            final TrackData data = new TrackData(tagged ? info : null);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the posted Runnable runs, so a cancel on the main thread before
                    // then drops a result that was already read.
                    if (!cancelled) {
                        callback.onLoaded(data);
                    }
                }
            });
        } catch (RuntimeException e) {
            // String.valueOf passes a missing message on as the text "null".
            final String message = String.valueOf(e.getMessage());
            final int error = code;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!cancelled) {
                        callback.onError(message, error);
                        onFailure.run();
                    }
                }
            });
        } finally {
            // Failures in release are swallowed so they don't escape run after the result has been
            // posted.
            try {
                retriever.release();
            } catch (java.io.IOException | RuntimeException e) {
                // Nothing is left to free.
            }
        }
    }
}
