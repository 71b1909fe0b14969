/*
 * Serves as a Volley image cache, keeping each fetched bitmap under its URL so it can be used
 * again.
 */
package com.qualetia.android;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * Keeps fetched images in memory, up to an eighth of the heap, dropping the least recently used.
 */
class BitmapMemCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    BitmapMemCache() {
        // The limit is in bytes because sizeOf counts bytes, so a 256 MB heap limit gives a 32 MB
        // cache.
        super((int) (Runtime.getRuntime().maxMemory() / 8));
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // Weighing entries by pixel bytes makes eviction follow memory use rather than entry
        // count.
        return bitmap.getByteCount();
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
