package com.daltavex.sns.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Bitmap sizing helpers for full-screen images.
 */
public class ImageControl {

	/**
	 * Returns a copy of bmp scaled to the screen width, keeping its aspect ratio. The source bitmap
	 * is recycled when a new one is made.
	 */
	public static Bitmap BitmapZoom2New(Bitmap bmp) {
		if (bmp == null || bmp.getWidth() == 0) {
			return bmp;
		}
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		int newWidth = dm.widthPixels;
		int newHeight = (int) ((long) bmp.getHeight() * newWidth / bmp.getWidth());
		if (newWidth <= 0 || newHeight <= 0 || (newWidth == bmp.getWidth() && newHeight == bmp.getHeight())) {
			return bmp;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, true);
		if (scaled != bmp) {
			bmp.recycle();
		}
		return scaled;
	}
}
