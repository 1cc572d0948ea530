// Stand-in for com.hazard.thorgan.CropImageView, the crop view library no registry serves: shows a bitmap with a movable crop frame of a set size and returns that part of the bitmap.
package com.hazard.thorgan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.InputStream;

public class CropImageView extends View {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap bitmap;
    private Bitmap original;
    private boolean loading;
    /** The crop frame in bitmap pixels. */
    private final RectF crop = new RectF();
    private float lastX, lastY;

    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        invalidate();
    }

    /** The stand-in never zooms. */
    public void setZoomable(boolean zoomable) {
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        invalidate();
    }

    /** Crops from the full-size image at uri instead of the shown copy. */
    public void setGetOriginalBitmap(Uri uri) {
        try {
            InputStream in = getContext().getContentResolver().openInputStream(uri);
            original = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            original = null;
        }
    }

    /** A frame of width x height bitmap pixels (clamped to the bitmap), centred. */
    public void setCropArea(float width, float height) {
        if (bitmap == null) return;
        width = Math.min(width, bitmap.getWidth());
        height = Math.min(height, bitmap.getHeight());
        float left = (bitmap.getWidth() - width) / 2f;
        float top = (bitmap.getHeight() - height) / 2f;
        crop.set(left, top, left + width, top + height);
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || crop.width() < 1 || crop.height() < 1) return null;
        Bitmap src = bitmap;
        float s = 1f;
        if (original != null) {
            src = original;
            s = (float) original.getWidth() / bitmap.getWidth();
        }
        int x = Math.round(crop.left * s), y = Math.round(crop.top * s);
        int w = Math.min(Math.round(crop.width() * s), src.getWidth() - x);
        int h = Math.min(Math.round(crop.height() * s), src.getHeight() - y);
        return Bitmap.createBitmap(src, x, y, w, h);
    }

    private float scale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float s = scale();
        float dx = (getWidth() - bitmap.getWidth() * s) / 2f, dy = (getHeight() - bitmap.getHeight() * s) / 2f;
        canvas.save();
        canvas.translate(dx, dy);
        canvas.scale(s, s);
        canvas.drawBitmap(bitmap, 0, 0, paint);
        if (!loading) {
            Paint frame = new Paint();
            frame.setStyle(Paint.Style.STROKE);
            frame.setStrokeWidth(3 / s);
            frame.setColor(Color.WHITE);
            canvas.drawRect(crop, frame);
        }
        canvas.restore();
    }

    /** Dragging moves the frame inside the bitmap. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null || loading) return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float s = scale();
            float ox = Math.max(-crop.left, Math.min((event.getX() - lastX) / s, bitmap.getWidth() - crop.right));
            float oy = Math.max(-crop.top, Math.min((event.getY() - lastY) / s, bitmap.getHeight() - crop.bottom));
            crop.offset(ox, oy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
