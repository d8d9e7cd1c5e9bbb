/*
 * An AudioplayerActivity subclass that gives the superclass one screen's title and track arrays
 * and routes its four playlist hooks to Audioplayer_1594569136_980e6b854f_PlaylistManager. It
 * overrides nothing for track info, so track-info requests are left to the superclass.
 */
package com.fenmevel.latihanyasin;

import android.content.Intent;

/**
 * Audio player 5: the shared player with this screen's playlist.
 */
public class Audioplayer_1594569136_980e6b854f extends AudioplayerActivity {
    public Audioplayer_1594569136_980e6b854f() {
        // Arrays are passed as files, titles, descriptions, track types, the argument order of
        // PlaylistExpander.expand.
        super(R.string.audioplayer_1594569136_980e6b854f_title,
                R.array.audioplayer_1594569136_980e6b854f_files, R.array.audioplayer_1594569136_980e6b854f_titles,
                R.array.audioplayer_1594569136_980e6b854f_descriptions, R.array.audioplayer_1594569136_980e6b854f_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1594569136_980e6b854f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1594569136_980e6b854f_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1594569136_980e6b854f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594569136_980e6b854f_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
