/*
 * When track info for an item arrives, closes dialog 3 and stops the pending request. It then
 * copies the item's title and location plus the info's artist, album and genre into the player,
 * refreshes the views, marks the info ready and shows dialog 2.
 */
package com.fenmevel.latihanyasin;

final class ItemTrackInfoListener
implements TrackInfoListener {
    final AudioItem item;
    final Audioplayer_1594569545_460e068373 player;

    ItemTrackInfoListener(Audioplayer_1594569545_460e068373 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        this.player.trackTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and genre blanked so that
        // values from an earlier track do not remain.
        if (trackInfo != null) {
            this.player.trackArtist = trackInfo.artist;
            this.player.trackAlbum = trackInfo.album;
            this.player.trackGenre = trackInfo.genre;
        } else {
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackGenre = "";
        }
        this.player.trackComment = "";
        this.player.trackLocation = this.item.url;
        this.player.updateTrackInfoViews();
        this.player.trackInfoReady = true;
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}
