/*
 * An AudioplayerActivity subclass that gives the superclass this screen's title and track arrays
 * and adds its own track-info helpers. The playlist is read and replaced through the static
 * methods of PlaylistManager rather than a screen-specific manager, and the activity holds no
 * playlist field itself. requestTrackInfo passes the superclass four helpers built for the item.
 * updateTrackInfoFields and prepareTrackInfoDialog hand the six text fields and the readiness flag
 * to the superclass.
 */
package com.fenmevel.latihanyasin;

import android.content.Intent;

/**
 * Audio player 4: the shared player with this screen's playlist and track-info helpers.
 */
public class Audioplayer_1594568903_05479dd79f extends AudioplayerActivity {
    // What its track-info helpers fill in for dialog 2.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String lastErrorMessage;
    boolean trackInfoReady;

    public Audioplayer_1594568903_05479dd79f() {
        // Arrays are passed as files, titles, descriptions, track types, matching the argument
        // order of PlaylistExpander.expand.
        super(R.string.audioplayer_1594568903_05479dd79f_title,
                R.array.audioplayer_1594568903_05479dd79f_files, R.array.audioplayer_1594568903_05479dd79f_titles,
                R.array.audioplayer_1594568903_05479dd79f_descriptions, R.array.audioplayer_1594568903_05479dd79f_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // New helpers are made on every request; only the last one is built without the item.
        requestTrackInfo(item, new Audioplayer_1594568903_05479dd79f_LoadCallback(this, item),
                new Audioplayer_1594568903_05479dd79f_TrackInfoListener(this, item),
                new Audioplayer_1594568903_05479dd79f_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1594568903_05479dd79f_TrackInfoErrorRunnable(this));
    }

    void updateTrackInfoFields() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    void prepareTrackInfoDialog() {
        prepareTrackInfo(trackInfoReady);
    }
}
