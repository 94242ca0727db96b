/*
 * Hands a loaded image to an ImageView only while the view's tag still equals the path this
 * callback was made for. The caller tags the view with the path before it starts the load.
 */
package com.ixlerel.dev636428.app798604;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Shows an image loaded by {@link ImageCache} in a view, unless the view has moved on to another
 * path meanwhile.
 */
public class ImageLoadCallback {

    private final ImageView imageView;
    private final String path;

    public ImageLoadCallback(final ImageView imageView, final String path) {
        this.imageView = imageView;
        this.path = path;
    }

    /**
     * Called on the main thread when the image at the path has been loaded.
     */
    public void onImageLoaded(final BitmapDrawable drawable) {
        // A recycled view is tagged with the path of its latest request.
        if (drawable != null && path.equals(imageView.getTag())) {
            imageView.setImageDrawable(drawable);
            // Clearing the tag makes any later delivery for the same path fail the equals check,
            // so the view is set only once.
            imageView.setTag(null);
        }
    }
}
