/*
 * Fills the player's track info fields for an audio item from its title and URL alone, with
 * artist, album, genre and comment cleared. It then shows dialog 2, after removing dialog 3 and
 * stopping any track info request.
 */
package com.fenmevel.latihanyasin;

final class AudioItemRunnable implements Runnable {
  final Audioplayer_1594569352_8e7afa730a player;
  final AudioItem item;
  
  AudioItemRunnable(Audioplayer_1594569352_8e7afa730a player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  public final void run()
  {
    this.player.removeDialog(3);
    this.player.stopTrackInfoRequest();
    this.player.infoTitle = this.item.title;
    this.player.infoArtist = "";
    this.player.infoAlbum = "";
    this.player.infoGenre = "";
    this.player.infoComment = "";
    this.player.infoUrl = this.item.url;
    this.player.updateTrackInfoFields();
    this.player.showingTrackInfo = true;
    // As in AudioItemTrackInfoListener, the dialog is prepared once the fields are set.
    this.player.prepareTrackInfoDialog();
    this.player.showDialog(2);
  }
}
