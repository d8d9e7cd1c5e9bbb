package com.fenmevel.latihanyasin;

/**
 * Bridges audio loading results back to the player for one item.
 */
final class AudioItemLoadCallback implements TrackDataLoader.LoadCallback {
  final Audioplayer_1594569352_8e7afa730a player;
  final AudioItem item;
  
  AudioItemLoadCallback(Audioplayer_1594569352_8e7afa730a player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }
  
  @Override
  public final void onError(String message, int code)
  {
    // Only the codes ERROR_TAGS and ERROR_SOURCE store their message as the last error; every
    // other code is ignored.
    if ((code == TrackDataLoader.ERROR_TAGS) || (code == TrackDataLoader.ERROR_SOURCE))
    {
      this.player.lastErrorMessage = message;
    }
  }
  
  @Override
  public final void onLoaded(TrackData trackData)
  {
    this.player.onTrackDataLoaded(this.item, trackData);
  }
}
