/*
 * Turns raw MotionEvents into tap, double-tap, scroll and pinch-scale callbacks. A single tap is a
 * delayed handler message that fires unless it is removed first by a second down, by movement past
 * the lock distance, by a two-finger move or by cancel(). Scrolling reports per-move deltas of the
 * finger centre. Scaling reports the distance ratio between consecutive two-finger moves.
 */
package com.lorletia.shotnote;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

public class SNGestureDetector {

	private static final int TAP = 0;
	private static final int DOUBLE_TAP_TIMEOUT = 400;
	private static final int TAP_TIMEOUT_SHORT = 100;
	private static final int TAP_TIMEOUT_LONG = 380;
	
	private static final float MOVE_LOCK_LENGTH = 20f;
	
	OnGestureListener listener;
	PointF point = new PointF();
	private PointF fling = new PointF();
	private float prevDistance = 0;
	private boolean prevPointEnable;
	private PointF prevPoint = new PointF();
	private long tappedTime;
	private Handler handler;
	private long movedInterval;
	private long movedTime;
	private PointF tappedPoint = new PointF();
	private boolean tapTimeLong = false;

	public SNGestureDetector(OnGestureListener listener) {
		this.listener = listener;
		// Handler() binds to the creating thread's Looper, so the detector must be built on such a
		// thread, and single taps are delivered there.
		handler = new SNGestureHandler(this);
	}

	public void onTouch(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handler.removeMessages(TAP);
			// tappedTime is stamped at the first down, so both downs must fall within 400 ms. With
			// the long timeout, a down at 1000 ms queues a tap for 1380 ms; a second down at 1300
			// ms removes it and reports only the double tap.
			if (DOUBLE_TAP_TIMEOUT > (System.currentTimeMillis() - tappedTime)) {
				point.x = event.getX(0);
				point.y = event.getY(0);
				listener.onDoubleTap(point);
				// Reset so a third quick down starts a new tap rather than another double tap.
				tappedTime = 0;
			} else {
				handler.sendEmptyMessageDelayed(TAP, tapTimeLong ? TAP_TIMEOUT_LONG : TAP_TIMEOUT_SHORT);
				tappedTime = System.currentTimeMillis();
			}
		// ACTION_DOWN falls through to here to record the start point for the move lock.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
		case MotionEvent.ACTION_POINTER_3_DOWN:
			prevPointEnable = false;
			tappedPoint.x = event.getX();
			tappedPoint.y = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			point.x = event.getX(0);
			point.y = event.getY(0);
			if (0 != movedInterval) {
				listener.onScrollEnd(fling, movedInterval);
			}
			movedInterval = 0;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_POINTER_2_UP:
		case MotionEvent.ACTION_POINTER_3_UP:
			if (0 != prevDistance) {
				listener.onScaleEnd();
			}
			prevDistance = 0;
			prevPointEnable = false;
			break;
		case MotionEvent.ACTION_MOVE:
			long curTime = System.currentTimeMillis();
			
			float pointx = event.getX(0);
			float pointy = event.getY(0);
			
			float pointx2 = 0;
			float pointy2 = 0;
			float centrex, centrey;
			if (2 <= event.getPointerCount()) {
				pointx2 = event.getX(1);
				pointy2 = event.getY(1);
				centrex = 0.5f * (pointx + pointx2);
				centrey = 0.5f * (pointy + pointy2);
			} else {
				centrex = pointx;
				centrey = pointy;
			}
			
			if (prevPointEnable) {
				point.x = centrex - prevPoint.x;
				point.y = centrey - prevPoint.y;
				fling.set(point.x, point.y);
				// movedInterval stays 0 until the first scroll step, so onScrollBegin fires once
				// per drag. Clearing tappedTime keeps a drag from pairing with the next down as a
				// double tap.
				if (0 == movedInterval) {
					listener.onScrollBegin();
					tappedTime = 0;
				}
				listener.onScroll(point);
				movedInterval = curTime - movedTime;
			}
			// scrolling starts only after the finger has moved past MOVE_LOCK_LENGTH
			float move = Math.abs(pointx - tappedPoint.x) + Math.abs(pointy - tappedPoint.y);
			// Distance is summed along each axis: 12 across plus 9 down gives 21, which unlocks.
			// The first unlocking move only stores the centre, and scrolling starts on the next
			// move.
			if (prevPointEnable || MOVE_LOCK_LENGTH < move) {
				prevPoint.x = centrex;
				prevPoint.y = centrey;
				prevPointEnable = true;
				movedTime = curTime;
				handler.removeMessages(TAP);
			}
			if (2 <= event.getPointerCount()) {
				if (0 == prevDistance) {
					prevDistance = calcDistance(pointx, pointy, pointx2, pointy2);
					listener.onScaleBegin();
				} else {
					float d = calcDistance(pointx, pointy, pointx2, pointy2);
					// The ratio is taken between consecutive moves, not from the start: a distance
					// of 100 growing to 120 pixels reports 1.2.
					float ratio = d / prevDistance;
					point.x = 0.5f * (pointx + pointx2);
					point.y = 0.5f * (pointy + pointy2);
					listener.onScale(ratio, point);
					prevDistance = d;
				}
				handler.removeMessages(TAP);
			}
			
			break;
		}
		
	}

	public void cancel() {
		handler.removeMessages(TAP);
	}

	public void setTapTimeLong(boolean enable) {
		tapTimeLong = enable;
	}
	private float calcDistance(float pointx, float pointy, float pointx2, float pointy2) {
		return (float) Math.sqrt(Math.pow(pointx2 - pointx, 2) + Math.pow(pointy2 - pointy, 2));
	}

	public interface OnGestureListener {

		public void onScaleBegin();
		public void onScale(float scale, PointF center);
		public void onScaleEnd();
		
		public void onScrollBegin();
		public void onScroll(PointF move);
		public void onScrollEnd(PointF fling, long interval);
		
		public void onSingleTap(PointF point);
		public void onDoubleTap(PointF point);

	}

}
