package com.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/*
 * The Gallery that shows the game chat images (DetailDataAdapter)
 */
public class OneGallery extends Gallery {

	/**
	 * All three Gallery constructors are kept so the view can be inflated from layout XML.
	 */
	public OneGallery(Context context) {
		super(context);
	}

	public OneGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OneGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
