package com.lannerel.myapp;

import android.media.MediaMetadataRetriever;

/**
 * The tags of one track. A null field is a tag the track does not have.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String artworkUrl;

    TrackInfo(String artist, String album, String year, String artworkUrl) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.artworkUrl = artworkUrl;
    }

    /**
     * Reads the tags of the retriever's data source. Embedded tags carry no artwork URL.
     *
     * @return the tags, or null when the source has no artist, album or year
     */
    static TrackInfo from(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null)
            return null;
        return new TrackInfo(artist, album, year, null);
    }
}
