/*
 * Fits the shared player to this screen as the base expects: the title and the four arrays go to
 * the constructor, and the playlist overrides forward to this screen's PlaylistManager. It also
 * brings its own track-info helpers, built on this screen and the item, together with the methods
 * that load their fields into dialog 2 and decide whether that dialog is rebuilt.
 */
package com.fenmevel.latihanyasin;

import android.content.Intent;

/**
 * Audio player 2: the shared player with this screen's playlist and track-info helpers.
 */
public class Audioplayer_1594544968_8cb1c2a1dc extends AudioplayerActivity {
    // What its track-info helpers fill in for dialog 2.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoFileName;
    String trackInfoError;
    boolean hasTrackInfo;

    public Audioplayer_1594544968_8cb1c2a1dc() {
        super(R.string.audioplayer_1594544968_8cb1c2a1dc_title,
                R.array.audioplayer_1594544968_8cb1c2a1dc_files, R.array.audioplayer_1594544968_8cb1c2a1dc_titles,
                R.array.audioplayer_1594544968_8cb1c2a1dc_descriptions, R.array.audioplayer_1594544968_8cb1c2a1dc_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.getPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594544968_8cb1c2a1dc_PlaylistManager.setCurrentPlaylist(playlist);
    }

    /**
     * Swaps in this screen's helper classes. The base form still stops any earlier request and
     * shows dialog 3, and for a stream it runs the third helper at once instead of reading tags.
     */
    @Override
    void requestTrackInfo(AudioItem item) {
        requestTrackInfo(item, new Audioplayer_1594544968_8cb1c2a1dc_LoadCallback(this, item),
                new Audioplayer_1594544968_8cb1c2a1dc_TrackInfoListener(this, item),
                new Audioplayer_1594544968_8cb1c2a1dc_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1594544968_8cb1c2a1dc_TrackInfoErrorRunnable(this));
    }

    /**
     * Order matters: the year fills the year-or-genre slot, and the file name fills the item's own
     * field, read when dialog 2 is next prepared.
     */
    void updateTrackInfoFields() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoFileName);
    }

    /**
     * When hasTrackInfo is true, dialog 2 is removed so the next showing builds it anew; when
     * false, an earlier dialog is kept.
     */
    void prepareTrackInfoDialog() {
        prepareTrackInfo(hasTrackInfo);
    }
}
