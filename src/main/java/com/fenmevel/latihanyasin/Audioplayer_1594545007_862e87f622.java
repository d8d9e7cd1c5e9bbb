/*
 * An AudioplayerActivity subclass that supplies one screen's resources and helpers. The
 * constructor hands the superclass a title string and four parallel array resources. The four
 * playlist hooks forward to static methods of Audioplayer_1594545007_862e87f622_PlaylistManager,
 * so no playlist is kept in a field of this activity. requestTrackInfo wires new helper objects
 * into the superclass's track-info request, and the last two methods pass this class's fields on
 * to setTrackInfoText and prepareTrackInfo.
 */
package com.fenmevel.latihanyasin;

import android.content.Intent;

/**
 * Audio player 3: the shared player with this screen's playlist and track-info helpers.
 */
public class Audioplayer_1594545007_862e87f622 extends AudioplayerActivity {
    // What its track-info helpers fill in for dialog 2.
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    String errorMessage;
    boolean trackInfoAvailable;

    public Audioplayer_1594545007_862e87f622() {
        // The arrays go in the order files, titles, descriptions, track types, the same order in
        // which PlaylistExpander.expand takes its arguments.
        super(R.string.audioplayer_1594545007_862e87f622_title,
                R.array.audioplayer_1594545007_862e87f622_files, R.array.audioplayer_1594545007_862e87f622_titles,
                R.array.audioplayer_1594545007_862e87f622_descriptions, R.array.audioplayer_1594545007_862e87f622_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1594545007_862e87f622_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1594545007_862e87f622_PlaylistManager.getActionPrefix();
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1594545007_862e87f622_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1594545007_862e87f622_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    void requestTrackInfo(AudioItem item) {
        // Each call builds a fresh set of four helpers. All are bound to this activity, and all
        // but the last are also bound to the requested item.
        requestTrackInfo(item, new Audioplayer_1594545007_862e87f622_LoadCallback(this, item),
                new Audioplayer_1594545007_862e87f622_TrackInfoListener(this, item),
                new Audioplayer_1594545007_862e87f622_ShowTrackInfoRunnable(this, item),
                new Audioplayer_1594545007_862e87f622_TrackInfoErrorRunnable(this));
    }

    void updateTrackInfoFields() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    void prepareTrackInfoDialog() {
        prepareTrackInfo(trackInfoAvailable);
    }
}
