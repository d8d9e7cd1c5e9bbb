package com.fenmevel.latihanyasin;

/**
 * Hands track data loaded for one item back to the player, and keeps the message of tag and source
 * errors for that player.
 */
final class Audioplayer_1594544968_8cb1c2a1dc_LoadCallback
        implements TrackDataLoader.LoadCallback {
    final Audioplayer_1594544968_8cb1c2a1dc player;
    final AudioItem item;

    Audioplayer_1594544968_8cb1c2a1dc_LoadCallback(Audioplayer_1594544968_8cb1c2a1dc player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        // Passes the item captured when the request was made, so the result is matched to that
        // item and not to whatever is playing now.
        this.player.onTrackDataLoaded(this.item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the codes ERROR_TAGS and ERROR_SOURCE keep their message; any other code is ignored
        // and leaves trackInfoError unchanged.
        if ((code == TrackDataLoader.ERROR_TAGS) || (code == TrackDataLoader.ERROR_SOURCE)) {
            this.player.trackInfoError = message;
        }
    }
}
