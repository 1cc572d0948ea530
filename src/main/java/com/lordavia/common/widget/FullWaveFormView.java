/*
 * Keeps the amplitude array, nine cue positions and the play position, and redraws on every
 * change. onDraw reduces the data to one vertical line per pixel column, scaled by the largest
 * amplitude. It splits those lines at the play position into a full-colour batch and a faded
 * batch. Positions in milliseconds become x through msToX, which maps the track's full length onto
 * the width, so all markers share the waveform's scale.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import java.util.Arrays;

/**
 * The whole track's waveform across the view's width (mirrored around the middle), the played
 * part brighter, a line at the play position and a marker per cue (0 the main cue, 1..8 the hot
 * cues).
 */
public class FullWaveFormView extends BaseWaveFormView {

    private static final int CUE_COUNT = 9;

    private char[] data;
    /**
     * -1 marks an empty slot; onDraw skips negative values.
     */
    private final double[] cues = new double[CUE_COUNT];
    /**
     * Set by normalize and used only to space the cue labels.
     */
    private float density = 1f;
    private final Paint cuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused between frames: four floats per pixel column, reallocated only when the width
     * changes.
     */
    private float[] lines = new float[0];

    public FullWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Arrays.fill(cues, -1);
        cuePaint.setTextSize(10 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** Line widths follow the screen density. */
    public void normalize(float density) {
        this.density = density;
        linePaint.setStrokeWidth(2 * density);
        cuePaint.setStrokeWidth(density);
        invalidate();
    }

    public boolean isDataReady() {
        return data != null && data.length > 0;
    }

    /** Pixels per second of the track; 0 before data is loaded. */
    public float getFps() {
        if (!isDataReady() || getWidth() == 0) return 0;
        // Example: a 1000 px view and 15000 points (100 s) give 1000 * 150 / 15000 = 10 px a
        // second.
        return getWidth() * (float) POINTS_PER_SECOND / data.length;
    }

    /** @param averageAmplitudes the track's average amplitudes, 0..255 a point */
    public void loadData(char[] averageAmplitudes) {
        // The array is kept, not copied, so later writes to it show on the next redraw. A null or
        // empty array leaves the view blank.
        data = averageAmplitudes;
        invalidate();
    }

    /** Puts cue marker index (0..8) at the position in ms. */
    public void addCue(int index, double positionMs) {
        if (index >= 0 && index < CUE_COUNT) {
            cues[index] = positionMs;
            invalidate();
        }
    }

    /** Takes cue marker index away. */
    public void resample(int index) {
        if (index >= 0 && index < CUE_COUNT) {
            // Setting the slot back to -1 means onDraw no longer draws this marker.
            cues[index] = -1;
            invalidate();
        }
    }

    public void reset() {
        data = null;
        Arrays.fill(cues, -1);
        playPosition = 0;
        invalidate();
    }

    private float msToX(double ms) {
        // Needs data to be loaded, because the track length is data.length points. Example: 15000
        // points make 100000 ms, so 50000 ms on a 1000 px view is x 500.
        return (float) (ms * getWidth() / pointToMs(data.length));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (!isDataReady() || w == 0) return;
        float mid = h / 2f;
        // Starts at 1 so an all-zero track does not divide by zero.
        int max = 1;
        for (char c : data) max = Math.max(max, c);
        if (lines.length != w * 4) lines = new float[w * 4];
        float playX = msToX(playPosition);
        int played = 0;
        for (int x = 0; x < w; x++) {
            // Column x covers points from up to, but not including, to. long arithmetic keeps
            // data.length * x from overflowing int. When there are fewer points than pixels, to is
            // forced one past from so each column still reads one point.
            int from = (int) ((long) data.length * x / w);
            int to = Math.max(from + 1, (int) ((long) data.length * (x + 1) / w));
            int v = 0;
            for (int i = from; i < to && i < data.length; i++) v = Math.max(v, data[i]);
            // The column's peak is scaled to half the height, and never below 0.5 px, so silent
            // parts still show a thin line.
            float half = Math.max(0.5f, mid * v / max);
            lines[x * 4] = x;
            lines[x * 4 + 1] = mid - half;
            lines[x * 4 + 2] = x;
            lines[x * 4 + 3] = mid + half;
            // played ends up as the number of columns left of the play line.
            if (x < playX) played = x + 1;
        }
        wavePaint.setStrokeWidth(1);
        wavePaint.setColor(waveColor);
        canvas.drawLines(lines, 0, played * 4, wavePaint);
        // The same colour at alpha 0x66 (about 40 %) marks the part not yet played.
        wavePaint.setColor((waveColor & 0x00FFFFFF) | 0x66000000);
        canvas.drawLines(lines, played * 4, (w - played) * 4, wavePaint);
        for (int i = 0; i < CUE_COUNT; i++) {
            if (cues[i] < 0) continue;
            float x = msToX(cues[i]);
            // The main cue is red and labelled C; hot cues are yellow and labelled with their
            // number.
            cuePaint.setColor(i == 0 ? 0xFFFF5252 : 0xFFFFEB3B);
            canvas.drawLine(x, 0, x, h, cuePaint);
            // The baseline sits at the text size, so the label hangs just below the top edge.
            canvas.drawText(i == 0 ? "C" : String.valueOf(i), x + 2 * density, cuePaint.getTextSize(), cuePaint);
        }
        // Drawn last so the play line stays on top of the wave and the cue markers.
        canvas.drawLine(playX, 0, playX, h, linePaint);
    }
}
