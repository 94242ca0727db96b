/*
 * Reads a bundled asset's tags with a MediaMetadataRetriever. It passes the result, or null when
 * the asset cannot be read, to the MetadataListener given at construction.
 */
package com.ixlerel.dev636428.app798604;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened as a file descriptor, and closes the descriptor.
 */
final class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor, TrackMetadata> {
    private final MetadataListener listener;

    AssetTrackInfoLoader(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... fds) {
        // Only the first descriptor is used; any others are ignored.
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length limit the read to this asset, because the descriptor's
            // underlying file can hold more than this one asset.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not a file the retriever can read: the dialog opens without tags.
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success and on failure, so this loader owns the descriptor and callers must
            // not close it.
            release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata meta) {
        // meta is null when the retriever threw, and the listener has to accept that.
        listener.onMetadataLoaded(meta);
    }
}
