/*
 * Fills the player's track-info fields when a lookup returns: title and file name come from the
 * AudioItem, artist, album and year from TrackInfo, and the comment is always empty. It then
 * removes dialog 3, stops the request, sets hasTrackInfo and prepares the dialog before showing
 * dialog 2.
 */
package com.fenmevel.latihanyasin;

final class Audioplayer_1594544968_8cb1c2a1dc_TrackInfoListener
        implements TrackInfoListener {
    final Audioplayer_1594544968_8cb1c2a1dc player;
    final AudioItem item;

    Audioplayer_1594544968_8cb1c2a1dc_TrackInfoListener(Audioplayer_1594544968_8cb1c2a1dc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        player.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and year instead of
        // nulls.
        if (trackInfo != null) {
            player.infoArtist = trackInfo.artist;
            player.infoAlbum = trackInfo.album;
            player.infoYear = trackInfo.year;
        } else {
            player.infoArtist = "";
            player.infoAlbum = "";
            player.infoYear = "";
        }
        player.infoComment = "";
        player.infoFileName = item.url;
        player.updateTrackInfoFields();
        player.hasTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
