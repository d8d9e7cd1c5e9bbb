package com.fenmevel.latihanyasin;

/**
 * Takes the tags read for a track; null when the audio has none.
 */
interface TrackInfoListener {
    /**
     * Must accept null; untagged audio comes as null, not as empty fields.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
