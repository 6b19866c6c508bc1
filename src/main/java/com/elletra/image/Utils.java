package com.elletra.image;

import android.content.Context;

public class Utils {

	private static ImageCache sImageCache;

	/** The cache shared by every screen. */
	public static synchronized ImageCache getImageCache(Context context) {
		if (sImageCache == null) {
			sImageCache = new ImageCache();
		}
		return sImageCache;
	}
}
