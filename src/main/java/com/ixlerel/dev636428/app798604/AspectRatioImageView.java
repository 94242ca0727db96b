package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio, optionally capped to a fraction of a chosen
 * ancestor.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int ratioParentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, ResourceTables.SlidingPanelStyleable.AspectRatioImageView, defStyleAttr, 0);
        // Attribute 0 is a bit set: 1 derives height from width, 2 derives width from height, and
        // 3 fits the drawable inside both limits.
        this.heightFromWidth = (styledAttrs.getInt(0, 0) & 1) == 1;
        this.widthFromHeight = (styledAttrs.getInt(0, 0) & 2) == 2;
        // -1 means no ancestor is used for capping.
        this.ratioParentId = styledAttrs.getResourceId(2, -1);
        this.widthRatio = styledAttrs.getFloat(3, 1.0F);
        this.heightRatio = styledAttrs.getFloat(1, 1.0F);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        int wPadding = this.getPaddingLeft() + this.getPaddingRight();
        int hPadding = this.getPaddingTop() + this.getPaddingBottom();
        // Ratios work on the content box; padding is added back to the final spec.
        double ratioWidth = (double)(MeasureSpec.getSize(widthMeasureSpec) - wPadding);
        double ratioHeight = (double)(MeasureSpec.getSize(heightMeasureSpec) - hPadding);
        // Limit the available size to a fraction of the ancestor with the configured id.
        if (this.ratioParentId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
            ViewParent parent = this.getParent();
            View parentView;
            // The walk ends at the root, whose parent is not a View.
            for(parentView = null; parent instanceof View && parentView == null; parent = parent.getParent()) {
                View view = (View)parent;
                if (view.getId() == this.ratioParentId) {
                    parentView = view;
                }
            }

            if (parentView != null) {
                ViewGroup.LayoutParams parentLP = parentView.getLayoutParams();
                if (parentLP != null) {
                    // An explicit layout size wins over the last measured size; a non-positive
                    // result applies no cap.
                    double parentWidth = (double)(parentLP.width > 0 ? parentLP.width : parentView.getMeasuredWidth());
                    double parentValidWidth = parentWidth * this.widthRatio - (double)wPadding;
                    // Example: ancestor 400 high, heightRatio 0.5, padding 20 gives a cap of 180.
                    double parentHeight = (parentLP.height > 0 ? (double)parentLP.height : (double)parentView.getMeasuredHeight()) * this.heightRatio - (double)hPadding;
                    if (parentValidWidth > 0.0D && ratioWidth > parentValidWidth) {
                        ratioWidth = parentValidWidth;
                    }

                    if (parentHeight > 0.0D && ratioHeight > parentHeight) {
                        ratioHeight = parentHeight;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.heightFromWidth && this.widthFromHeight) {
                double dw = (double)d.getIntrinsicWidth();
                double dh = (double)d.getIntrinsicHeight();
                if (dw > 0.0D && dh > 0.0D) {
                    double rw = Math.abs(ratioWidth / dw);
                    double rh = Math.abs(ratioHeight / dh);
                    // The smaller scale keeps both sides within bounds. Example: box 300x300,
                    // drawable 200x100 gives rw 1.5, rh 3, so 300x150 plus padding.
                    double ratio = Math.min(rw, rh);
                    // 1073741824 is MeasureSpec.EXACTLY; adding 0.5 before the int cast rounds to
                    // the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw * ratio + 0.5D) + wPadding, 1073741824), MeasureSpec.makeMeasureSpec((int)(dh * ratio + 0.5D) + hPadding, 1073741824));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                double h;
                if (this.heightFromWidth) {
                    h = (double)d.getIntrinsicWidth();
                    // Drawables without an intrinsic size report -1, so these fall back to normal
                    // measuring.
                    if (h > 0.0D) {
                        // Example: width 300, drawable 200x100 gives height 150.
                        h = ratioWidth * (double)d.getIntrinsicHeight() / h;
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5D) + hPadding, 1073741824));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (this.widthFromHeight) {
                    h = (double)d.getIntrinsicHeight();
                    if (h > 0.0D) {
                        h = ratioHeight * (double)d.getIntrinsicWidth() / h;
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int)(h + 0.5D) + wPadding, 1073741824), heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
