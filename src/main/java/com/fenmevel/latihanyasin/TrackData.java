package com.fenmevel.latihanyasin;

/**
 * What TrackDataLoader read from a track's audio.
 */
final class TrackData {
    // Null when the audio has no tags.
    final TrackInfo info;

    /**
     * TrackDataLoader passes null here rather than a TrackInfo whose fields are all null.
     */
    TrackData(TrackInfo info) {
        this.info = info;
    }
}
