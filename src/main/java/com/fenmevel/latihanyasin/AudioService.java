package com.fenmevel.latihanyasin;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist. The screens start it and bind to it; a tap on a track plays it.
 */
public class AudioService extends Service {
    // The playlist that plays and the index of its track; its manager hands on each new load or
    // expansion of it, from the manager's worker thread.
    private static volatile Playlist playlist;
    /**
     * Stays -1 until a track is played. Track indices start at 0, so no tap matches it.
     */
    private static volatile int position = -1;

    MediaPlayer player;
    // The offline cache of the screen that plays, while it is bound.
    AudioCacheApi cache;

    // A new load of the playlist that plays is played on from where it is.
    static void onPlaylistLoaded(Playlist loaded) {
        if (isPlaying(loaded)) {
            playlist = loaded;
        }
    }

    // The expansion replaces the playlist that plays: play goes on through its tracks.
    static void onPlaylistExpanded(Playlist expanded) {
        if (isPlaying(expanded)) {
            playlist = expanded;
        }
    }

    private static boolean isPlaying(Playlist other) {
        Playlist current = playlist;
        // Ids are compared by value. A playlist with a null id never counts as the one that plays.
        return current != null && current.id != null && current.id.equals(other.id);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Starts only once prepared, because prepareAsync returns before the source is
                // ready.
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                Playlist current = playlist;
                // Play stops after the last track and does not wrap. With 5 tracks and position 4,
                // 5 < 5 is false.
                if (current != null && position + 1 < current.items.size()) {
                    play(current, position + 1);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        player.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder hands out this service itself, so screens call play on it directly.
        return new ServiceBinder<>(this);
    }

    // A downloaded track is played, and its tags read, from its cached file.
    static String source(AudioCacheApi cache, AudioItem item) {
        // While unbound, or for a track not in the cache, play comes from its URL.
        return cache != null && cache.isCached(item.url) ? cache.getItemPath(item.url) : item.url;
    }

    /**
     * Plays the track at index; the track that plays is paused by it, or resumed when paused.
     */
    void play(Playlist list, int index) {
        // The list is compared by reference, so only the object held here toggles pause.
        if (list == playlist && index == position) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            return;
        }
        // Set before preparing, so completion moves on from this index.
        playlist = list;
        position = index;
        try {
            // The player must be reset before a new source can be set on it once it has played.
            player.reset();
            player.setDataSource(source(cache, list.items.get(index)));
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.w("AudioService", "Unable to play " + list.items.get(index).url, e);
        }
    }
}
