/*
 * ImageView that sizes itself during measurement to keep its drawable's aspect ratio. The
 * constructor reads the mode, an ancestor id and two fractions once into final fields. onMeasure
 * first takes the spec sizes minus padding and may shrink them to a fraction of a matching
 * ancestor. It then derives one or both dimensions from the drawable's intrinsic size and hands
 * EXACTLY specs to ImageView.onMeasure. Without a drawable, with no usable intrinsic size, or in
 * mode 0, it passes the incoming specs through unchanged.
 */
package com.ixlerel.dev636428.app798604;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean heightFromWidth;
    private final boolean widthFromHeight;
    private final int ratioParentId;
    /**
     * Fractions of the ancestor's size, defaulting to 1.0. When both are 1.0 the ancestor lookup
     * is skipped even if an id is set.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
        // The mode is a bit set: 1 derives height from width, 2 derives width from height, and 3
        // fits the drawable inside both limits.
        this.heightFromWidth = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 1) == 1;
        this.widthFromHeight = (styledAttrs.getInt(R.styleable.AspectRatioImageView_aspectRatioMode, 0) & 2) == 2;
        // NO_ID means no ancestor is used for capping.
        this.ratioParentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParentId, View.NO_ID);
        this.widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
        this.heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wPadding = this.getPaddingLeft() + this.getPaddingRight();
        int hPadding = this.getPaddingTop() + this.getPaddingBottom();
        // The size is read whatever the spec mode is, so an UNSPECIFIED spec can give 0 or less
        // here.
        double ratioWidth = MeasureSpec.getSize(widthMeasureSpec) - wPadding;
        double ratioHeight = MeasureSpec.getSize(heightMeasureSpec) - hPadding;
        // Limit the available size to a fraction of the ancestor with the configured id.
        if (this.ratioParentId != View.NO_ID && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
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
                    // A positive LayoutParams size is a fixed pixel value. MATCH_PARENT and
                    // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                    // instead. Example: width 400, widthRatio 0.5 and padding 20 give 180, so an
                    // available width of 300 is cut to 180.
                    double parentWidth = parentLP.width > 0 ? parentLP.width : parentView.getMeasuredWidth();
                    double parentValidWidth = parentWidth * this.widthRatio - wPadding;
                    double parentValidHeight = (parentLP.height > 0 ? parentLP.height : parentView.getMeasuredHeight()) * this.heightRatio - hPadding;
                    // A limit of 0 or less, as from an ancestor with no measured size yet, is
                    // ignored. The limit only shrinks the available size and never enlarges it.
                    if (parentValidWidth > 0.0D && ratioWidth > parentValidWidth) {
                        ratioWidth = parentValidWidth;
                    }

                    if (parentValidHeight > 0.0D && ratioHeight > parentValidHeight) {
                        ratioHeight = parentValidHeight;
                    }
                }
            }
        }

        Drawable d = this.getDrawable();
        if (d != null) {
            if (this.heightFromWidth && this.widthFromHeight) {
                double dw = d.getIntrinsicWidth();
                double dh = d.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1 and fall back to the incoming specs.
                if (dw > 0.0D && dh > 0.0D) {
                    double rw = Math.abs(ratioWidth / dw);
                    double rh = Math.abs(ratioHeight / dh);
                    // Takes the smaller factor so both sides stay within their limits. Example:
                    // available 300x120 with a 200x100 drawable gives factors 1.5 and 1.2, so 1.2
                    // and a 240x120 content area, plus padding.
                    double ratio = Math.min(rw, rh);
                    // Adding 0.5 before the int cast rounds to the nearest pixel.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(dw * ratio + 0.5D) + wPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(dh * ratio + 0.5D) + hPadding, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                double h;
                if (this.heightFromWidth) {
                    // h first holds the intrinsic width as the divisor. Height is then available
                    // width times intrinsic height over intrinsic width, e.g. 300 * 100 / 200 =
                    // 150, and the original width spec is kept.
                    h = d.getIntrinsicWidth();
                    if (h > 0.0D) {
                        h = ratioWidth * d.getIntrinsicHeight() / h;
                        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(h + 0.5D) + hPadding, MeasureSpec.EXACTLY));
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else if (this.widthFromHeight) {
                    // Mirror of the branch above: width is available height times intrinsic width
                    // over intrinsic height, and the height spec passes through.
                    h = d.getIntrinsicHeight();
                    if (h > 0.0D) {
                        h = ratioHeight * d.getIntrinsicWidth() / h;
                        super.onMeasure(MeasureSpec.makeMeasureSpec((int)(h + 0.5D) + wPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    } else {
                        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    }
                } else {
                    // Mode 0 gives plain ImageView measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
        } else {
            // With no drawable there is no ratio to keep.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
