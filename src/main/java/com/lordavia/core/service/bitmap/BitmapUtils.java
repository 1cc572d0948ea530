/*
 * Reads an image twice through the content resolver: first only its size, then the pixels at a
 * power-of-two sample size chosen from that size. scaleBitmap then resizes a bitmap to exact
 * dimensions.
 */
package com.lordavia.core.service.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Decoding and scaling of images. */
public class BitmapUtils {

    /**
     * Decodes the image at uri, sampled down by a power of two while both sides stay at least
     * reqWidth x reqHeight. Returns null when the image cannot be read.
     */
    public static Bitmap decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A bounds-only decode returns null even when it succeeds, so failure is judged by the
        // sizes it fills in.
        if (decode(context, uri, options) == null && (options.outWidth <= 0 || options.outHeight <= 0)) {
            return null;
        }
        int sample = 1;
        // Example: 4000x3000 with a request of 1000x700 doubles to 2, then to 4 (1000x750 still
        // fits), and stops before 8 (500 is too narrow).
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        // Opens a new stream, since the first one was read and closed.
        return decode(context, uri, options);
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Returns bitmap scaled to width x height (null for null); recycle frees the source. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height, boolean recycle) {
        if (bitmap == null) return null;
        // The same instance comes back when no resize is needed, so recycle must not free it; the
        // check below also skips recycling if createScaledBitmap hands back the source.
        if (bitmap.getWidth() == width && bitmap.getHeight() == height) return bitmap;
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (recycle && scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}
