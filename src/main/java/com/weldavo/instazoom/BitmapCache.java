/*
 * Keeps a small static bitmap cache keyed by id. The keys list records insertion order, and when
 * 30 entries are reached the 5 oldest are evicted before a new one is added.
 */
package com.weldavo.instazoom;

import android.graphics.Bitmap;

import com.weldavo.instazoom.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class BitmapCache {
	private static HashMap<String, Bitmap> bitmaps = null;
	private static ArrayList<String> keys = null;
	private static int max = 30;
	private static int recyclemax = 5;

	public static void add(String id, Bitmap bitmap) {
		if(keys == null)
			keys = new ArrayList<String>();

		if(bitmaps == null)
			bitmaps = new HashMap<String, Bitmap>();

		// An id already present is ignored: its old bitmap stays, and its place in the eviction
		// order does not change.
		if(!has(id)) {
			// With 30 keys, adding a 31st removes the first 5, which leaves 26 entries.
			if(keys.size() >= max) {
				// evict the oldest entries
				for(int i = 0; i < recyclemax; i++) {
					String key = keys.remove(0);
					bitmaps.remove(key);
				}
			}

			keys.add(id);
			bitmaps.put(id, bitmap);
			
			Log.d("BitmapCache", "add bitmap cache: " + id);
		}
	}

	public static boolean has(String id) {
		if(bitmaps == null)
			return false;

		return bitmaps.containsKey(id);
	}

	/**
	 * Throws before the first add, because bitmaps is still null; call has first.
	 */
	public static Bitmap get(String id) {
		Log.d("BitmapCache", "get bitmap cache: " + id);
		return bitmaps.get(id);
	}

	/**
	 * Does nothing before the first add, since both collections start null.
	 */
	public static void clear() {
		if(keys != null)
			keys.clear();

		if(bitmaps != null)
			bitmaps.clear();
	}
}
