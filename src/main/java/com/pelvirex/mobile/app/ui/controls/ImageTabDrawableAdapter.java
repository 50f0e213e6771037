/*
 * Supplies a tab-item count and a drawable for each position.
 */
package com.pelvirex.mobile.app.ui.controls;

import android.graphics.drawable.Drawable;

public interface ImageTabDrawableAdapter {

	Drawable getDrawable(int itemPosition);

	int getCount();

}
