/*
 * Fits the shared player to this screen. The constructor passes its title and four string arrays
 * in the order expandPlaylist reads them: files, titles, descriptions, track types. Each override
 * forwards to the matching static method of this screen's PlaylistManager, so its action prefix,
 * broadcasts and current playlist stay apart from other screens'.
 */
package com.fenmevel.latihanyasin;

import android.content.Intent;

/**
 * Audio player 1: the shared player with this screen's playlist.
 */
public class Audioplayer_1594544505_e143336260 extends AudioplayerActivity {
    public Audioplayer_1594544505_e143336260() {
        super(R.string.audioplayer_1594544505_e143336260_title,
                R.array.audioplayer_1594544505_e143336260_files, R.array.audioplayer_1594544505_e143336260_titles,
                R.array.audioplayer_1594544505_e143336260_descriptions, R.array.audioplayer_1594544505_e143336260_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1594544505_e143336260_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1594544505_e143336260_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1594544505_e143336260_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594544505_e143336260_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
