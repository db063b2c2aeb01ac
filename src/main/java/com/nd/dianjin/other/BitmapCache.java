/*
 * Caches bitmaps by key in memory, checking the strong LRU map first and falling back to soft
 * references that the garbage collector may clear.
 */
package com.nd.dianjin.other;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the 15 most recently used bitmaps strongly in a BitmapLruMap and older ones softly.
 */
public class BitmapCache {
    /**
     * Static, so every BitmapCache instance shares one soft layer.
     */
    static final Map<String, SoftReference<Bitmap>> softCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    private final BitmapLruMap lruMap = new BitmapLruMap(this);

    public synchronized void put(String key, Bitmap bitmap) {
        lruMap.put(key, bitmap);
    }

    public synchronized Bitmap get(String key) {
        Bitmap bitmap = lruMap.get(key);
        if (bitmap == null) {
            // A cleared reference yields null, which is treated the same as a miss.
            SoftReference<Bitmap> reference = softCache.get(key);
            if (reference != null)
                bitmap = reference.get();
        }
        return bitmap;
    }
}
