/*
 * Adds no drawing or touch code to the stock SeekBar. All of the upright behaviour comes from two
 * things: the fixed angle given here and whether the direct parent is a wrapper.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.ViewParent;

/**
 * A SeekBar standing upright, its minimum at the bottom. It is laid out and turned by the
 * {@link VerticalSeekBarWrapper} it sits in (its only child); touches reach it through the
 * rotation, so it handles them as a plain SeekBar. Outside a wrapper it stays horizontal.
 */
public class VerticalSeekBar extends AppCompatSeekBar {

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Clockwise degrees the wrapper turns this bar by: 270 puts the minimum at the bottom. */
    public int getRotationAngle() {
        // The value is fixed and is the same for every instance.
        return 270;
    }

    /**
     * This is true only when the immediate parent is a VerticalSeekBarWrapper; a wrapper further
     * up the view tree does not count here.
     */
    boolean usesWrapperRotation() {
        ViewParent parent = getParent();
        return parent instanceof VerticalSeekBarWrapper;
    }
}
