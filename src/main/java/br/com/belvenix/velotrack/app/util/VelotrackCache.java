/*
 * A singleton created on first use around an LruCache whose capacity and entry sizes are both
 * counted in kilobytes.
 */
package br.com.belvenix.velotrack.app.util;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps kept in memory for the process, up to an eighth of the heap.
 */
public class VelotrackCache {

	private static VelotrackCache instance;

	private final LruCache<String, Bitmap> memoryCache;

	public static VelotrackCache getInstance() {
		if (instance == null) instance = new VelotrackCache();
		return instance;
	}

	private VelotrackCache() {
		// Example: a 256 MB heap gives 268435456 / 1024 / 8 = 32768 KB. sizeOf also divides by
		// 1024, so the limit and the entry sizes share one unit.
		int kilobytes = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		memoryCache = new LruCache<String, Bitmap>(kilobytes) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return memoryCache.get(key);
	}

	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) memoryCache.put(key, bitmap);
	}
}
