/*
 * Holds what every waveform view shares: the paints, the wave colour and the play position. Each
 * setter redraws the view. Subclasses do the drawing in onDraw and turn data indices into time
 * with pointToMs.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

/**
 * Common part of the waveform views. The engine's analysis gives one amplitude 0..255 per point,
 * {@link #POINTS_PER_SECOND} points a second of the track.
 */
public abstract class BaseWaveFormView extends View {

    /** Which way the bars grow: TOP views grow up from their bottom edge, BOTTOM views down. */
    public enum WaveOrientation {
        TOP, BOTTOM
    }

    protected static final int POINTS_PER_SECOND = 150;

    protected final Paint wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * An opaque ARGB default used until setWaveColor is called.
     */
    protected int waveColor = 0xFF4FC3F7;
    /**
     * In milliseconds, as given to setPlayPosition.
     */
    protected double playPosition;

    public BaseWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.WHITE);
        // 2 dp, converted to pixels with the display density.
        linePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** @param colorResId a colour resource, e.g. R.color.a_main_color */
    public void setWaveColor(int colorResId) {
        // Takes a resource id, not a colour value; the colour is resolved against the view's
        // context.
        waveColor = ContextCompat.getColor(getContext(), colorResId);
        invalidate();
    }

    /** @param ms position in the track */
    public void setPlayPosition(double ms) {
        playPosition = ms;
        invalidate();
    }

    /** Milliseconds of the track at data point index. */
    protected static double pointToMs(double index) {
        // At 150 points a second, index 300 is 2000 ms.
        return index * 1000.0 / POINTS_PER_SECOND;
    }
}
