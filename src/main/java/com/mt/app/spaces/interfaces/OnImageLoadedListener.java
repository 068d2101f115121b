/*
 * Callback that receives a single Bitmap once an image has loaded.
 */
package com.mt.app.spaces.interfaces;

import android.graphics.Bitmap;

public interface OnImageLoadedListener {
	public void onImageLoaded(Bitmap bitmap);
}
