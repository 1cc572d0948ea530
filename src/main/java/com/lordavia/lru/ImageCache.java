/*
 * Memory lookups run on the caller's thread, while disk reads and puts are made from ImageWorker's
 * background task. Each key maps to a file named by the hex MD5 of its UTF-8 bytes with a .thumb
 * ending, and put writes to memory first, then to the file when the disk side is on.
 */
package com.lordavia.lru;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps by key: a memory cache sized as a share of the heap, and (when enabled) PNG files in a
 * folder of the app's cache directory.
 */
public class ImageCache {
    private final LruCache<String, Bitmap> memoryCache;
    private final File diskDir;

    public static class CacheParams {
        private final File diskDir;
        private boolean cacheEnabled;
        /**
         * Share of the maximum heap given to the memory cache, 10 percent unless set.
         */
        private float memoryCachePercent = 0.1f;

        /** diskName is the folder under the cache directory. */
        public CacheParams(Context context, String diskName) {
            diskDir = new File(context.getCacheDir(), diskName);
        }

        /** Turns the disk cache on or off. */
        public void setCacheEnabled(boolean cacheEnabled) {
            this.cacheEnabled = cacheEnabled;
        }

        public void setMemoryCachePercent(float percent) {
            memoryCachePercent = percent;
        }
    }

    private ImageCache(CacheParams params) {
        // Budget in kilobytes: a 256 MB heap at 0.1 gives 26214 KB, never less than 1.
        int kilobytes = Math.max(1, (int) (Runtime.getRuntime().maxMemory() / 1024 * params.memoryCachePercent));
        memoryCache = new LruCache<String, Bitmap>(kilobytes) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Matches the budget's unit; a bitmap under 1 KB still counts as 1.
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        // A null folder turns the disk side off; getFromDisk, put and clear all check for it.
        diskDir = params.cacheEnabled ? params.diskDir : null;
    }

    public static ImageCache create(CacheParams params) {
        return new ImageCache(params);
    }

    Bitmap getFromMemory(String key) {
        return memoryCache.get(key);
    }

    Bitmap getFromDisk(String key) {
        if (diskDir == null) return null;
        File file = fileOf(key);
        return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
    }

    void put(String key, Bitmap bitmap) {
        memoryCache.put(key, bitmap);
        // The folder is made on first write; if that fails, the bitmap stays in memory only.
        if (diskDir == null || (!diskDir.isDirectory() && !diskDir.mkdirs())) return;
        // Written aside and renamed, so a reader never sees half a file.
        File part = new File(diskDir, fileOf(key).getName() + "." + Thread.currentThread().getId());
        // The thread id in the part name keeps two pool threads writing the same key from sharing
        // one file.
        try (OutputStream out = new FileOutputStream(part)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            part.delete();
            return;
        }
        part.renameTo(fileOf(key));
    }

    /** Empties the memory cache and deletes the cached files. */
    void clear() {
        memoryCache.evictAll();
        File[] files = diskDir != null ? diskDir.listFiles() : null;
        if (files == null) return;
        for (File file : files) {
            // Only names ending in .thumb, the kind fileOf makes, are deleted.
            if (file.getName().endsWith(".thumb")) file.delete();
        }
    }

    private File fileOf(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // BigInteger drops leading zeros, so a name may be shorter than 32 hex digits; the
            // same key always gives the same name.
            return new File(diskDir, new BigInteger(1, digest).toString(16) + ".thumb");
        } catch (NoSuchAlgorithmException | IOException e) {
            return new File(diskDir, Integer.toHexString(key.hashCode()) + ".thumb");
        }
    }
}
