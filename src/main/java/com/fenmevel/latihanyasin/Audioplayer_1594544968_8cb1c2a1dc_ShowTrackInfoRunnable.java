package com.fenmevel.latihanyasin;

/**
 * Closes dialog 3 and opens dialog 2 for one item without tag data: artist, album, year and
 * comment are cleared and the url fills the file name.
 */
final class Audioplayer_1594544968_8cb1c2a1dc_ShowTrackInfoRunnable
        implements Runnable {
    final Audioplayer_1594544968_8cb1c2a1dc player;
    final AudioItem item;

    Audioplayer_1594544968_8cb1c2a1dc_ShowTrackInfoRunnable(Audioplayer_1594544968_8cb1c2a1dc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback that shows the dialog with only the title and file name. As in the listener,
        // the dialog is prepared once the fields are filled and the flag is set.
        player.removeDialog(3);
        player.stopTrackInfoRequest();
        player.infoTitle = item.title;
        player.infoArtist = "";
        player.infoAlbum = "";
        player.infoYear = "";
        player.infoComment = "";
        player.infoFileName = item.url;
        player.updateTrackInfoFields();
        player.hasTrackInfo = true;
        player.prepareTrackInfoDialog();
        player.showDialog(2);
    }
}
