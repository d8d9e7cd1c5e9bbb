/*
 * Fills the outer activity's track info fields from the item's title and description alone, with
 * artist, album, year and comment blank. It first removes dialog 3 and stops any pending track
 * info request, then refreshes the fields, prepares the info dialog and shows dialog 2.
 */
package com.fenmevel.latihanyasin;

final class Audioplayer_1594545007_862e87f622_ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;


    Audioplayer_1594545007_862e87f622_ShowTrackInfoRunnable(Audioplayer_1594545007_862e87f622 outer,
                                                            AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.stopTrackInfoRequest();
        outer.infoTitle = item.title;
        // Blanked so values from a previously shown track do not remain.
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoYear = "";
        outer.infoComment = "";
        outer.infoDescription = item.description;
        outer.updateTrackInfoFields();
        // The flag is set before the dialog is prepared and shown, so it builds with these values.
        outer.trackInfoAvailable = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }

    final Audioplayer_1594545007_862e87f622 outer;
}
