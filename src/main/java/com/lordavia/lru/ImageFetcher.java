/*
 * Turns the data back into a path string and asks the platform for a small video frame;
 * ImageWorker calls this off the main thread, and it gives null when no frame can be taken.
 */
package com.lordavia.lru;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

/** Thumbnails of video files, by path. */
public class ImageFetcher extends ImageWorker {

    public ImageFetcher(Context context) {
        super(context);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        return ThumbnailUtils.createVideoThumbnail(String.valueOf(data), MediaStore.Images.Thumbnails.MINI_KIND);
    }
}
