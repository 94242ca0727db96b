package com.ixlerel.dev636428.app798604;

/**
 * Styleables of the app's custom views.
 */
public final class ResourceTables {
    private ResourceTables() {
    }

    public static final class SlidingPanelStyleable {
        /** Indices: 0 aspectRatioMode (bits), 1 heightRatio, 2 ratioParentId, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private SlidingPanelStyleable() {
        }
    }
}
