/*
 * Immutable holder of three tag strings, filled by TrackInfoLoader.readTags from a
 * MediaMetadataRetriever.
 */
package com.ixlerel.dev636428.app798604;

/**
 * Tags read from an audio file; a tag the file lacks is null.
 */
final class TrackMetadata {
    final String artist;
    final String album;
    final String year;

    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
