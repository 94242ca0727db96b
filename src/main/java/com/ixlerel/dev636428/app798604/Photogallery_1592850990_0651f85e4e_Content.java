/*
 * Opens one photo of the gallery. The photo's index comes from the intent, its file name from a
 * string array resource, and the asset path is built from both. ImageCache then loads the image,
 * either returning it at once from its cache or calling ImageLoadCallback later. The view's tag
 * links the view to the path it awaits.
 */
package com.ixlerel.dev636428.app798604;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * The Photo Content activity: shows one photo of the gallery full size.
 */
public class Photogallery_1592850990_0651f85e4e_Content extends AndromoActivity {

    /**
     * Loads the photo at the intent's "index_position" into the AspectRatioImageView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The position defaults to 0 when the intent has no "index_position" extra. It must lie
        // within the photo_files array, or the lookup below throws.
        final int position = getIntent().getIntExtra("index_position", 0);
        final String[] photoFiles = getResources()
                .getStringArray(R.array.Photogallery_1592850990_0651f85e4e_photo_files);
        final String path = "Photogallery_1592850990_0651f85e4e/gallery_1/" + photoFiles[position];

        final ImageView photo = findViewById(R.id.photo);
        // The tag is set before load() so that an ImageLoadCallback firing later finds the
        // matching path and shows the image.
        photo.setTag(path);
        final BitmapDrawable cached = ImageCache.getInstance(this)
                .load(path, new ImageLoadCallback(photo, path));
        if (cached != null) {
            // On a cache hit the image is shown at once, and clearing the tag makes any callback
            // for this path fail its tag check instead of setting the image a second time.
            photo.setImageDrawable(cached);
            photo.setTag(null);
        }
    }

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.photo_content_main);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.Photogallery_1592850990_0651f85e4e_activity_title);
    }
}
