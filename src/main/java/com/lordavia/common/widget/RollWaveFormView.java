/*
 * onDraw maps every pixel column to a time around playPosition, then to an index into the arrays
 * given to initData, and draws two vertical bars there; then come the beat lines and a centre line
 * in linePaint. Every setter calls invalidate, so a change shows on the next frame, and nothing is
 * drawn until both arrays are set.
 */
package com.lordavia.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

/**
 * A few seconds of the track around the play position, which stays in the middle while the wave
 * rolls by: peaks pale, averages full, and a thin line on every beat of the analysed grid. The
 * window is a fixed span of playing time, so at a higher tempo more of the track passes through it
 * and two synced decks show their beats equally spaced.
 */
public class RollWaveFormView extends BaseWaveFormView {

    private static final double WINDOW_MS = 6000;

    private char[] peaks, averages;
    private double beatGridStartMs, beatMs;
    private double tempoRate = 1;
    private WaveOrientation orientation = WaveOrientation.TOP;

    public RollWaveFormView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setWaveOrientation(WaveOrientation orientation) {
        this.orientation = orientation;
        invalidate();
    }

    public void setTempoRate(double tempoRate) {
        // A zero or negative rate falls back to 1, so the window never collapses or runs
        // backwards.
        this.tempoRate = tempoRate > 0 ? tempoRate : 1;
        invalidate();
    }

    /**
     * @param amplitudes        peak amplitude per point, 0..255
     * @param averageAmplitudes average amplitude per point, 0..255
     * @param beatGridStartMs   where the first beat of the grid lies
     * @param originalBpm       the analysed tempo of the track
     */
    public void initData(char[] amplitudes, char[] averageAmplitudes, float beatGridStartMs, double originalBpm) {
        peaks = amplitudes;
        averages = averageAmplitudes;
        this.beatGridStartMs = beatGridStartMs;
        // One beat in ms: 120 BPM gives 500. Without a tempo beatMs stays 0 and no beat lines are
        // drawn.
        beatMs = originalBpm > 0 ? 60000.0 / originalBpm : 0;
        invalidate();
    }

    public void reset() {
        peaks = null;
        averages = null;
        beatMs = 0;
        tempoRate = 1;
        playPosition = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        if (peaks == null || averages == null || w == 0) return;
        // Example: 600 px wide at rate 1 gives 10 ms per pixel and a window from playPosition
        // minus 3000 to plus 3000; at rate 1.1 it is 11 ms per pixel and 6600 ms in all.
        double msPerPx = WINDOW_MS * tempoRate / w;
        double startMs = playPosition - msPerPx * w / 2;
        boolean up = orientation == WaveOrientation.TOP;
        float base = up ? h : 0;
        // Same colour as waveColor with its alpha replaced by 0x66, so the peaks show paler behind
        // the averages drawn over them next.
        int peakColor = (waveColor & 0x00FFFFFF) | 0x66000000;
        wavePaint.setStrokeWidth(1);
        for (int x = 0; x < w; x++) {
            int i = (int) Math.floor((startMs + x * msPerPx) * POINTS_PER_SECOND / 1000.0);
            // Columns before the track's start or past the end of peaks stay empty.
            if (i < 0 || i >= peaks.length) continue;
            float peak = h * peaks[i] / 255f, avg = h * averages[Math.min(i, averages.length - 1)] / 255f;
            wavePaint.setColor(peakColor);
            canvas.drawLine(x, base, x, up ? base - peak : base + peak, wavePaint);
            wavePaint.setColor(waveColor);
            canvas.drawLine(x, base, x, up ? base - avg : base + avg, wavePaint);
        }
        if (beatMs > 0) {
            wavePaint.setColor(0x99FFFFFF);
            double endMs = startMs + msPerPx * w;
            // First grid beat at or after startMs: grid start 250, beat 500 and startMs 1000 give
            // ceil(1.5) = 2 and a beat at 1250, drawn at x = 25 with 10 ms per pixel.
            double beat = beatGridStartMs + Math.ceil((startMs - beatGridStartMs) / beatMs) * beatMs;
            for (; beat < endMs; beat += beatMs) {
                if (beat < 0) continue;
                float x = (float) ((beat - startMs) / msPerPx);
                canvas.drawLine(x, 0, x, h, wavePaint);
            }
        }
        canvas.drawLine(w / 2f, 0, w / 2f, h, linePaint);
    }
}
