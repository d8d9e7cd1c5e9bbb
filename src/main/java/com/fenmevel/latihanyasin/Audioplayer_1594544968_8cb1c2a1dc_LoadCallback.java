package com.fenmevel.latihanyasin;

final class Audioplayer_1594544968_8cb1c2a1dc_LoadCallback
        implements TrackDataLoader.LoadCallback {
    final Audioplayer_1594544968_8cb1c2a1dc player;
    final AudioItem item;

    Audioplayer_1594544968_8cb1c2a1dc_LoadCallback(Audioplayer_1594544968_8cb1c2a1dc paramAudioPlayer, AudioItem paramAudioItem) {
        player = paramAudioPlayer;
        item = paramAudioItem;
    }

    @Override
    public final void onLoaded(com.fenmevel.latihanyasin.TrackData paramTrackData) {
        // Passes the item captured when the request was made, so the result is matched to that
        // item and not to whatever is playing now.
        this.player.onTrackDataLoaded(this.item, paramTrackData);
    }

    @Override
    public final void onError(String paramString, int paramInt) {
        // Only the error codes -3 and -1 keep their message; any other code is ignored and leaves
        // trackInfoError unchanged.
        if ((paramInt == -3) || (paramInt == -1)) {
            this.player.trackInfoError = paramString;
        }
    }
}
