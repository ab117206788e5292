package com.ksyun.family.util;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.LruCache;

@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
public class BitmapLruCache extends LruCache<String, Bitmap> {
    private static BitmapLruCache instance;

    // Get max available VM memory, exceeding this amount will throw an
    // OutOfMemory exception. Stored in kilobytes as LruCache takes an
    // int in its constructor.
    private static final int maxMemoryKb = (int) (Runtime.getRuntime().maxMemory() / 1024);

    // Use 1/8th of the available memory for this memory cache.
    private static final int cacheSize = maxMemoryKb / 8;

    private BitmapLruCache(int maxSizeKb) {
        super(maxSizeKb);
    }

    public static BitmapLruCache getInstance() {
        synchronized (BitmapLruCache.class) {
            if (instance == null) {
                synchronized (BitmapLruCache.class) {
                    instance = new BitmapLruCache(cacheSize);
                }
            }
        }
        return instance;
    }

    protected int sizeOfBitmap(String k, Bitmap v) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? v.getByteCount() / 1024 : super.sizeOf(k, v);
    }

    @Override
    protected int sizeOf(String k, Bitmap v) {
        return sizeOfBitmap(k, v);
    }

    public Bitmap getBitmap(String key) {
        return get(key);
    }

    /**
     * A null bitmap (a file that did not decode) is not cached.
     */
    public void putBitmap(String key, Bitmap bitmap) {
        if (bitmap != null) {
            put(key, bitmap);
        }
    }
}
