/*
 * Keeps the letters, the highlighted index and a listener. onMeasure sizes the bar from the letter
 * count, onDraw spreads the letters over the actual height, and onTouchEvent maps the finger's y
 * back onto the same rows. touchedIndex is shared by drawing and touch handling, so the letter
 * under the finger is drawn highlighted.
 */
package com.lordavia.audiofitplus.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A column of letters; touching or sliding over one tells the listener that letter. Each letter
 * takes an equal share of the height (20dp each when the height wraps them). A disabled bar takes
 * no touches.
 */
public class SideBar extends View {
    private String[] letters;
    private OnLetterChangedListener listener;
    /**
     * -1 means no letter is touched.
     */
    private int touchedIndex = -1;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float letterHeight;

    public SideBar(Context context, String[] letters) {
        super(context);
        this.letters = letters;
        letterHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setLetters(String[] letters) {
        this.letters = letters;
        // The old index may not exist in the new array, and the wanted height changes with the
        // letter count, hence the new layout.
        touchedIndex = -1;
        requestLayout();
        invalidate();
    }

    public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 27 letters at 20dp on a density-2 screen ask for 27 × 40 = 1080 px plus
        // padding. resolveSize gives less only when the parent's spec caps or fixes the height.
        int height = (int) (letters.length * letterHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (letters.length == 0) return;
        // Rows are sized from the real height, and each baseline sits at three quarters of its
        // row.
        float rowHeight = (float) getHeight() / letters.length;
        for (int i = 0; i < letters.length; i++) {
            paint.setColor(i == touchedIndex ? Color.rgb(0xFF, 0x98, 0x00) : Color.GRAY);
            canvas.drawText(letters[i], getWidth() / 2f, rowHeight * (i + 1) - rowHeight / 4, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch pass to the views beneath.
        if (!isEnabled() || letters.length == 0) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The y fraction picks the row: with 26 letters, a y at half the height gives
                // index 13. Above or below the bar, the index is clamped to the first or last
                // letter.
                int index = (int) (event.getY() / getHeight() * letters.length);
                index = Math.max(0, Math.min(letters.length - 1, index));
                // The listener only hears about changes, so sliding within one letter sends
                // nothing further.
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null) listener.onLetterChanged(letters[index]);
                    invalidate();
                }
                return true;
            default:
                // A lift or cancel clears the highlight without telling the listener.
                touchedIndex = -1;
                invalidate();
                return true;
        }
    }

    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }
}
