package com.pelvirex.mobile.app.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The home screen's tabs: each shows its page's drawable, from the adapter's ImageTabDrawableAdapter,
 * above its title.
 */
public class ImageTabPageIndicator extends CustomTabPageIndicator {

	public ImageTabPageIndicator(Context context) {
		super(context);
	}

	public ImageTabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
