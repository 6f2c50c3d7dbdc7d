package com.lorletia.shotnote;

import android.graphics.RectF;
import android.opengl.GLUtils;
import android.view.MotionEvent;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * One image that SNGLImageRenderer draws as a textured quad. Positions are in GL units: the screen
 * spans -1..1 both ways, so at scale 1 a fitted image is 2 wide or 2 high. A new bitmap becomes a
 * texture on the GL thread at the next frame.
 */
public class SNGLImageView {

	/**
	 * Names the file to read for an image that is not loaded yet. param is the one the view was
	 * created with, and inBitmap the image it shows so far (null at first).
	 */
	public interface UnreadImageProvider {
		String provide(Object param, SNBitmap inBitmap);
	}

	private static final long ANIMATION_MS = 250;
	private static final FloatBuffer TEXTURE_COORDS = floats(new float[] {0, 1, 1, 1, 0, 0, 1, 0});

	private final SNGLImageRenderer mRenderer;
	private final FloatBuffer mVertices = floats(new float[8]);
	private SNBitmap mBitmap;
	private boolean mUpload;
	private int mTexture;
	private int mImageWidth, mImageHeight;

	private float mX, mY, mScale = 1f;
	private float mFromX, mFromY, mFromScale, mToX, mToY, mToScale;
	private long mAnimationTime = -1;
	private Runnable mAnimationListener;

	private boolean mUserInteraction, mAdjust;
	private float mLastX, mLastY, mLastDistance;

	public SNGLImageView(SNGLImageRenderer renderer, SNBitmap bitmap) {
		mRenderer = renderer;
		changeBitmap(bitmap);
	}

	/**
	 * With immediate the image is read at once, otherwise on the renderer's reader thread.
	 */
	public SNGLImageView(SNGLImageRenderer renderer, final Object param, boolean immediate, final UnreadImageProvider provider) {
		mRenderer = renderer;
		Runnable read = new Runnable() {
			@Override
			public void run() {
				SNBitmap bitmap = SNBitmap.readJPEG(provider.provide(param, mBitmap));
				if (bitmap.isValid()) {
					changeBitmap(bitmap);
				}
			}
		};
		if (immediate) {
			read.run();
		} else {
			renderer.request(read);
		}
	}

	/**
	 * The view keeps the bitmap for drawing and for a new GL context; the caller may still read it.
	 */
	public synchronized void changeBitmap(SNBitmap bitmap) {
		mBitmap = bitmap;
		mImageWidth = bitmap.getWidth();
		mImageHeight = bitmap.getHeight();
		mUpload = true;
	}

	public boolean isReadyForDrawing() {
		return mImageWidth > 0;
	}

	public int getImageWidth() {
		return mImageWidth;
	}

	public int getImageHeight() {
		return mImageHeight;
	}

	public void setUserInteractionEnable(boolean enable) {
		mUserInteraction = enable;
	}

	/**
	 * When set, releasing the image brings it back inside the screen.
	 */
	public void setAdjustEnable(boolean enable) {
		mAdjust = enable;
	}

	public void set(float x, float y, float scale) {
		mAnimationTime = -1;
		mX = x;
		mY = y;
		mScale = scale;
	}

	public void setX(float x) {
		mX = x;
	}

	/**
	 * Moves to the given place over ANIMATION_MS of frames, then runs listener if there is one.
	 */
	public void setWithAnimation(float x, float y, float scale, Runnable listener) {
		mFromX = mX;
		mFromY = mY;
		mFromScale = mScale;
		mToX = x;
		mToY = y;
		mToScale = scale;
		mAnimationListener = listener;
		mAnimationTime = 0;
	}

	public boolean isScaleAnimating() {
		return mAnimationTime >= 0 && mFromScale != mToScale;
	}

	public float getWidth() {
		return 2 * fitX() * mScale;
	}

	public RectF getFrame() {
		float w = fitX() * mScale, h = fitY() * mScale;
		return new RectF(mX - w, mY - h, mX + w, mY + h);
	}

	public void compute(long elapsedMs) {
		if (mAnimationTime < 0) {
			return;
		}
		mAnimationTime += elapsedMs;
		float t = Math.min(1f, (float) mAnimationTime / ANIMATION_MS);
		mX = mFromX + (mToX - mFromX) * t;
		mY = mFromY + (mToY - mFromY) * t;
		mScale = mFromScale + (mToScale - mFromScale) * t;
		if (t == 1f) {
			mAnimationTime = -1;
			if (mAnimationListener != null) {
				mAnimationListener.run();
			}
		}
	}

	/**
	 * One finger drags, two also pinch; event coordinates are screen pixels.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		if (!mUserInteraction) {
			return false;
		}
		int action = event.getActionMasked();
		float x = 0, y = 0;
		int n = 0;
		for (int i = 0; i < event.getPointerCount(); i++) {
			if (action != MotionEvent.ACTION_POINTER_UP || i != event.getActionIndex()) {
				x += event.getX(i);
				y += event.getY(i);
				n++;
			}
		}
		x /= n;
		y /= n;
		float distance = n > 1 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
		if (action == MotionEvent.ACTION_MOVE) {
			mX += (x - mLastX) * 2 / Math.max(1, mRenderer.width);
			mY -= (y - mLastY) * 2 / Math.max(1, mRenderer.height);
			if (distance > 0 && mLastDistance > 0) {
				mScale *= distance / mLastDistance;
			}
		} else if (action == MotionEvent.ACTION_UP) {
			if (mAdjust) {
				adjust();
			}
		} else {
			mAnimationTime = -1;
		}
		mLastX = x;
		mLastY = y;
		mLastDistance = distance;
		return true;
	}

	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (mUpload && mBitmap.isValid()) {
				if (mTexture == 0) {
					int[] textures = new int[1];
					gl.glGenTextures(1, textures, 0);
					mTexture = textures[0];
				}
				gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
				GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, mBitmap.mBitmap, 0);
				mUpload = false;
			}
		}
		if (mTexture == 0) {
			return;
		}
		RectF f = getFrame();
		mVertices.put(new float[] {f.left, f.top, f.right, f.top, f.left, f.bottom, f.right, f.bottom}).position(0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTexture);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mVertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, TEXTURE_COORDS);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}

	public synchronized void destroy(GL10 gl) {
		if (gl != null && mTexture != 0) {
			gl.glDeleteTextures(1, new int[] {mTexture}, 0);
		}
		mTexture = 0;
	}

	/**
	 * The old context took the texture with it, so the bitmap is uploaded again.
	 */
	public synchronized void onGLContextChanged(GL10 gl) {
		mTexture = 0;
		mUpload = true;
	}

	// Half the size at scale 1, in GL units: the image fits the screen and keeps its aspect.
	private float fitX() {
		return mImageHeight == 0 || mRenderer.width == 0 ? 1f
				: Math.min(1f, (float) mImageWidth * mRenderer.height / mImageHeight / mRenderer.width);
	}

	private float fitY() {
		return mImageWidth == 0 || mRenderer.height == 0 ? 1f
				: Math.min(1f, (float) mImageHeight * mRenderer.width / mImageWidth / mRenderer.height);
	}

	// At scale 1 or less the image comes back to the centre; larger, its edges stay off screen.
	private void adjust() {
		float scale = Math.max(1f, mScale);
		float maxX = Math.max(0f, fitX() * scale - 1f), maxY = Math.max(0f, fitY() * scale - 1f);
		setWithAnimation(Math.max(-maxX, Math.min(maxX, mX)), Math.max(-maxY, Math.min(maxY, mY)), scale, null);
	}

	private static FloatBuffer floats(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
