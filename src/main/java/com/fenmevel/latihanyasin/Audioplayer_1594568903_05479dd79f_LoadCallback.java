package com.fenmevel.latihanyasin;

/**
 * Callback that passes loaded track data back to the activity for the given item.
 */
final class Audioplayer_1594568903_05479dd79f_LoadCallback implements TrackDataLoader.LoadCallback
{
    final Audioplayer_1594568903_05479dd79f activity;
    final AudioItem item;
    
    Audioplayer_1594568903_05479dd79f_LoadCallback(final Audioplayer_1594568903_05479dd79f activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    /**
     * The item captured at request time is handed over, so the data is matched to that item even
     * when another one is playing now.
     */
    @Override
    public final void onLoaded(final TrackData trackData) {
        this.activity.onTrackDataLoaded(this.item, trackData);
    }
    
    @Override
    public final void onError(final String message, final int errorId) {
        // Only the codes ERROR_TAGS and ERROR_SOURCE keep their message on the activity; all other
        // errors are ignored here.
        if (errorId == TrackDataLoader.ERROR_TAGS || errorId == TrackDataLoader.ERROR_SOURCE) {
            this.activity.lastErrorMessage = message;
        }
    }
}
