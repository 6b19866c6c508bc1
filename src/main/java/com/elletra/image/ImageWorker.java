package com.elletra.image;

import java.util.concurrent.Executor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Loads pictures into ImageViews off the main thread. The view's tag holds the data it is bound
 * to, so a late result for a recycled view is dropped.
 */
public abstract class ImageWorker {

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private ImageCache mImageCache;
	private Bitmap mLoadingBitmap;

	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	public void addImageCache(ImageCache imageCache) {
		mImageCache = imageCache;
	}

	/**
	 * Shows a cached bitmap at once; otherwise shows the loading image (if any) and loads on the
	 * executor. Null or empty data, or a failed load, leaves the view as it is.
	 */
	public void loadImage(Executor executor, Object data, final ImageView imageView) {
		if (data == null || "".equals(data.toString())) {
			imageView.setTag(null);
			return;
		}
		final String key = data.toString();
		imageView.setTag(key);
		Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (mLoadingBitmap != null) {
			imageView.setImageBitmap(mLoadingBitmap);
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap;
				try {
					bitmap = processBitmap(key);
				} catch (Throwable t) {
					t.printStackTrace();
					return;
				}
				if (bitmap == null) {
					return;
				}
				if (mImageCache != null) {
					mImageCache.addBitmapToCache(key, bitmap);
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(imageView.getTag())) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	/** Runs on the executor; returns null on failure. */
	protected abstract Bitmap processBitmap(Object data);
}
