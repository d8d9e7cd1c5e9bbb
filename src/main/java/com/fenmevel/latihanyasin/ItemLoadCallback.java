/*
 * Routes a TrackDataLoader result for one AudioItem back to the player: loaded track data goes to
 * onTrackDataLoaded along with the item this callback was created for, and errors only update the
 * player's last error message.
 */
package com.fenmevel.latihanyasin;

final class ItemLoadCallback
implements TrackDataLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_1594569545_460e068373 player;

    ItemLoadCallback(Audioplayer_1594569545_460e068373 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackData trackData) {
        this.player.onTrackDataLoaded(this.item, trackData);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the codes ERROR_TAGS and ERROR_SOURCE record the message; other codes are ignored.
        if (code == TrackDataLoader.ERROR_TAGS || code == TrackDataLoader.ERROR_SOURCE) {
            this.player.lastErrorMessage = message;
        }
    }
}
