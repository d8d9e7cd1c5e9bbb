/*
 * Receives the result of a track info request for one AudioItem. It fills outer's info fields from
 * the item's title and description plus the artist, album and year in trackInfo, then prepares and
 * shows dialog 2 in the same order as ShowTrackInfoRunnable.
 */
package com.fenmevel.latihanyasin;

final class Audioplayer_1594545007_862e87f622_TrackInfoListener implements TrackInfoListener {

    final AudioItem item;


    Audioplayer_1594545007_862e87f622_TrackInfoListener(Audioplayer_1594545007_862e87f622 outer,
                                                        AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.infoTitle = item.title;
        // A null result leaves artist, album and year as empty strings instead of copying from a
        // missing object.
        if (trackInfo != null) {
            outer.infoArtist = trackInfo.artist;
            outer.infoAlbum = trackInfo.album;
            outer.infoYear = trackInfo.year;
        } else {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoYear = "";
        }
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoFields();
        outer.trackInfoAvailable = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audioplayer_1594545007_862e87f622 outer;
}
