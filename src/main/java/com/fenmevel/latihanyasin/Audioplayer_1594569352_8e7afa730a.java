/*
 * An AudioplayerActivity subclass that passes the superclass this screen's title and track arrays
 * and forwards its playlist hooks to Audioplayer_1594569352_8e7afa730a_PlaylistManager. For track
 * info, requestTrackInfo supplies four new helper objects to the superclass's overload.
 * updateTrackInfoFields sends five tag fields plus infoUrl to setTrackInfoText, and
 * prepareTrackInfoDialog sends the showingTrackInfo flag to prepareTrackInfo.
 */
package com.fenmevel.latihanyasin;

import android.content.Intent;

/**
 * Audio player 6: the shared player with this screen's playlist and track-info helpers.
 */
public class Audioplayer_1594569352_8e7afa730a extends AudioplayerActivity {
    // What its track-info helpers fill in for dialog 2.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoUrl;
    String lastErrorMessage;
    boolean showingTrackInfo;

    public Audioplayer_1594569352_8e7afa730a() {
        super(R.string.audioplayer_1594569352_8e7afa730a_title,
                R.array.audioplayer_1594569352_8e7afa730a_files, R.array.audioplayer_1594569352_8e7afa730a_titles,
                R.array.audioplayer_1594569352_8e7afa730a_descriptions, R.array.audioplayer_1594569352_8e7afa730a_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1594569352_8e7afa730a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        // The superclass's action prefix comes from getPackagePrefix of this screen's manager.
        return Audioplayer_1594569352_8e7afa730a_PlaylistManager.getPackagePrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1594569352_8e7afa730a_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594569352_8e7afa730a_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // Three helpers are bound to both this activity and the item; UnableToGetTrackInfoRunnable
        // gets only the activity.
        requestTrackInfo(item, new AudioItemLoadCallback(this, item),
                new AudioItemTrackInfoListener(this, item),
                new AudioItemRunnable(this, item),
                new UnableToGetTrackInfoRunnable(this));
    }

    void updateTrackInfoFields() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoUrl);
    }

    void prepareTrackInfoDialog() {
        prepareTrackInfo(showingTrackInfo);
    }
}
