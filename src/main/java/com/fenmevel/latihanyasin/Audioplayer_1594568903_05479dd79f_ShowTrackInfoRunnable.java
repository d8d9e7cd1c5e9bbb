/*
 * Fills the activity's track-info fields from the AudioItem alone: title and description come from
 * the item, and artist, album, genre and comment are blanked. It then removes dialog 3, stops the
 * pending request, marks the info ready and shows dialog 2, in the same order as
 * TrackInfoListener.
 */
package com.fenmevel.latihanyasin;

final class Audioplayer_1594568903_05479dd79f_ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1594568903_05479dd79f activity;
    final AudioItem item;
    
    Audioplayer_1594568903_05479dd79f_ShowTrackInfoRunnable(final Audioplayer_1594568903_05479dd79f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopTrackInfoRequest();
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoComment = "";
        this.activity.infoDescription = this.item.description;
        this.activity.updateTrackInfoFields();
        this.activity.trackInfoReady = true;
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
    }
}
