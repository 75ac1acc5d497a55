package com.util;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Shows an image loaded by ImageCache in an ImageView (on the UI thread) and hides its
 * progress bar. A callback may be reused for several loads into the same view.
 */
public class MyImageCallback implements ImageCallback {

	/** Mode of small images (thumbnails, avatars) shown at the view's own size */
	public static final int THUMBNAIL = 1;
	/** Mode of large photos, which keep their proportions up to the given size */
	public static final int PHOTO = 2;

	private Activity mActivity;
	private ImageView mImage;
	private ProgressBar mProgress;
	private int mMode;
	private int mSize;

	public MyImageCallback(Activity activity, ImageView image, ProgressBar progress, int mode, int size) {
		mActivity = activity;
		mImage = image;
		mProgress = progress;
		mMode = mode;
		mSize = size;
	}

	public MyImageCallback(Activity activity, ImageView image, int mode, int size) {
		this(activity, image, null, mode, size);
	}

	/**
	 * Views may be changed only on the UI thread, so the whole update is posted there.
	 */
	public void onImageLoaded(final Drawable drawable, String imageUrl) {
		// called on the loader thread
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The progress bar is hidden even when the load failed with a null drawable, so it
				// never keeps spinning.
				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
				}
				if (drawable == null) {
					return;
				}
				// Both sides are capped at mSize while adjustViewBounds keeps the proportions;
				// THUMBNAIL leaves the view's bounds as laid out.
				if (mMode == PHOTO) {
					mImage.setAdjustViewBounds(true);
					mImage.setMaxWidth(mSize);
					mImage.setMaxHeight(mSize);
				}
				mImage.setImageDrawable(drawable);
			}
		});
	}
}
