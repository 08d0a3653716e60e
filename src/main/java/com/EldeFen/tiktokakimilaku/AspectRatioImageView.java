package com.EldeFen.tiktokakimilaku;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    private final boolean widthFixed;
    private final boolean heightFixed;
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 0x1 of fixedSides fixes the width and bit 0x2 fixes the height, so a value of 3
        // sets both.
        this.widthFixed = (typedArray.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 0x1) == 0x1;
        this.heightFixed = (typedArray.getInt(R.styleable.AspectRatioImageView_fixedSides, 0) & 0x2) == 0x2;
        this.referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the measure spec modes
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Get the measured widths and heights
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // Get the paddings
        final int paddingWidth = this.getPaddingLeft() + this.getPaddingRight();
        final int paddingHeight = this.getPaddingTop() + this.getPaddingBottom();
        // Calc available width and height (not including padding)
        double availWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        // Check reference view if ID specified
        if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0)) {
            View referenceView = null;
            // Only ancestors are searched; a sibling with the id is never found.
            // The root's parent is not a View, so the walk stops there.
            View v = this.getParent() instanceof View ? (View) this.getParent() : null;
            while (v != null) {
                if (v.getId() == this.referenceViewId) {
                    referenceView = v;
                    break;
                }
                v = v.getParent() instanceof View ? (View) v.getParent() : null;
            }
            if (referenceView != null) {
                // Get reference view's LayoutParams
                ViewGroup.LayoutParams refViewLayout = referenceView.getLayoutParams();
                if (refViewLayout != null) {
                    double refViewWidth = 0.0;
                    // An explicit positive layout size wins over the measured size; MATCH_PARENT
                    // and WRAP_CONTENT are negative and fall back to the measured width. Example:
                    // width 400, ratio 0.5, padding 20 gives 180.
                    if (refViewLayout.width > 0) {
                        refViewWidth = refViewLayout.width * this.widthRatio - paddingWidth;
                    } else {
                        refViewWidth = referenceView.getMeasuredWidth() * this.widthRatio - paddingWidth;
                    }
                    double refViewHeight = 0.0;
                    if (refViewLayout.height > 0) {
                        refViewHeight = refViewLayout.height * this.heightRatio - paddingHeight;
                    } else {
                        refViewHeight = referenceView.getMeasuredHeight() * this.heightRatio - paddingHeight;
                    }
                    // Adjust available (width, height) taking ratio into account
                    if (refViewWidth > 0.0 && availWidth > refViewWidth) {
                        availWidth = refViewWidth;
                    }
                    if (refViewHeight > 0.0 && availHeight > refViewHeight) {
                        availHeight = refViewHeight;
                    }
                }
            }
        }
        // Get the image drawable
        Drawable d = this.getDrawable();
        // Check for reference drawable + fixed size
        if (d != null) {
            if (this.widthFixed && this.heightFixed) {
                // Check if W/H of icon > 0
                double drawableWidth = d.getIntrinsicWidth();
                double drawableHeight = d.getIntrinsicHeight();
                if (drawableWidth > 0 && drawableHeight > 0) {
                    // Get the ratio
                    double wRatio = Math.abs(availWidth / drawableWidth);
                    double hRatio = Math.abs(availHeight / drawableHeight);
                    // The smaller ratio makes the image fit both bounds. Example: space 300x200
                    // and a 100x50 drawable give ratios 3 and 4, so the view measures 300x150 plus
                    // padding; the +0.5 rounds to the nearest pixel.
                    double finalRatio = Math.min(wRatio, hRatio);
                    // Resize and return ImageView
                    super.onMeasure
                        (
                            MeasureSpec.makeMeasureSpec((int) (finalRatio * drawableWidth + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (finalRatio * drawableHeight + 0.5) + paddingHeight, MeasureSpec.EXACTLY)
                        );
                    return;
                } else {
                    // We must call this method to set this view's measured width & height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.widthFixed) {
                // Fixed width, adjust height
                double w = d.getIntrinsicWidth();
                // Intrinsic size is -1 for drawables without one, and this also avoids dividing by
                // zero.
                if (w > 0) {
                    // The width spec passes through unchanged. Example: width 200 and a 100x50
                    // drawable give height 100 plus padding.
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (0.5 + availWidth * d.getIntrinsicHeight() / w) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                } else {
                    // We must call this method to set this view's measured width & height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else if (this.heightFixed) {
                // Fixed height, adjust width
                double h = d.getIntrinsicHeight();
                if (h > 0) {
                    // The height spec passes through unchanged and the width follows the
                    // drawable's aspect ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (0.5 + availHeight * d.getIntrinsicWidth() / h) + paddingWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                } else {
                    // We must call this method to set this view's measured width & height
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
            } else {
                // We must call this method to set this view's measured width & height
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }
        } else {
            // We must call this method to set this view's measured width & height
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
