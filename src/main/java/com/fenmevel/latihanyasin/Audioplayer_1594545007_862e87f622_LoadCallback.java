/*
 * Receives the result of a track data load for one AudioItem and passes it back to its
 * Audioplayer_1594545007_862e87f622. onLoaded forwards the item with its data to
 * onTrackDataLoaded. onError only stores the message in outer's errorMessage field and does
 * nothing else.
 */
package com.fenmevel.latihanyasin;

final class Audioplayer_1594545007_862e87f622_LoadCallback implements TrackDataLoader.LoadCallback {

    /**
     * Captured at construction so the loaded data is tied to the item it was requested for.
     */
    final AudioItem item;


    Audioplayer_1594545007_862e87f622_LoadCallback(Audioplayer_1594545007_862e87f622 outer,
                                                   AudioItem item) {
        this.outer = outer;
        this.item = item;
    }


    @Override
    public final void onLoaded(TrackData trackData) {
        outer.onTrackDataLoaded(item, trackData);
    }

    final Audioplayer_1594545007_862e87f622 outer;

    @Override
    public final void onError(String errorMessage,
                        int errorType) {
        // Only the types ERROR_SOURCE and ERROR_TAGS record a message; all other types are ignored
        // silently.
        switch (errorType) {
            case TrackDataLoader.ERROR_SOURCE:
            case TrackDataLoader.ERROR_TAGS:
                outer.errorMessage = errorMessage;
                break;
        }
    }
}
