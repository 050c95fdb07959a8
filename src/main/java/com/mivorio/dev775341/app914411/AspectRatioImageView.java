/*
 * Sizes an image view from its drawable's intrinsic aspect ratio during measurement. The
 * constructor reads the layout attributes once into final fields: which dimension to derive, an
 * optional ancestor id and width and height fractions of that ancestor. onMeasure first takes the
 * spec sizes minus padding, may shrink them to a fraction of the named ancestor's size, then gives
 * ImageView exact specs built from the drawable's proportions. When neither mode is set, there is
 * no drawable or its intrinsic size is not positive, the incoming specs pass through unchanged.
 */
package com.mivorio.dev775341.app914411;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    private final boolean useHeightRatio, useWidthRatio;
    /**
     * Fractions of the ratioParent ancestor's size, 1.0 by default; when both stay 1.0 the
     * ancestor cap is not computed at all.
     */
    private final double heightRatio, widthRatio;
    private final int ratioParentId;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjustBy is a bit set. Bit 1 keeps the width and derives the height, bit 2 does the
        // reverse, and both together fit the drawable inside the available box.
        useWidthRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjustBy, 0) & 1) == 1;
        useHeightRatio = (styledAttrs.getInt(R.styleable.AspectRatioImageView_adjustBy, 0) & 2) == 2;
        // View.NO_ID means no ancestor cap, and the ancestor search is skipped.
        ratioParentId = styledAttrs.getResourceId(R.styleable.AspectRatioImageView_ratioParent, View.NO_ID);
        widthRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttrs.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute is read before recycle, because the TypedArray must not be used once it
        // is handed back.
        styledAttrs.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is taken off the spec sizes here and added back onto every derived size, so the
        // ratio applies to the content box only.
        final int paddingX = getPaddingLeft() + getPaddingRight();
        final int paddingY = getPaddingTop() + getPaddingBottom();
        // The spec mode is ignored, so an AT_MOST or UNSPECIFIED size is treated as the space to
        // fill.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingX;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingY;

        // We may need to adjust the available width and height, using the parent and the ratio.
        if (ratioParentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // The search starts at the direct parent, so this view's own id never matches.
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams lp = parentView.getLayoutParams();
                    if (lp != null) {
                        // Only a positive layout size is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's current measured size is
                        // used. Example: width 1000, widthRatio 0.5, paddingX 20 gives
                        // adjustedWidth 480.
                        double  parentWidth = (lp.width > 0) ? lp.width : parentView.getMeasuredWidth();
                        double adjustedWidth = parentWidth * widthRatio - paddingX;
                        double parentHeight = (lp.height > 0) ? lp.height : parentView.getMeasuredHeight();
                        double adjustedHeight = parentHeight * heightRatio - paddingY;
                        // The cap only shrinks: a cap that is not positive, or is larger than the
                        // space already available, leaves it as is.
                        if (adjustedWidth > 0 && availableWidth > adjustedWidth) availableWidth = adjustedWidth;
                        if (adjustedHeight > 0 && availableHeight > adjustedHeight) availableHeight = adjustedHeight;
                    }
                    // The walk stops at the nearest ancestor with that id, even when it has no
                    // layout params.
                    break;
                }
                // The window root's parent is no View, so the walk ends there.
                parentView = parentView.getParent() instanceof View ? (View) parentView.getParent() : null;
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Uniform fit: the smaller of the two scales wins. Example: a 200x100 drawable in
            // 300x300 gives scales 1.5 and 3.0, so 1.5 and a 300x150 content size, both EXACTLY.
            if (useWidthRatio && useHeightRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size report -1, so those fall through to the default
                // measure.
                if (!(intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d)) {
                    double ratio = Math.abs(availableWidth / intrinsicWidth);
                    ratio = Math.min(ratio, Math.abs(availableHeight / intrinsicHeight));
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicWidth * ratio) + 0.5d) + paddingX, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) ((intrinsicHeight * ratio) + 0.5d) + paddingY, MeasureSpec.EXACTLY)
                    );
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useWidthRatio) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth > 0.0d) {
                    double intrinsicHeight = drawable.getIntrinsicHeight();
                    // The width spec passes through untouched and only the height is derived.
                    // Example: a 400x300 drawable with availableWidth 200 gives height 150 plus
                    // paddingY.
                    super.onMeasure(
                            widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec((int) (((intrinsicHeight * availableWidth) / intrinsicWidth) + 0.5d) + paddingY, MeasureSpec.EXACTLY)
                    );
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (useHeightRatio) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight > 0.0d) {
                    double intrinsicWidth = drawable.getIntrinsicWidth();
                    // Mirror of the width case: the height spec is kept and the width is
                    // intrinsicWidth scaled by availableHeight / intrinsicHeight.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (((intrinsicWidth * availableHeight) / intrinsicHeight) + 0.5d) + paddingX, MeasureSpec.EXACTLY),
                            heightMeasureSpec
                    );
                    return;
                }
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
