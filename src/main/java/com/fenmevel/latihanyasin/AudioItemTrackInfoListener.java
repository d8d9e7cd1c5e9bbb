package com.fenmevel.latihanyasin;

/**
 * Fills the track info fields from a lookup result and shows dialog 2 in place of dialog 3.
 */
final class AudioItemTrackInfoListener implements TrackInfoListener {
  final Audioplayer_1594569352_8e7afa730a player;
  final AudioItem item;
  
  AudioItemTrackInfoListener(Audioplayer_1594569352_8e7afa730a paramAudioplayer, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.player.removeDialog(3);
    this.player.resetTrackInfoRequest();
    this.player.infoTitle = this.item.title;
    // A null result still shows the dialog, with the title and URL from the item and empty artist,
    // album and genre.
    if (paramTrackInfo != null)
    {
      Audioplayer_1594569352_8e7afa730a localAudioplayer1 = this.player;
      String str1 = paramTrackInfo.artist;
      localAudioplayer1.infoArtist = str1;
      Audioplayer_1594569352_8e7afa730a localAudioplayer2 = this.player;
      String str2 = paramTrackInfo.album;
      localAudioplayer2.infoAlbum = str2;
      Audioplayer_1594569352_8e7afa730a localAudioplayer3 = this.player;
      String str3 = paramTrackInfo.genre;
      localAudioplayer3.infoGenre = str3;
    }
    else
    {
      this.player.infoArtist = "";
      this.player.infoAlbum = "";
      this.player.infoGenre = "";
    }
    this.player.infoComment = "";
    this.player.infoUrl = this.item.url;
    // Artwork is loaded before the dialog is prepared and shown, so it can use the fields set
    // above.
    this.player.loadArtwork();
    this.player.showingTrackInfo = true;
    this.player.prepareTrackInfoDialog();
    this.player.showDialog(2);
  }
}
