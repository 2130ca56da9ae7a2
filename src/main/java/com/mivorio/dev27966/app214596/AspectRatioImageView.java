/*
 * Sizes an ImageView from its drawable's intrinsic proportions, with flags read from XML choosing
 * whether width, height or both follow the image. onMeasure first takes the space the measure
 * specs offer minus padding, and can shrink it to a fraction of a named ancestor's size. It then
 * derives the other side from the drawable's ratio and hands exact specs to ImageView's own
 * measuring. With no drawable, no flag, or a nonpositive intrinsic size in the side used,
 * measuring goes to ImageView with the specs it was given.
 */
package com.mivorio.dev27966.app214596;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Id of the ancestor whose size caps the image; -1 when the attribute is absent, which turns
     * the cap off.
     */
    private final int parentViewId;
    /**
     * Bit 0x1 of aspectFlags; set alone, it makes height follow width.
     */
    private final boolean widthAspect;
    /**
     * Bit 0x2 of aspectFlags; set alone, it makes width follow height, and with both bits set the
     * image is fitted inside both limits.
     */
    private final boolean heightAspect;
    /**
     * Fractions of the ancestor's width and height used as caps; both default to 1, and when both
     * are 1 the ancestor is not looked up at all.
     */
    private final double parentWidthRatio;
    private final double parentHeightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads the attributes once into final fields, so changing them means inflating a new view. An
     * aspectFlags value of 3 sets both bits, and 0 leaves measuring to ImageView.
     */
    public AspectRatioImageView(Context context, AttributeSet attrs,
                                int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        int aspectFlags =
                a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0);

        widthAspect = ((aspectFlags & 0x1) == 0x1);
        heightAspect = ((aspectFlags & 0x2) == 0x2);

        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, -1);
        parentWidthRatio = a.getFloat(R.styleable.AspectRatioImageView_parentWidthRatio, 1f);
        parentHeightRatio = a.getFloat(R.styleable.AspectRatioImageView_parentHeightRatio, 1f);
        // Returns the TypedArray to the system; it must not be read after this.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int originalWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int originalHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int pl = getPaddingLeft();
        final int pr = getPaddingRight();
        final int pt = getPaddingTop();
        final int pb = getPaddingBottom();
        final int horizontalPadding = pl + pr;
        final int verticalPadding = pt + pb;

        // Space left for the drawable itself; padding is added back once the other side is
        // derived.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        double parentMaxWidth = 0;
        double parentMaxHeight = 0;

        // Only the nearest ancestor with the id counts; the walk stops there whether or not it has
        // layout params.
        if (parentViewId != -1 &&
                (parentWidthRatio != 1 || parentHeightRatio != 1)) {
            // The walk ends at the top view, whose parent is the window's root and not a View.
            for (ViewParent p = this.getParent(); p instanceof View; p = p.getParent()) {
                View v = (View) p;
                if (v.getId() == parentViewId) {
                    ViewGroup.LayoutParams params = v.getLayoutParams();
                    if (params != null) {
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so those use the ancestor's last measured
                        // width. Example: a 600px ancestor, ratio 0.5 and 20px of padding give a
                        // cap of 280.
                        if (params.width > 0) {
                            parentMaxWidth = params.width * parentWidthRatio - horizontalPadding;
                        } else {
                            parentMaxWidth = v.getMeasuredWidth() * parentWidthRatio - horizontalPadding;
                        }
                        if (params.height > 0) {
                            parentMaxHeight = params.height * parentHeightRatio - verticalPadding;
                        } else {
                            parentMaxHeight = v.getMeasuredHeight() * parentHeightRatio - verticalPadding;
                        }

                        // A cap only ever lowers the limit, and a cap of zero or less is ignored,
                        // as when the ancestor has no measured size yet or the padding exceeds its
                        // share.
                        if (parentMaxWidth > 0 && maxWidth > parentMaxWidth) {
                            maxWidth = parentMaxWidth;
                        }
                        if (parentMaxHeight > 0 && maxHeight > parentMaxHeight) {
                            maxHeight = parentMaxHeight;
                        }
                    }
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        if (widthAspect && heightAspect) {
            // We'll set the size so that it maintains it's original aspect ratio
            double drawableWidth = drawable.getIntrinsicWidth();
            double drawableHeight = drawable.getIntrinsicHeight();

            if (drawableWidth <= 0 || drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            // The smaller scale makes the image fit both limits. Example: limits 300x400 and a
            // 200x100 drawable give scales 1.5 and 4; 1.5 wins, so the content is 300x150, rounded
            // by the added 0.5 and then widened by padding.
            double resizeWidth = Math.abs(maxWidth / drawableWidth);
            double resizeHeight = Math.abs(maxHeight / drawableHeight);

            double resizeValue = Math.min(resizeWidth, resizeHeight);
            originalWidth = (int) (resizeValue * drawableWidth + 0.5) + horizontalPadding;
            originalHeight = (int) (resizeValue * drawableHeight + 0.5) + verticalPadding;

            // Both sides are forced exact so ImageView keeps this fitted size instead of working
            // one out from the drawable.
            originalWidthMode = MeasureSpec.EXACTLY;
            originalHeightMode = MeasureSpec.EXACTLY;
        } else if (widthAspect) {
            // Determine how to match width up with aspect ratio of image
            double drawableWidth = drawable.getIntrinsicWidth();

            if (drawableWidth <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double drawableHeight = drawable.getIntrinsicHeight();

            // Height follows the limited width: a 300px width and a 200x100 drawable give 150px
            // plus vertical padding, passed as an exact height while the width spec is kept.
            originalHeight = (int) (maxWidth * drawableHeight / drawableWidth + 0.5) + verticalPadding;

            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(originalHeight, MeasureSpec.EXACTLY));
            return;
        } else if (heightAspect) {
            // Determine how to match height up with aspect ratio of image
            double drawableHeight = drawable.getIntrinsicHeight();

            if (drawableHeight <= 0) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                return;
            }

            double drawableWidth = drawable.getIntrinsicWidth();

            // Width follows the limited height in the same way, and the height spec passes through
            // unchanged.
            originalWidth = (int) (maxHeight * drawableWidth / drawableHeight + 0.5) + horizontalPadding;

            super.onMeasure(MeasureSpec.makeMeasureSpec(originalWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
            return;
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        // Reached only from the both-sides branch; every other branch returns earlier.
        super.onMeasure(MeasureSpec.makeMeasureSpec(originalWidth,
                originalWidthMode), MeasureSpec.makeMeasureSpec(originalHeight, originalHeightMode));
    }
}
