/*
 * Single-method callback for tag loaders; implementers must accept a null argument.
 */
package com.ixlerel.dev636428.app798604;

/**
 * Receives, on the main thread, the tags an asset or file loader read; null when none could be.
 */
interface MetadataListener {
    void onMetadataLoaded(TrackMetadata meta);
}
