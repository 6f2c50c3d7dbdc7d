package com.lorletia.shotnote;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * Row of full-width pages dragged by touch. On release it snaps to one page with the Scroller.
 */
class SNHelpView$PagingView$Pager extends LinearLayout {

    final SNHelpView$PagingView pagingView;

            /**
             * index stays within 0..count-1.
             */
            public int index = 0;
            public int count;
            private int viewWidth;
            private Scroller scroller;
            private VelocityTracker velocityTracker;
            private float lastX;
            private int scrollMaxX;
            private int contentWidth;
            private int maximumVelocity;

            public SNHelpView$PagingView$Pager(SNHelpView$PagingView pagingView, Context context, int w, int h) {
                super(context);
                this.pagingView = pagingView;
                setLayoutParams(new LinearLayout.LayoutParams(w, h));
                setOrientation(LinearLayout.HORIZONTAL);

                scroller = new Scroller(context);
            }

            /**
             * Jumps to the first page without animation and without notifying the listener.
             */
            public void resetScrollPosition() {
                scroller.abortAnimation();
                scrollTo(0, 0);

                index = 0;
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                viewWidth = this.getWidth();
                count = this.getChildCount();
                // For example, 4 pages of 402px give contentWidth 1608 and scrollMaxX 1206.
                contentWidth = count * viewWidth;
                scrollMaxX = contentWidth - viewWidth;

                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                maximumVelocity = configuration.getScaledMaximumFlingVelocity();
            }

            /**
             * Every event is taken here, so the WebViews never receive touches.
             */
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // intercept children
                return true;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {

                // The tracker is obtained on the first event of a gesture and recycled on
                // ACTION_UP.
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);

                int scrollX = getScrollX();
                int newScrollX = 0;
                float x = event.getX();
                // Positive dx means the finger moved left, which scrolls towards later pages.
                float dx = lastX - x;

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Past either end, drags are damped to half speed or less. For example, at
                    // scrollX -201 with width 402, a 10px move scrolls 2.5px.
                    if (0 > scrollX) {
                        dx *= (viewWidth - -scrollX) * 0.5f / viewWidth;
                    }
                    if (scrollMaxX < scrollX) {
                        dx *= (viewWidth - (scrollX - scrollMaxX)) * 0.5f / viewWidth;
                    }
                    newScrollX = (int) (scrollX + dx);
                    scrollTo(newScrollX, 0);
                    break;

                case MotionEvent.ACTION_UP:
                    newScrollX = scrollX;
                    int oldIndex = index;

                    VelocityTracker velocityTracker = this.velocityTracker;
                    // Velocity is in px per second, capped at the system's maximum fling velocity.
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int initialVelocity = (int) velocityTracker.getXVelocity();

                    // A fling faster than 500px/s turns one page. Otherwise, dragging more than a
                    // third of a page turns one page, e.g. 134px when the width is 402.
                    if (count - 1 > index && initialVelocity < -500) {
                        index++;
                    } else if (0 < index && initialVelocity > 500) {
                        index--;
                    } else if (count - 1 > index && newScrollX > viewWidth * index + viewWidth / 3) {
                        index++;
                    } else if (0 < index && newScrollX < viewWidth * index - viewWidth / 3) {
                        index--;
                    }

                    newScrollX = viewWidth * index;

                    int diff = newScrollX - scrollX;
                    // The snap duration in ms equals the distance in px.
                    scroller.startScroll(scrollX, 0, diff, 0,
                            Math.abs(diff));

                    // redraw
                    invalidate();

                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }

                    // The listener is told only when the page actually changed.
                    if (pagingView.listener != null && oldIndex != index) {
                        pagingView.listener.onIndexChanged();
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                }

                lastX = x;
                // The fraction lost by the int cast is carried into lastX, so slow drags still add
                // up.
                lastX += dx - (int) dx;

                return true;
            }

            @Override
            public void computeScroll() {
                // Each draw advances the snap animation one step and requests the next frame until
                // it finishes.
                if (!scroller.isFinished()) {
                    if (scroller.computeScrollOffset()) {
                        scrollTo(scroller.getCurrX(), 0);
                        invalidate();
                    }
                }
                super.computeScroll();
            }
        }
