/*
 * display checks the memory cache on the main thread; on a miss it shows a placeholder and runs a
 * BackgroundTask that tries the disk cache, then processBitmapForView, and stores any result in
 * both caches. Without a cache every call makes the bitmap anew.
 */
package com.lordavia.lru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Shows a bitmap made from some data (a path) in an ImageView: from the cache when it is there,
 * else the loading image at once and the bitmap made off the main thread. The result is shown only
 * if the view still holds that loading image, so a view rebound meanwhile keeps its new content.
 */
public abstract class ImageWorker {
    private final Context context;
    private ImageCache imageCache;
    private Bitmap loadingBitmap;

    public ImageWorker(Context context) {
        this.context = context;
    }

    public void setImageCache(ImageCache imageCache) {
        this.imageCache = imageCache;
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /** The image shown while a bitmap loads (and kept when none can be made). */
    public void setLoadingImage(int resId) {
        loadingBitmap = BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public void display(final Object data, ImageView imageView) {
        // The same string keys both caches; null data becomes "null".
        final String key = String.valueOf(data);
        Bitmap cached = imageCache != null ? imageCache.getFromMemory(key) : null;
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        // A new drawable on every call, so the identity check in onPostExecute fails once another
        // display call has put its own placeholder on the view; with no loading image a
        // transparent one is used.
        final Drawable placeholder = loadingBitmap != null
                ? new BitmapDrawable(context.getResources(), loadingBitmap) : new ColorDrawable(Color.TRANSPARENT);
        imageView.setImageDrawable(placeholder);
        // Held weakly, so a pending task does not keep a discarded view alive.
        final WeakReference<ImageView> viewRef = new WeakReference<>(imageView);
        new BackgroundTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                Bitmap bitmap = imageCache != null ? imageCache.getFromDisk(key) : null;
                if (bitmap == null) bitmap = processBitmapForView(data, viewRef);
                // Written to memory and, when enabled, to disk, so the next display of this key is
                // served at once from memory.
                if (bitmap != null && imageCache != null) imageCache.put(key, bitmap);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                ImageView view = viewRef.get();
                if (bitmap != null && view != null && view.getDrawable() == placeholder) {
                    view.setImageBitmap(bitmap);
                }
            }
        }.executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    /** Makes the bitmap for some data, off the main thread; null when there is none. */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Hook for subclasses that need the view; by default the view is ignored.
     */
    protected Bitmap processBitmapForView(Object data, WeakReference<ImageView> imageViewReference) {
        return processBitmap(data);
    }

    public void clearCache() {
        // Only the cache is cleared; views keep what they show.
        if (imageCache != null) imageCache.clear();
    }

    /** Nothing is held open: the files are written whole. */
    public void closeCache() {
    }
}
