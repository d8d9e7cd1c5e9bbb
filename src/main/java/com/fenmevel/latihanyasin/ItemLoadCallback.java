package com.fenmevel.latihanyasin;

final class ItemLoadCallback
implements TrackDataLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_1594569545_460e068373 player;

    ItemLoadCallback(Audioplayer_1594569545_460e068373 audioplayer_1594569545_460e068373, AudioItem audioItem) {
        this.player = audioplayer_1594569545_460e068373;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        this.player.onTrackDataLoaded(this.item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes -3 and -1 record the message; other codes are ignored.
        if (code == -3 || code == -1) {
            this.player.lastErrorMessage = message;
        }
    }
}
