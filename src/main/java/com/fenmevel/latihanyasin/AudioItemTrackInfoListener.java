/*
 * Copies track info for an audio item into the player's info fields and then shows the player's
 * track info dialog.
 */
package com.fenmevel.latihanyasin;

final class AudioItemTrackInfoListener implements TrackInfoListener {
  final Audioplayer_1594569352_8e7afa730a player;
  final AudioItem item;
  
  AudioItemTrackInfoListener(Audioplayer_1594569352_8e7afa730a player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the track info request is stopped before any field is filled.
    this.player.removeDialog(3);
    this.player.stopTrackInfoRequest();
    this.player.infoTitle = this.item.title;
    // A null result still opens the dialog, with artist, album and genre set to empty strings.
    if (trackInfo != null)
    {
      this.player.infoArtist = trackInfo.artist;
      this.player.infoAlbum = trackInfo.album;
      this.player.infoGenre = trackInfo.genre;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }
    // The comment is always cleared, and the title and URL always come from the item, whatever the
    // lookup returned.
    this.player.infoComment = "";
    this.player.infoUrl = this.item.url;
    // The fields are handed on before the dialog is prepared and shown, so it shows those set
    // above.
    this.player.updateTrackInfoFields();
    this.player.showingTrackInfo = true;
    this.player.prepareTrackInfoDialog();
    this.player.showDialog(2);
  }
}
