/*
 * Shows the track info dialog for an item using only its title and location, with artist, album,
 * genre and comment blanked; it follows the same sequence ItemTrackInfoListener uses for a null
 * result.
 */
package com.fenmevel.latihanyasin;

final class ShowDialogRunnable
implements Runnable {
    final AudioItem item;
    final Audioplayer_1594569545_460e068373 player;

    ShowDialogRunnable(Audioplayer_1594569545_460e068373 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.stopTrackInfoRequest();
        this.player.trackTitle = this.item.title;
        this.player.trackArtist = "";
        this.player.trackAlbum = "";
        this.player.trackGenre = "";
        this.player.trackComment = "";
        this.player.trackLocation = this.item.url;
        this.player.updateTrackInfoViews();
        this.player.trackInfoReady = true;
        // As in ItemTrackInfoListener, the dialog is prepared once the fields are set.
        this.player.prepareTrackInfoDialog();
        this.player.showDialog(2);
    }
}
