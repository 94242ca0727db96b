package com.ixlerel.dev636428.app798604;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that adapts its span count to the width of the attached
 * {@code RecyclerView}.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so this manager does not keep a detached view alive. Detaching clears it.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    /**
     * Mirrors the last value given to setSpanCount() from outside; the adapted counts this manager
     * sets itself leave it alone. computeSpanCount() uses it as the minimum column count.
     */
    protected int spanCount;

    /**
     * {@inheritDoc}
     */
    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
    }

    /**
     * Computes the column count whose column width comes closest to the reference column width.
     */
    protected final int computeSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        // Each call made while the width is 0 adds another listener. Each listener removes itself
        // after its first layout.
        if (recyclerView.getWidth() == 0) {
            // We can only compute span count after the RecyclerView has measured its width
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (ThemeUtils.isAdaptiveColumns(context)) {
            final int minNumberOfColumns = spanCount;
            // The loop tries at most 9 column counts, min through min + 8. With spanCount 2,
            // reference width 720 and total width 1080 (ideal 360): 2 columns give 540 (delta
            // 180), 3 give 360 (delta 0), and 4 give 270 (delta 90, worse than 0), so the loop
            // stops and returns 3.
            final int maxNumberOfColumns = minNumberOfColumns + 9;
            final int totalWidth = recyclerView.getWidth();

            int bestColumnCount = minNumberOfColumns;
            int lowestWidthDelta = Integer.MAX_VALUE;
            int currentColumnWidth;
            int currentWidthDelta;
            int previousWidthDelta = lowestWidthDelta;

            // Integer division. The target column width is the reference width split over the
            // minimum column count.
            final int idealColumnWidth = ThemeUtils.getReferenceWidth(context) / minNumberOfColumns;
            for (int i = 0; i < maxNumberOfColumns - minNumberOfColumns; i++) {
                currentColumnWidth = totalWidth / (minNumberOfColumns + i);
                currentWidthDelta = Math.abs(currentColumnWidth - idealColumnWidth);
                if (currentWidthDelta < lowestWidthDelta) {
                    lowestWidthDelta = currentWidthDelta;
                    bestColumnCount = minNumberOfColumns + i;
                } else if (currentWidthDelta > previousWidthDelta) {
                    // Improvements only in sight for less columns. So break.
                    break;
                }
                previousWidthDelta = currentWidthDelta;
            }
            return bestColumnCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);

        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(final int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Updates the span count of the {@code RecyclerView}'s layout manager once the
     * {@code RecyclerView} has been laid out, then removes itself.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            // The listener is removed first, so it runs only once. The older method name is used
            // before Jelly Bean.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The manager of this view is this one: the adapted count bypasses the mirror.
            final int newSpanCount = computeSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(newSpanCount);
        }
    }
}
