/*
 * Base for the background lookups of track details, with two static helpers for
 * MediaMetadataRetriever. One copies artist, album and year into a TrackMetadata. The other
 * releases the retriever and only prints a failure, so callers need no exception handling.
 */
package com.ixlerel.dev636428.app798604;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup run off the main thread. The player keeps the running one so that it can
 * cancel it.
 */
abstract class TrackInfoLoader<P, R> extends AsyncTask<P, Void, R> {

    /**
     * Reads artist, album and year from the retriever's data source.
     */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        return new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
