package com.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Holds the shared image loader.
 */
public class ImageUtil {

	public static ImageCache imageCache;

	private static ImageUtil ImageUtilObject = null;

	/**
	 * Sets the static imageCache, so that field stays null until getSingletonObject is first
	 * called.
	 */
	private ImageUtil() {
		imageCache = ImageCache.getInstance();
	}

	public static synchronized ImageUtil getSingletonObject() {
		if (ImageUtilObject == null) {
			ImageUtilObject = new ImageUtil();
		}
		return ImageUtilObject;
	}

	/**
	 * Returns the image already downloaded by the image cache; runs on the main thread, so it
	 * never downloads itself: an image not yet cached is fetched in the background for next time.
	 * @return the bitmap, or null if the image is not cached yet
	 */
	public static Bitmap getBitmapFromUrl(String url, Context context) {
		if (url == null || url.equals("")) {
			return null;
		}
		File f = ImageCache.getInstance().getLocalFileFromUrl(context, url);
		// A missing or zero-length file counts as not cached and queues another background load.
		if (f != null && f.exists() && f.length() > 0) {
			return BitmapFactory.decodeFile(f.getAbsolutePath());
		}
		ImageCache.getInstance().loadAsync(url, null, context);
		return null;
	}
}
