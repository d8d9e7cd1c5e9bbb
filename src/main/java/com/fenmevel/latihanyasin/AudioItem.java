package com.fenmevel.latihanyasin;

/**
 * One track of a playlist.
 */
public class AudioItem {
    // Track type of a live stream: it has no file to download or tags to read.
    static final String TYPE_STREAM = "stream";

    /**
     * Also the key the offline cache uses for this track.
     */
    final String url;
    final String title;
    final String description;
    final String trackType;

    AudioItem(String url, String title, String description, String trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
