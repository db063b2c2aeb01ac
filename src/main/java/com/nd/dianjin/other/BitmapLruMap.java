/*
 * Holds up to 15 bitmaps by key in access order. When an insert pushes the size past 15, the least
 * recently used entry moves into BitmapCache.softCache as a SoftReference and is dropped here.
 */
package com.nd.dianjin.other;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.LinkedHashMap;
import java.util.Map;

final class BitmapLruMap extends LinkedHashMap<String, Bitmap>{
    final BitmapCache owner;

	BitmapLruMap(BitmapCache bitmapCache) {
		// 构造一个accessOrder为true的LRU map
		super(7, 0.75f, true);
		this.owner = bitmapCache;
	}

	@Override
	protected final boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest){
		boolean isRemove = false;
		if (size() > 15) {
			// 缓存数超过15时，将最旧的强引用转存到软引用缓存中
			BitmapCache.softCache.put(eldest.getKey(), new SoftReference<Bitmap>(
					eldest.getValue()));
			isRemove = true;
		}
		return isRemove;
	}
	
}
