/*
 * Gives each RecyclerView item the same inset on all four sides. The dp gap is converted to half
 * of it in pixels once, at construction.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts an even gap, given in dp, around every item of a {@code RecyclerView}.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int halfSpace;

    public SpacesItemDecoration(final Context context, final float spaceDp) {
        // Each item takes half the gap, so two neighbours together are one gap apart.
        this.halfSpace = Math.round(spaceDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                               final RecyclerView.State state) {
        // For example, 8dp at density 2 is 16px, so each side gets 8px. Two neighbours then sit
        // 16px apart, while outer items sit 8px from the parent's edge.
        outRect.set(halfSpace, halfSpace, halfSpace, halfSpace);
    }
}
