package com.ixlerel.dev636428.app798604;

/**
 * Receives taps on a photo of the gallery grid.
 */
public interface OnPhotoClickListener {

    /**
     * Called with the adapter position of the tapped photo.
     */
    void onPhotoClick(int position);
}
