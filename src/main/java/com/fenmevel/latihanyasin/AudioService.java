package com.fenmevel.latihanyasin;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {
    // The playlist that plays; its manager hands on each new load or expansion of it.
    private static Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist source) {
        playlist = source;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
