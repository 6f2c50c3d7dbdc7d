/*
 * Draws a translucent scroll track with a thumb beside a ListView and keeps the two in step both
 * ways: dragging or tapping the track moves the list, and list scrolls move the thumb. Sizes come
 * from onSizeChanged. setListView must be called before any touch, because changePosition reads
 * the list.
 */
package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Scroll Slider
 */
public class SNSlider extends View implements AbsListView.OnScrollListener {
	private Drawable background;
	private Drawable thumb;
	private ListView listView;
	private int thumbHeight;
	private boolean active;
	private float prevY;
	private boolean needRefresh;
	private float currentPosition;
	private float maxPosition;

	public SNSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
		background = context.getResources().getDrawable(
				R.drawable.sn_bg_black_alpha);
		background.setAlpha(76);
		thumb = context.getResources()
				.getDrawable(R.drawable.sn_bg_black_alpha);
		thumb.setAlpha(76);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
		this.listView.setOnScrollListener(this);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The thumb is a seventh of the view height, so at 700 px it is 100 px tall and can travel
		// 600 px.
		thumbHeight = getHeight() / 7;
		maxPosition = getHeight() - thumbHeight;
		background.setBounds(0, 0, getWidth(), getHeight());
		thumb.setBounds(0, 0, getWidth(), thumbHeight);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		background.draw(canvas);
		canvas.translate(0, currentPosition);
		thumb.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			float y = event.getY();
			// A press outside the thumb centers the thumb on the finger, so y 400 gives position
			// 350. A press on the thumb keeps it in place for dragging.
			if (y < currentPosition || currentPosition + thumbHeight < y) {
				changePosition(y - thumbHeight / 2);
			}
			prevY = y;
			active = true;
			return true;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			active = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			float currentY = event.getY();
			changePosition(currentPosition + (currentY - prevY));
			prevY = currentY;
			return true;
		}

		return super.onTouchEvent(event);
	}

	private void changePosition(float y) {
		currentPosition = Math.min(Math.max(0, y), maxPosition);
		int visibleItemCount = listView.getLastVisiblePosition()
				- listView.getFirstVisiblePosition();
		float rate = currentPosition / maxPosition;
		// visibleItemCount here is last minus first, one less than the rows shown. With 50 items,
		// a span of 9 and position 350 of 600, this selects item 23.
		listView.setSelection((int) ((listView.getCount() - visibleItemCount) * rate));
		invalidate();
	}

	public void refreshVisibility() {
		needRefresh = true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if (needRefresh) {
			// The slider shows only when at least two items are off screen, so 10 items with 9
			// visible hides it.
			boolean showSlider = 1 < totalItemCount - visibleItemCount;
			setVisibility(showSlider ? View.VISIBLE : View.GONE);
			needRefresh = false;
		}
		// While the finger is down, the list's own scroll callbacks must not move the thumb back
		// under it.
		if (active) return;
		// Taking the max with 1 keeps the divisor positive when every item fits on screen.
		float rate = (float)firstVisibleItem / Math.max(1, totalItemCount - visibleItemCount);
		currentPosition = maxPosition * rate;
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
