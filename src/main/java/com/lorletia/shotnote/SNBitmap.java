package com.lorletia.shotnote;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's image buffer. One that could not be read is still an object, but not valid. An empty
 * one has no pixels until the renderer or the transformer fills mBitmap. Every derived image is a
 * new buffer, so recycling one never frees another.
 */
public class SNBitmap {

	Bitmap mBitmap;

	SNBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public static SNBitmap createEmpty() {
		return new SNBitmap(null);
	}

	/**
	 * A black image of the given size.
	 */
	public static SNBitmap createVoid(int width, int height) {
		return new SNBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	public static SNBitmap readJPEG(String path) {
		return new SNBitmap(BitmapFactory.decodeFile(path));
	}

	public static SNBitmap decodeJPEG(byte[] data) {
		return new SNBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	public boolean isValid() {
		return mBitmap != null && !mBitmap.isRecycled();
	}

	public void recycle() {
		if (mBitmap != null) {
			mBitmap.recycle();
		}
	}

	public int getWidth() {
		return mBitmap.getWidth();
	}

	public int getHeight() {
		return mBitmap.getHeight();
	}

	/**
	 * Turns the image a quarter turn clockwise, in place.
	 */
	public void rotate90() {
		Matrix matrix = new Matrix();
		matrix.setRotate(90);
		Bitmap rotated = Bitmap.createBitmap(mBitmap, 0, 0, getWidth(), getHeight(), matrix, true);
		mBitmap.recycle();
		mBitmap = rotated;
	}

	public SNBitmap createCroppedBitmap(int x, int y, int width, int height) {
		return derived(Bitmap.createBitmap(mBitmap, x, y, width, height));
	}

	public SNBitmap createScaledBitmap(int width, int height, boolean filter) {
		return derived(Bitmap.createScaledBitmap(mBitmap, width, height, filter));
	}

	/**
	 * Scales so that the longer side becomes maxLength, keeping the aspect ratio.
	 */
	public SNBitmap createScaledBitmap(int maxLength, boolean filter) {
		float scale = (float) maxLength / Math.max(getWidth(), getHeight());
		return createScaledBitmap(Math.round(getWidth() * scale), Math.round(getHeight() * scale), filter);
	}

	public boolean writeJPEG(String path, int quality) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			return mBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	// Bitmap hands back the source itself when nothing changes.
	private SNBitmap derived(Bitmap result) {
		return new SNBitmap(result == mBitmap ? mBitmap.copy(mBitmap.getConfig(), true) : result);
	}
}
