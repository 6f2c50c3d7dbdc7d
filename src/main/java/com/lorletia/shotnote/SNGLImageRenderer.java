/*
 * Draws a list of SNGLImageView objects each frame on the GLSurfaceView render thread and routes
 * touch input to them and to a gesture detector. The images list is shared with other threads and
 * guarded by its own monitor. Removals are queued and destroyed at the end of the next frame, so
 * GL release happens on the render thread. Each frame computes all images with the elapsed
 * milliseconds, then draws them between the willDrawFrame and didDrawFrame listener calls. Taps
 * reach the listener through the gesture callbacks, and background work goes to a ReadImageThread
 * started in the constructor.
 */
package com.lorletia.shotnote;

import android.graphics.PointF;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class SNGLImageRenderer implements GLSurfaceView.Renderer, SNGestureDetector.OnGestureListener {
	
	static final String TAG = "SNGLImageRenderer";
	
	private List<SNGLImageView> images = new LinkedList<SNGLImageView>();
	/**
	 * Filled by removeImage from any thread and emptied only in onDrawFrame.
	 */
	private Queue<SNGLImageView> willRemoveImages = new LinkedList<SNGLImageView>();
	/**
	 * Last GL object seen in onSurfaceCreated; destroy() uses it, and a different one signals a
	 * new context.
	 */
	private GL10 gl;
	public int width;
	public int height;
	private SNGestureDetector gestureDetector = new SNGestureDetector(this);
	private boolean clickEnable = true;
	// -1 marks "no frame yet", so the first frame reports no elapsed time
	private long prevTime = -1L;
	private ImageRendererListener listener;
	
	
	private final boolean ENABLE_FPS_TEST = true;
	private int mFrameCount = 0;
	private long mFrameCountingStart = 0;
	
	private ReadImageThread readImageThread;
	
	public SNGLImageRenderer() {
		// The reader thread lives as long as the renderer; destroy() asks it to exit.
		readImageThread = new ReadImageThread(this);
		readImageThread.start();
	}

	public void setListener(ImageRendererListener listener) {
		this.listener = listener;
	}
	
	public void destroy() {
		synchronized (images) {
			for (SNGLImageView image : images) {
				// Uses the last stored GL object, which is still null if no surface was ever
				// created.
				image.destroy(gl);
			}
			images.clear();
		}

		gl = null;
		readImageThread.exit();
		
	}

	public void addImage(SNGLImageView image) {
		synchronized (images) {
			images.add(image);
		}
	}

	public void removeImage(SNGLImageView image) {
		synchronized (images) {
			images.remove(image);
		}
		// destroyed on the GL thread in the next onDrawFrame
		synchronized (willRemoveImages) {
			willRemoveImages.offer(image);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 agl, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");

		agl.glShadeModel(GL10.GL_FLAT);
		agl.glDisable(GL10.GL_DEPTH_TEST);
		agl.glDisable(GL10.GL_LIGHTING);
		agl.glDisable(GL10.GL_DITHER);
		agl.glEnable(GL10.GL_TEXTURE_2D);
		agl.glClearColor(0, 0, 0, 1);
		agl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		agl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		agl.glActiveTexture(GL10.GL_TEXTURE0);

		// A different GL object means the surface was recreated, so images get the new one to
		// rebuild their GL state; the first creation skips this because gl is still null.
		if (this.gl != null && agl != this.gl) {
			Log.i(TAG, "GL context has changed from " + this.gl + " to " + agl);

			synchronized (images) {
				for (SNGLImageView image : images) {
					image.onGLContextChanged(agl);
				}
			}
		}
		this.gl = agl;
		
	}

	@Override
	public void onSurfaceChanged(GL10 agl, int width, int height) {
		Log.d(TAG, "onSurfaceChanged");

		agl.glViewport(0, 0, width, height);
		this.width = width;
		this.height = height;

	}
	
	
	@Override
	public void onDrawFrame(GL10 agl) {

		if (ENABLE_FPS_TEST) {
			final long now = System.nanoTime();
			if (mFrameCountingStart == 0) {
				mFrameCountingStart = now;
			} else if ((now - mFrameCountingStart) > 1000000000) {
				Log.v(TAG, "fps: " + (mFrameCount * 1000000000.0 / (now - mFrameCountingStart)));
				mFrameCountingStart = now;
				mFrameCount = 0;
			}
			++mFrameCount;
		}
		
		// Milliseconds since the previous frame, 0 on the first frame.
		long time = timeElapsed();
		
		synchronized (images) {
			for (SNGLImageView image : images) {
				image.compute(time);
			}
		}

		// The listener is called after every image has computed and before the clear.
		notifyWillDrawFrame();
		agl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		synchronized (images) {
			for (SNGLImageView image : images) {
				image.onDrawFrame(agl);
			}
		}
		notifyDidDrawFrame();

		synchronized (willRemoveImages) {
			// Drains every pending removal while this render thread holds the context. An image
			// removed mid-frame is already out of the list but is destroyed here.
			for (SNGLImageView image = willRemoveImages.poll(); image != null; image = willRemoveImages.poll()) {
				image.destroy(agl);
			}
		}
	}

	private long timeElapsed() {
		long curTime = System.currentTimeMillis();
		if (-1L == prevTime)
			prevTime = curTime;
		long timeElapsed = curTime - prevTime;
		prevTime = curTime;
		return timeElapsed;
	}

	public void dispatchTouchEvent(MotionEvent event) {
		synchronized (images) {
			// Images get the event in list order, and the first one returning true stops the rest.
			// The listener and gesture detector still get every event.
			for (SNGLImageView image : images) {
				if (image.onTouchEvent(event))
					break;
			}
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			notifyTouchBegin();
			break;
		case MotionEvent.ACTION_UP:
			notifyTouchEnd();
			break;
		case MotionEvent.ACTION_MOVE:
			
			break;
		}
		gestureDetector.onTouch(event);
	
	}

	public void setClickEnable(boolean enable) {
		clickEnable = enable;
		// Disabling also drops a single tap that is already scheduled.
		if (!clickEnable)
			gestureDetector.cancel();
	}

	public void setClickTimeLong(boolean enable) {
		// Long mode waits 380 ms instead of 100 ms before reporting a single tap.
		gestureDetector.setTapTimeLong(enable);
	}

	@Override
	public void onScaleBegin() {
	}

	@Override
	public void onScale(float scale, PointF center) {
	}

	@Override
	public void onScaleEnd() {
	}

	@Override
	public void onScrollBegin() {
	}

	@Override
	public void onScroll(PointF move) {
	}

	@Override
	public void onScrollEnd(PointF fling, long interval) {
	}

	@Override
	public void onSingleTap(PointF point) {
		if (clickEnable) {
			notifyClick();
		}
	}

	@Override
	public void onDoubleTap(PointF point) {
		if (clickEnable) {
			notifyDoubleClick();
		}
	}
	
	private void notifyWillDrawFrame() {
		if (listener != null) {
			// Each callback holds the listener's monitor, so other code that locks the listener
			// cannot run during a callback.
			synchronized (listener) {
				listener.willDrawFrame();
			}
		}
	}
	
	private void notifyDidDrawFrame() {
		if (listener != null) {
			synchronized (listener) {
				listener.didDrawFrame();
			}
		}
	}
	
	private void notifyTouchBegin() {
		if (listener != null) {
			synchronized (listener) {
				listener.touchBegin();
			}
		}
	}
	
	private void notifyTouchEnd() {
		if (listener != null) {
			synchronized (listener) {
				listener.touchEnd();
			}
		}
	}
	
	private void notifyClick() {
		if (listener != null) {
			synchronized (listener) {
				listener.click();
			}
		}
	}

	private void notifyDoubleClick() {
		if (listener != null) {
			synchronized (listener) {
				listener.doubleClick();
			}
		}
	}
	
	/**
	 * Runs req on the reader thread, not on the render thread.
	 */
	public void request(Runnable req) {
		readImageThread.request(req);
	}

	public interface ImageRendererListener {
		public void willDrawFrame();
		public void didDrawFrame();
		public void touchBegin();
		public void touchEnd();
		public void click();
		public void doubleClick();
	}

}
