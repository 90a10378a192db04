/*
 * Crops a bitmap to its centred square and scales that square to the requested side length.
 */
package com.velravia.library;

import android.graphics.Bitmap;

/**
 * Image helpers for the festival list.
 */
public class ImageFunctions {

	/** The centre square of the bitmap, scaled to size x size. */
	public static Bitmap cropBitmapSquare(Bitmap bitmap, int size) {
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		// For a 480x360 bitmap, side is 360, the x offset is (480-360)/2 = 60 and the y offset is
		// 0, so the middle 360x360 block is kept.
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		return Bitmap.createScaledBitmap(square, size, size, true);
	}
}
