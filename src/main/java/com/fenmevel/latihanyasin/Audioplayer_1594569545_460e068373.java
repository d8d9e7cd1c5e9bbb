/*
 * An AudioplayerActivity subclass with this screen's title and track arrays. Its playlist hooks
 * map onto getLoadedPlaylist and setLoadedPlaylist of
 * Audioplayer_1594569545_460e068373_PlaylistManager. requestTrackInfo hands the superclass four
 * freshly built helpers. updateTrackInfoViews sends six values to setTrackInfoText, and
 * prepareTrackInfoDialog sends the trackInfoReady flag to prepareTrackInfo.
 */
package com.fenmevel.latihanyasin;

import android.content.Intent;

/**
 * Audio player 7: the shared player with this screen's playlist and track-info helpers.
 */
public class Audioplayer_1594569545_460e068373 extends AudioplayerActivity {
    // What its track-info helpers fill in for dialog 2.
    String trackLocation;
    String lastErrorMessage;
    boolean trackInfoReady;

    public Audioplayer_1594569545_460e068373() {
        super(R.string.audioplayer_1594569545_460e068373_title,
                R.array.audioplayer_1594569545_460e068373_files, R.array.audioplayer_1594569545_460e068373_titles,
                R.array.audioplayer_1594569545_460e068373_descriptions, R.array.audioplayer_1594569545_460e068373_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1594569545_460e068373_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1594569545_460e068373_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1594569545_460e068373_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594569545_460e068373_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // Only ShowToastRunnable is built without the item.
        requestTrackInfo(item, new ItemLoadCallback(this, item),
                new ItemTrackInfoListener(this, item),
                new ShowDialogRunnable(this, item),
                new ShowToastRunnable(this));
    }

    void updateTrackInfoViews() {
        // Only trackLocation is declared in this class; the other five values are read from
        // inherited fields.
        setTrackInfoText(trackTitle, trackArtist, trackAlbum, trackGenre, trackComment, trackLocation);
    }

    void prepareTrackInfoDialog() {
        prepareTrackInfo(trackInfoReady);
    }
}
