package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A transparent layer over the camera preview. A tap shows a focus frame there that shrinks to
 * its size and then stays until the next tap.
 */
public class OverlayView extends View {

	private static final long ANIMATION_MS = 300;
	private static final float FRAME_DP = 60;

	private final Paint mPaint = new Paint();
	private float mX, mY;
	private long mStart = -1;

	public OverlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		mPaint.setColor(Color.WHITE);
	}

	public void startFocusAnimation(MotionEvent event) {
		mX = event.getX();
		mY = event.getY();
		mStart = SystemClock.uptimeMillis();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mStart < 0) {
			return;
		}
		float t = Math.min(1f, (float) (SystemClock.uptimeMillis() - mStart) / ANIMATION_MS);
		float half = FRAME_DP * getResources().getDisplayMetrics().density * (1.5f - 0.5f * t) / 2;
		canvas.drawRect(mX - half, mY - half, mX + half, mY + half, mPaint);
		if (t < 1f) {
			postInvalidateOnAnimation();
		}
	}
}
