package com.fenmevel.latihanyasin;

/**
 * Bridges audio loading results back to the player for one item.
 */
final class AudioItemLoadCallback implements TrackDataLoader.LoadCallback {
  final Audioplayer_1594569352_8e7afa730a player;
  final AudioItem item;
  
  AudioItemLoadCallback(Audioplayer_1594569352_8e7afa730a paramAudioplayer, AudioItem paramAudioItem)
  {
    this.player = paramAudioplayer;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only statuses -3 and -1 store their message as the last error; every other status is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
    {
      this.player.lastErrorMessage = paramString;
    }
  }
  
  @Override
  public final void onLoaded(TrackData paramTrackData)
  {
    this.player.onTrackDataLoaded(this.item, paramTrackData);
  }
}
