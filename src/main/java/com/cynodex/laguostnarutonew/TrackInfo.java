package com.cynodex.laguostnarutonew;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file; a tag the file lacks reads "".
 */
final class TrackInfo {

    final String title;
    final String artist;
    final String album;
    final String year;
    /** The file's date tag, which some files carry in place of a year. */
    final String date;

    /**
     * Reads the tags of the retriever's data source.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.title = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        this.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        this.date = tag(retriever, MediaMetadataRetriever.METADATA_KEY_DATE);
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }
}
