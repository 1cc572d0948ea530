/*
 * Hosts a single VerticalSeekBar, as its first child, and turns it upright when the bar asks for
 * rotation by this wrapper. In that mode onMeasure measures the bar with the width and height
 * specs swapped and reports its size swapped back. onSizeChanged then gives the bar a layout width
 * equal to the wrapper's padded height, pivots it at a top corner, rotates it by 90 or 270 degrees
 * and translates it into the padded area. When the bar rotates itself, the wrapper only sizes it
 * to the height and centres it horizontally. The rotation state lives on the child view, and
 * updateRotation reapplies it at the current size.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A wrapper that will rotate its child {@link VerticalSeekBar}.
 * <p/>
 * The enclosing layout will be measured in the orientation of the child {@link VerticalSeekBar}.
 * <p/>
 * When the child is rotated by this wrapper, it retains its normal measurement and layout, and
 * then is rotated and moved into place.
 *
 * @see VerticalSeekBar
 */
public class VerticalSeekBarWrapper extends FrameLayout {

    public VerticalSeekBarWrapper(Context context) {
        this(context, null);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalSeekBarWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * If the child is rotated, then its dimension will be measured in the correct orientation
     * (width and height will be reversed as compared to normal {@link VerticalSeekBar} child).
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        VerticalSeekBar child = getChildSeekBar();
        int childWidth = 0;
        int childHeight = 0;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // When the width is EXACTLY the wrapper's width is already fixed, so plain FrameLayout
        // measuring is used. A missing or non-VerticalSeekBar child also falls through to it.
        if (child != null && widthMode != MeasureSpec.EXACTLY) {
            int horizontalPaddingTotal = getPaddingLeft() + getPaddingRight();
            int verticalPaddingTotal = getPaddingTop() + getPaddingBottom();
            // Padding is removed from the available size and clamped at zero, so padding larger
            // than the spec cannot produce a negative size.
            int finalWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(0, widthSize - horizontalPaddingTotal), widthMode);
            int finalHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(0, heightSize - verticalPaddingTotal), heightMode);

            if (isChildRotated()) {
                // Specs are passed swapped because the bar is laid out lying down. For example,
                // 100 wide by 400 high AT_MOST gives the child a 400 width spec and a 100 height
                // spec; a 400x40 result is reported as 40 wide, 400 high.
                child.measure(finalHeightSpec, finalWidthSpec);
                childWidth = child.getMeasuredHeight();
                childHeight = child.getMeasuredWidth();
            } else {
                child.measure(finalWidthSpec, finalHeightSpec);
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();
            }

            // Padding is added back, and resolveSizeAndState clamps the total to the incoming
            // spec, for example to at most 100 under an AT_MOST 100 width.
            setMeasuredDimension(
                    ViewCompat.resolveSizeAndState(childWidth + horizontalPaddingTotal, widthMeasureSpec, 0),
                    ViewCompat.resolveSizeAndState(childHeight + verticalPaddingTotal, heightMeasureSpec, 0));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Lays out the child either rotated by this wrapper or unrotated, depending on the child.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (isChildRotated()) {
            layoutRotatedChild(w, h, oldw, oldh);
        } else {
            layoutUnrotatedChild(w, h, oldw, oldh);
        }
    }

    /**
     * Used when the bar draws itself vertically: it spans the padded height exactly and is centred
     * horizontally through its left margin.
     */
    private void layoutUnrotatedChild(int w, int h, int oldw, int oldh) {
        VerticalSeekBar child = getChildSeekBar();
        if (child != null) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            FrameLayout.LayoutParams childLayoutParams = (FrameLayout.LayoutParams) child.getLayoutParams();

            // Layout params for child.
            childLayoutParams.width = LayoutParams.WRAP_CONTENT;
            childLayoutParams.height = Math.max(0, h - verticalPadding);
            child.setLayoutParams(childLayoutParams);

            // Measure the child.
            child.measure(0, 0);
            // childWidth comes from the unconstrained pass just above, which reports the bar's
            // natural width before the AT_MOST limit is applied.
            int childWidth = child.getMeasuredWidth();
            int finalWidthMS = MeasureSpec.makeMeasureSpec(Math.max(0, w - horizontalPadding), MeasureSpec.AT_MOST);
            int finalHeightMS = MeasureSpec.makeMeasureSpec(Math.max(0, h - verticalPadding), MeasureSpec.EXACTLY);
            // The second pass gives the final size: the padded height is exact and the width is
            // capped at the padded width.
            child.measure(finalWidthMS, finalHeightMS);

            // Now that the child has been measured (dimension measured is not reversed), we can
            // equally redistribute the child within any added space.
            childLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            // Centres the bar in the padded width. For example, w 100, no padding and a natural
            // width of 40 give a margin of (100 - 40) / 2 = 30. A bar wider than the space gets a
            // negative margin.
            childLayoutParams.leftMargin = (Math.max(0, w - horizontalPadding) - childWidth) / 2;
            child.setLayoutParams(childLayoutParams);
        }

        // Call the super implementation, since onSizeChanged() is overridden.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Measures the bar lying down, with its length equal to the padded height and its thickness
     * capped by the padded width, so applyRotation can read those measured sizes.
     */
    private void layoutRotatedChild(int w, int h, int oldw, int oldh) {
        VerticalSeekBar child = getChildSeekBar();
        if (child != null) {
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();
            int finalWidthMS = MeasureSpec.makeMeasureSpec(Math.max(0, h - verticalPadding), MeasureSpec.EXACTLY);
            int finalHeightMS = MeasureSpec.makeMeasureSpec(Math.max(0, w - horizontalPadding), MeasureSpec.AT_MOST);
            child.measure(finalWidthMS, finalHeightMS);
        }

        // Do all of our layout recalculations of the child.
        applyRotation(w, h);

        // Call the super implementation, since onSizeChanged() is overridden.
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Recalculates the child's layout parameters, pivot, rotation and translation.
     */
    private void applyRotation(int w, int h) {
        VerticalSeekBar child = getChildSeekBar();
        if (child != null) {
            boolean isLTR = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_LTR;
            int rotationAngle = child.getRotationAngle();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int horizontalPadding = getPaddingLeft() + getPaddingRight();
            int verticalPadding = getPaddingTop() + getPaddingBottom();

            // Offset that centres the rotated child within the padded width.
            float offsetX = (Math.max(0, w - horizontalPadding) - childHeight) * 0.5f;

            ViewGroup.LayoutParams childLayoutParams = child.getLayoutParams();
            // The bar's own width becomes the wrapper's padded height, so after rotation its
            // length runs down the wrapper. Its height wraps the bar's thickness.
            childLayoutParams.width = Math.max(0, h - verticalPadding);
            childLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            child.setLayoutParams(childLayoutParams);

            // In LTR the pivot is the bar's top-left corner. In RTL it is the top-right corner, at
            // the padded height, which the bar's exact width spec also gives.
            ViewCompat.setPivotX(child, isLTR ? 0 : Math.max(0, h - verticalPadding));
            ViewCompat.setPivotY(child, 0);

            switch (rotationAngle) {
                // A clockwise turn about the top-left pivot moves the bar to x in [-childHeight,
                // 0]. Shifting by childHeight + offsetX places it at [offsetX, offsetX +
                // childHeight]. For example, w 100 and thickness 40 give offsetX 30, so the bar
                // spans x 30 to 70.
                case 90: {
                    ViewCompat.setRotation(child, 90);
                    if (isLTR) {
                        ViewCompat.setTranslationX(child, childHeight + offsetX);
                        ViewCompat.setTranslationY(child, 0);
                    } else {
                        ViewCompat.setTranslationX(child, -offsetX);
                        ViewCompat.setTranslationY(child, childWidth);
                    }
                    break;
                }

                // A 270 turn about the top-left pivot moves the bar to y in [-childWidth, 0].
                // Translating by childWidth brings its top back to 0, and offsetX centres it
                // horizontally.
                case 270: {
                    ViewCompat.setRotation(child, 270);
                    if (isLTR) {
                        ViewCompat.setTranslationX(child, offsetX);
                        ViewCompat.setTranslationY(child, childWidth);
                    } else {
                        ViewCompat.setTranslationX(child, -(childHeight + offsetX));
                        ViewCompat.setTranslationY(child, 0);
                    }
                    break;
                }

                // Other angles set no rotation or translation, so values from an earlier call stay
                // in place.
                default:
                    break;

            }
        }
    }

    /**
     * Reapplies pivot, rotation and translation at the current size without remeasuring. It relies
     * on the child's last measured width and height.
     */
    void updateRotation() {
        applyRotation(getWidth(), getHeight());
    }

    /**
     * Only the first child is considered. Anything else there, or no child at all, gives null, and
     * every layout step then skips the child.
     */
    private VerticalSeekBar getChildSeekBar() {
        View child = (getChildCount() > 0) ? getChildAt(0) : null;
        if (child instanceof VerticalSeekBar) {
            return (VerticalSeekBar) child;
        } else {
            return null;
        }
    }

    /**
     * With no VerticalSeekBar child the wrapper takes the unrotated path, which itself does
     * nothing to a missing child.
     */
    private boolean isChildRotated() {
        VerticalSeekBar child = getChildSeekBar();
        if (child != null) {
            return child.usesWrapperRotation();
        } else {
            return false;
        }
    }

}
