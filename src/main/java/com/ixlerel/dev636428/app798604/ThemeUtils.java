/*
 * Static lookups on a Context: resource flags and sizes for grid layout, and values resolved
 * through the current theme. It also does colour arithmetic that picks a readable text colour or
 * mixes two colours.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours and sizes read from the app's theme and resources.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Whether grids fit their column count to the screen width. */
    public static boolean isAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /** The width, in pixels, that a grid's minimum column count is laid out for. */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }

    /** The resource id that a theme attribute points at, or 0 when the theme has none. */
    public static int resolveThemeResource(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The primary colour of the given theme style. */
    public static int getThemeStyle(Context context, int themeId) {
        // Reads colorPrimary from the given style resource rather than from the current theme, and
        // falls back to black when the style lacks it. The TypedArray must be recycled once the
        // value is read.
        TypedArray styled = context.obtainStyledAttributes(themeId, new int[] { R.attr.colorPrimary });
        int color = styled.getColor(0, Color.BLACK);
        styled.recycle();
        return color;
    }

    /** The colour of the current theme's attribute. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** Black on light colours, white on dark ones. */
    public static int getContrastColor(int color) {
        // Weighted brightness from 0 to 1. Pure red (255,0,0) gives about 0.30 and gets white,
        // while yellow (255,255,0) gives about 0.89 and gets black.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The half-way mix of two colours. */
    public static int blendColor(int first, int second) {
        // Each channel, alpha included, is averaged with integer division, so halves round down.
        // Opaque black and opaque white give 127 in each colour channel and 255 alpha.
        return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2,
                (Color.red(first) + Color.red(second)) / 2,
                (Color.green(first) + Color.green(second)) / 2,
                (Color.blue(first) + Color.blue(second)) / 2);
    }
}
