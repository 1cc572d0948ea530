package com.lordavia.audiofitplus.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.widget.ImageView;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.core.service.Logger;
import com.lordavia.lru.ImageCache;
import com.lordavia.lru.ImageWorker;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * LRUCache图片缓存
 */
public class ThumbnailLoader extends ImageWorker {
    private Context context;
    private int width = 0;
    private int height = 0;

    /**
     * Creates a new cache drawables for the specified context.
     *
     * @param context The context to use.
     */
    public ThumbnailLoader(Context context) {
        super(context);
        this.context = context;
    }


    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }


    @Override
    protected Bitmap processBitmap(Object key) {
        return createThumbnail(key);
    }

    /**
     * The ImageView reference is not used; both hooks produce the same bitmap from the key.
     */
    @Override
    protected Bitmap processBitmapForView(Object data, WeakReference<ImageView> imageViewReference) {
        return createThumbnail(data);
    }


    @Override
    public ImageCache getImageCache() {
        return super.getImageCache();
    }



    /**
     * A null key, or one whose string form is empty, returns null without creating a retriever.
     */
    Bitmap createThumbnail(Object data) {
        Bitmap thumbnail = null;
        if (data != null && !data.toString().isEmpty()) {
            thumbnail = createAudioThumbnail(data.toString());

        }
        return thumbnail;
    }

    public static Bitmap createAudioThumbnail(String filePath) {
        Bitmap photo = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        AssetFileDescriptor fd = null;
        try {
            // Paths with the "assents://" prefix point to bundled assets
            if (!filePath.contains("assents://")) {

                retriever.setDataSource(MyApp.getAppContext(), Uri.parse(filePath));
            } else {

                fd = MyApp.getAppContext().getResources().getAssets().openFd
                        (filePath.replace("assents://", ""));
                // openFd gives a descriptor into the shared package file, so the asset's offset
                // and length must be passed. A negative declared length means the length is
                // unknown, and the whole descriptor is used.
                if (fd.getDeclaredLength() < 0) {
                    retriever.setDataSource(fd.getFileDescriptor());
                } else {
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(),
                            fd.getDeclaredLength());
                }
            }

            // getEmbeddedPicture returns null when the media has no artwork, which leads to the
            // fallbacks below.
            byte[] data = retriever.getEmbeddedPicture();
            retriever.release();

            // Embedded art always wins. The drawable fallbacks apply only to asset paths and are
            // tried in this order, so a name containing both "Now" and "Sugar" gets now_launch. A
            // non-asset file without art yields null.
            if (data != null) {
                photo = BitmapFactory.decodeByteArray(data, 0, data.length);
            } else if (filePath.contains("assents://") && filePath.contains("Club")) {

                photo = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.club, null);
            } else if (filePath.contains("assents://") && filePath.contains("Disco")) {

                photo = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.disco_heart, null);
            } else if (filePath.contains("assents://") && filePath.contains("Hurry")) {

                photo = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.hurry_up, null);
            } else if (filePath.contains("assents://") && filePath.contains("Hyped")) {

                photo = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.hyped, null);
            } else if (filePath.contains("assents://") && filePath.contains("Now")) {

                photo = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.now_launch, null);
            } else if (filePath.contains("assents://") && filePath.contains("Skull")) {

                photo = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.skull_fire, null);
            } else if (filePath.contains("assents://") && filePath.contains("Sugar")) {

                photo = BitmapFactory.decodeResource(MyApp.getAppContext().getResources(), R.drawable.sugar, null);
            }
        } catch (Exception e) {
            // Any exception, such as a missing asset from openFd, is logged. The method then
            // returns whatever photo held, which is null if no decode had happened.
            Logger.error("createAudioThumbnail", e);
        } finally {

            // The asset descriptor is closed in finally whether or not reading succeeded.
            if (fd != null)
                try {
                    fd.close();
                } catch (IOException e) {
                    Logger.error("createAudioThumbnail  fd.close()", e);
                }
            // release() declares IOException from API 29 on.
            try {
                retriever.release();
            } catch (IOException e) {
                Logger.error("createAudioThumbnail  retriever.release()", e);
            }
        }
        return photo;
    }


}
