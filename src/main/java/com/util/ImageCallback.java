package com.util;

import android.graphics.drawable.Drawable;

/**
 * Interface that represents a callback that is executed when a Drawable
 * is prepared for usage (from loadAsync of ImageCache class).
 */
public interface ImageCallback
{
	/**
	 * Gets invoked once a Drawable is prepared from the 
	 * cache directory.
	 * @param drawable - the drawable as an object
	 * @param imageUrl - the url of the drawable
	 */
	public void onImageLoaded(Drawable drawable, String imageUrl);
}
