/*
 * Background loader that opens one track with MediaMetadataRetriever, reads its tags through
 * readTags and releases the retriever. It hands the result, or null on failure, to the listener on
 * the main thread.
 */
package com.ixlerel.dev636428.app798604;

import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a file path, a file:// URI or a web URI.
 */
final class FileTrackInfoLoader extends TrackInfoLoader<String, TrackMetadata> {
    private final MetadataListener listener;

    FileTrackInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... uris) {
        // Only the first argument is used.
        final String uri = uris[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                // Web URIs are handed to the retriever with an empty header map.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(Uri.parse(uri).getPath());
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Missing or unreadable: the dialog opens without tags.
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata meta) {
        listener.onMetadataLoaded(meta);
    }
}
