/*
 * Copies one TrackInfo result into the activity for its AudioItem. Title and description come from
 * the item, artist, album and genre come from the TrackInfo, and comment is always cleared. It
 * then stops the request, marks the info ready and replaces dialog 3 with dialog 2.
 */
package com.fenmevel.latihanyasin;

final class Audioplayer_1594568903_05479dd79f_TrackInfoListener implements TrackInfoListener
{
    final Audioplayer_1594568903_05479dd79f activity;
    final AudioItem item;
    
    Audioplayer_1594568903_05479dd79f_TrackInfoListener(final Audioplayer_1594568903_05479dd79f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        // A null TrackInfo still opens the dialog, with artist, album and genre set to empty
        // strings.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
        }
        else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
        }
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoFields();
        this.activity.trackInfoReady = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
