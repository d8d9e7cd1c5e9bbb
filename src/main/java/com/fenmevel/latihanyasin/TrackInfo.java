package com.fenmevel.latihanyasin;

/**
 * The tags of a track, as read from its audio.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    /**
     * Any field may be null when the audio lacks that tag.
     */
    TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }
}
