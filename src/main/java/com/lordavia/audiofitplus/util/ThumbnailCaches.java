/*
 * Keeps three lazily created singletons, each owning one image loader backed by an ImageCache with
 * a memory-cache percent of 0.3. getDefault wraps an ImageFetcher, getAudioIcon a ThumbnailLoader
 * cached under "AudioIconDir" with a music placeholder, and getPlaylist a ThumbnailLoader with a
 * playlist placeholder. Each instance sets only its own loader field, so on any instance the other
 * two getters return null.
 */
package com.lordavia.audiofitplus.util;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.MyApp;
import com.lordavia.lru.ImageCache;
import com.lordavia.lru.ImageFetcher;
import com.lordavia.lru.ImageWorker;

/**
 * 缓存图片管理
 */
public class ThumbnailCaches {
    private ThumbnailLoader audioIconCache;
    private ThumbnailLoader playlistCache;
    private ImageFetcher imageCache;

    /**
     * Guarded by the synchronized getters, which create each instance on the first call and return
     * that same instance afterwards.
     */
    private static ThumbnailCaches defaultInstance;
    private static ThumbnailCaches audioIconInstance;
    private static ThumbnailCaches playlistInstance;

    private ThumbnailCaches() {
        ImageCache.CacheParams params = new ImageCache.CacheParams(MyApp.getAppContext(), "");
        params.setCacheEnabled(true);
        params.setMemoryCachePercent(0.3f);
        imageCache = new ImageFetcher(MyApp.getAppContext());
        imageCache.setImageCache(ImageCache.create(params));
    }

    private ThumbnailCaches(String filePath) {
        ImageCache.CacheParams params = new ImageCache.CacheParams(MyApp.getAppContext(), filePath);
        params.setCacheEnabled(true);
        params.setMemoryCachePercent(0.3f);
        audioIconCache = new ThumbnailLoader(MyApp.getAppContext());

        audioIconCache.setLoadingImage(R.drawable.type_music);
        audioIconCache.setImageCache(ImageCache.create(params));
    }

    private ThumbnailCaches(boolean type) {
        ImageCache.CacheParams params = new ImageCache.CacheParams(MyApp.getAppContext(), "");
        params.setCacheEnabled(true);
        params.setMemoryCachePercent(0.3f);
        playlistCache = new ThumbnailLoader(MyApp.getAppContext());

        playlistCache.setLoadingImage(R.drawable.playlist_default);
        playlistCache.setImageCache(ImageCache.create(params));
    }

    public static synchronized ThumbnailCaches getDefault() {
        if (defaultInstance == null) {
            defaultInstance = new ThumbnailCaches();
        }
        return defaultInstance;
    }

    public static synchronized ThumbnailCaches getAudioIcon() {
        if (audioIconInstance == null) {
            audioIconInstance = new ThumbnailCaches("AudioIconDir");
        }
        return audioIconInstance;
    }


    public static synchronized ThumbnailCaches getPlaylist() {
        if (playlistInstance == null) {
            playlistInstance = new ThumbnailCaches(true);
        }
        return playlistInstance;
    }

    /**
     * Clears and closes only the default loader. Calling this on any instance also drops the
     * default singleton, so the next getDefault builds a fresh one. The audio-icon and playlist
     * singletons and their caches are left untouched.
     */
    public void release() {
        if (imageCache != null) {
            imageCache.clearCache();
            imageCache.closeCache();
            imageCache = null;
        }
        defaultInstance = null;
    }


    public ImageWorker getImageCache() {
        return imageCache;
    }

    public ImageWorker getAudioIconCache() {
        return audioIconCache;
    }

    public ImageWorker getPlaylistCache() {
        return playlistCache;
    }
}
