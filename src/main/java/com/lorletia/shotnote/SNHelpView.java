/*
 * Builds a dimmed full-screen overlay that holds a centered help window. The window pages sideways
 * through four localized HTML pages and has a row of page dots and a close button. The constructor
 * sizes every piece from the display width and attaches the overlay to the parent. show() and
 * hide() start a timed fade-and-zoom, which onDraw advances by re-invalidating itself through the
 * WindowState cycle HIDE, SHOWING, SHOW, HIDDING. Pager takes every touch and snaps to page edges
 * with a Scroller, and PageControl reads index and count through PagingInformationProvider and
 * redraws when Pager reports a page change.
 */
package com.lorletia.shotnote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Scroller;

import java.util.Locale;

public class SNHelpView extends FrameLayout {

    // width the help pages are laid out for
    private final int HELP_CONTENT_WIDTH = 647;

    /**
     * Layout proportions: the constructor multiplies the display width by HELP_WINDOW_WIDTH_RATIO
     * and derives every other size from that window width, so all pieces scale together.
     */
    private final float HELP_WINDOW_WIDTH_RATIO = 0.884375f;
    private final float HELP_WINDOW_ASPECT = 1.28621908127208f;
    private final float PAGING_VIEW_WIDTH_RATIO = 0.911660777385159f;
    private final float PAGING_VIEW_ASPECT = 4.0f / 3;
    private final float CLOSE_BUTTON_RATIO = 0.074204946996466f;
    private final float CLOSE_BUTTON_PADDING_RATIO = 0.031802120141343f;
    private final float PAGE_CONTROLL_MARGIN_BOTTOM_RATIO = 0.049469964664311f;

    /**
     * Pixel spacing and radius of the page dots drawn by PageControl; the radius also sets each
     * dot's vertical center, and the control is laid out 8px tall, one dot diameter.
     */
    private final int CIRCLE_DISTANCE = 33;
    private final int CIRCLE_RADIUS = 4;

    // animation values
    private final float ALPHA_FROM = 0.0f;
    private final float ALPHA_TO = 1.0f;
    /**
     * Showing zooms from 1.5x down to 1x while fading in; hiding runs the same values in reverse.
     */
    private final float SCALE_FROM = 1.5f;
    private final float SCALE_TO = 1.0f;
    /**
     * Length of each show or hide animation; calcProgress divides the elapsed time by it.
     */
    private final long DURATION = 300; // milliseconds

    /**
     * Moves only in the order HIDE, SHOWING, SHOW, HIDDING and back to HIDE; show() and hide()
     * start the animated states and onDraw completes them.
     */
    private WindowState state = WindowState.HIDE;
    /**
     * Start time of the running animation, set by show() and hide().
     */
    private long timeFrom = 0;

    private FrameLayout helpWindow;
    ViewGroup parentView;

    PagingView pagingView;
    /**
     * The close button starts the hide animation, which is ignored unless the overlay is fully
     * shown.
     */
    private final OnClickListener onClickClose = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();
        }
    };

    /**
     * Used to defer the end-of-hide cleanup out of the draw pass.
     */
    private Handler handler = new Handler();

    public SNHelpView(Context context, ViewGroup parent) {
        super(context);

        // veiw------------------------------------------
        this.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Dark translucent backdrop. Being clickable, the overlay consumes taps instead of letting
        // them reach views behind it, and having a background lets onDraw run for this
        // FrameLayout.
        this.setBackgroundColor(Color.argb(178, 0, 0, 0));
        this.setClickable(true);

        // helpWindow-------------------------------------
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // Example on a 1080px-wide display: window 955x1228, paging view 870x1160, close button 70
        // plus 2x30 padding = 130px square, dot strip 47px above the bottom.
        int helpWindowWidth = (int) (display.getWidth() * HELP_WINDOW_WIDTH_RATIO);
        int helpWindowHeight = (int) (helpWindowWidth * HELP_WINDOW_ASPECT);

        helpWindow = new FrameLayout(context);
        helpWindow.setLayoutParams(new FrameLayout.LayoutParams(
                helpWindowWidth, helpWindowHeight, Gravity.CENTER));
        helpWindow.setBackgroundResource(R.drawable.content_dialog_bg);

        // pagingView-----------------------------------------------------------
        int pagingViewWidth = (int) (helpWindowWidth * PAGING_VIEW_WIDTH_RATIO);
        int pagingViewHeight = (int) (pagingViewWidth * PAGING_VIEW_ASPECT);

        // Centered in the help window at the computed size; each page's WebView later reuses these
        // same layout params.
        pagingView = new PagingView(this, context, pagingViewWidth, pagingViewHeight);

        // controler---------------------------------------------------------
        PageControl c = new PageControl(this, context, pagingView);
        // The dot strip spans the window width, is 8px tall, and sits at the bottom with a margin
        // proportional to the window width.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 8, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, 0, 0, (int) (helpWindowWidth * PAGE_CONTROLL_MARGIN_BOTTOM_RATIO));
        c.setLayoutParams(layoutParams);

        // button------------------------------------------------------------
        ImageButton closeButton = new ImageButton(context);

        int padding = (int) (helpWindowWidth * CLOSE_BUTTON_PADDING_RATIO);
        int w = (int) (helpWindowWidth * CLOSE_BUTTON_RATIO) + padding * 2;

        closeButton.setLayoutParams(new FrameLayout.LayoutParams(w, w, Gravity.RIGHT | Gravity.TOP));
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setImageResource(R.drawable.close_button);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

        // With the default button background removed, only the close image is drawn, and the
        // padding enlarges the touch area around it.
        closeButton.setBackgroundDrawable(null);
        closeButton.setOnClickListener(onClickClose);

        // set child------------------------------------------------------------------
        helpWindow.addView(pagingView);
        helpWindow.addView(c);
        helpWindow.addView(closeButton);
        this.addView(helpWindow);

        // Only an exact match with Locale.JAPAN (Japanese, Japan) selects the Japanese pages; any
        // other default, including Japanese without a country, loads English.
        String language = Locale.JAPAN.equals(Locale.getDefault()) ? "ja" : "en";
        // Pages are appended in order, so page index 0 is help_1.
        pagingView.addPage(String.format("file:///android_asset/html/help_1_%s.html", language));
        pagingView.addPage(String.format("file:///android_asset/html/help_2_%s.html", language));
        pagingView.addPage(String.format("file:///android_asset/html/help_3_%s.html", language));
        pagingView.addPage(String.format("file:///android_asset/html/help_4_%s.html", language));

        parentView = parent;
        // Inserted at index 0, behind the parent's other children.
        parentView.addView(this, 0);
    }

    /**
     * Starts only from HIDE; calls made during an animation or while shown are ignored.
     */
    public void show() {
        if (WindowState.HIDE != state)
            return;

        // Appended after the parent's other children, so it draws on top of them.
        parentView.addView(this);

        this.setVisibility(View.VISIBLE);

        // Starting the clock and invalidating lets onDraw run the fade-in frame by frame.
        timeFrom = System.currentTimeMillis();
        state = WindowState.SHOWING;
        this.invalidate();
    }

    // for view caching
    public void removeViewForCaching() {
        // Detaches only while it is a child of the parent, so repeated calls do nothing.
        if (-1 != parentView.indexOfChild(this)) {
            parentView.removeView(this);
        }
    }

    /**
     * Starts only from SHOW, so a hide requested while the show animation is still running is
     * dropped.
     */
    public void hide() {
        if (WindowState.SHOW != state)
            return;

        timeFrom = System.currentTimeMillis();
        state = WindowState.HIDDING;
        this.invalidate();
    }

    /**
     * True from the start of show() until the hide animation begins.
     */
    public boolean isVisible() {
        return WindowState.SHOWING == state || WindowState.SHOW == state;
    }

    private void onHideAnimationFinish() {
        // Posted rather than run inline because it is reached from onDraw. Returning to page 0,
        // making the view invisible and removing it happen after the current draw pass.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // scroll position
                pagingView.resetScrollPosition();

                setVisibility(View.INVISIBLE);

                parentView.removeView(SNHelpView.this);
            };
        });
    }

    /**
     * Fraction of DURATION elapsed since timeFrom, clamped to 0..1. For example, 150ms in gives
     * 0.5, and a clock that moved backwards gives 0.
     */
    private float calcProgress() {
        float ret = (System.currentTimeMillis() - timeFrom) / (float) DURATION;
        if (0 > ret) {
            ret = 0;
        } else if (1 < ret) {
            ret = 1;
        }
        return ret;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each state picks an alpha and a scale. The animating states compute them from progress
        // and keep invalidating until progress reaches 1, then change state. At progress 0.5 while
        // showing, scale is 1.25 and alpha is 127.
        int alpha = 0;
        float scale = SCALE_FROM;
        float progress;
        switch (state) {
        case HIDE:
            alpha = normlize256(ALPHA_FROM);
            break;

        case SHOWING:
            progress = calcProgress();
            scale = compute(SCALE_FROM, SCALE_TO, progress);
            alpha = normlize256(compute(ALPHA_FROM, ALPHA_TO, progress));
            // The last frame is drawn at progress 1 before the state becomes SHOW.
            if (1 <= progress) {
                state = WindowState.SHOW;
            }
            invalidate();
            break;

        case SHOW:
            alpha = normlize256(ALPHA_TO);
            scale = SCALE_TO;
            break;

        case HIDDING:
            progress = calcProgress();
            scale = compute(SCALE_TO, SCALE_FROM, progress);
            alpha = normlize256(compute(ALPHA_TO, ALPHA_FROM, progress));
            if (1 <= progress) {
                state = WindowState.HIDE;
                // Cleanup is queued once, on the frame that completes the hide, because the state
                // leaves HIDDING here.
                onHideAnimationFinish();
            }
            invalidate();
            break;

        default:
            scale = SCALE_TO;
            break;
        }
        // The alpha layer and the zoom around the canvas center stay in effect for whatever is
        // drawn on this canvas after this point.
        canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
        canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);

        super.onDraw(canvas);
    }

    private float compute(float from, float to, float progress) {
        // Linear interpolation: progress 0 returns from, and 1 returns to.
        return (from * (1 - progress) + to * progress);
    }

    private int normlize256(float f) {
        // Maps 0..1 to a 0..255 layer alpha, truncating, so 0.5 gives 127.
        return (int) (255 * f);
    }

    enum WindowState {
        HIDE, SHOWING, SHOW, HIDDING
    }

    /**
     * Callback that PageControl registers to learn that the page index changed.
     */
    interface PagingInformationProviderListener {
        public void onIndexChanged();
    }

    /**
     * The read side of paging, which PageControl uses instead of depending on PagingView directly.
     */
    interface PagingInformationProvider {
        public void setListener(PagingInformationProviderListener l);

        public int getIndex();

        public int getCount();
    }

    /**
     * Fixed-size container that owns the Pager and builds one WebView page per URL.
     */
    static class PagingView extends FrameLayout implements PagingInformationProvider {

        final SNHelpView helpView;
        private Pager pager;
        /**
         * Holds a single listener, and setListener replaces any earlier one; Pager calls it after
         * a swipe changes the page.
         */
        PagingInformationProviderListener listener;

        public PagingView(SNHelpView helpView,
                Context context,
                int w,
                int h) {
            super(context);
            this.helpView = helpView;
            setLayoutParams(new FrameLayout.LayoutParams(w, h, Gravity.CENTER));

            pager = new Pager(this, context, w, h);
            addView(pager);
        }

        @Override
        public void setListener(PagingInformationProviderListener l) {
            listener = l;
        }

        @SuppressLint("InlinedApi")
        public void addPage(String url) {
            // Each page reuses the PagingView's own layout params, so every page is exactly one
            // paging-view width and the Pager lays them side by side.
            WebView v = new WebView(this.getContext());
            v.setLayoutParams(getLayoutParams());
            v.setBackgroundColor(Color.TRANSPARENT);
            v.setVerticalScrollBarEnabled(false);
            v.setHorizontalScrollBarEnabled(false);
            // Zoom is off, and the initial scale is the page width as a percentage of
            // HELP_CONTENT_WIDTH; for an 870px view that is 87000/647, truncated to 134.
            v.getSettings().setSupportZoom(false);
            // help pages are laid out for a content width of 647px
            v.setInitialScale(getLayoutParams().width * 100 / helpView.HELP_CONTENT_WIDTH);
            v.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedSslError(WebView view,
                        SslErrorHandler handler, SslError error) {
                    // Hands the handler to SNGlobal.dialogConfirmSSL; this client itself calls
                    // neither proceed nor cancel.
                    SNGlobal.dialogConfirmSSL(view.getContext(), handler);
                }
            });
            v.loadUrl(url);

            // software layer
            if (Build.VERSION_CODES.HONEYCOMB <= Build.VERSION.SDK_INT) {
                v.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // The page count Pager reports is refreshed on its next layout, not here.
            pager.addView(v);
        }

        public void resetScrollPosition() {
            pager.resetScrollPosition();
        }

        @Override
        public int getIndex() {
            // The page Pager last snapped to; during a drag the visible position can differ from
            // it.
            return pager.index;
        }

        @Override
        public int getCount() {
            return pager.count;
        }

        /**
         * Horizontal strip of equal-width pages moved with scrollX, where page i rests at scrollX
         * = i * viewWidth.
         */
        static class Pager extends LinearLayout {

            final PagingView pagingView;

            /**
             * PagingView reads index and count; count and the width-based bounds are valid only
             * after a layout pass.
             */
            public int index = 0;
            public int count;
            private int viewWidth;
            private Scroller scroller;
            private VelocityTracker velocityTracker;
            /**
             * The previous touch x plus the fractional part of the last move that the int scroll
             * dropped, so slow drags do not lose movement.
             */
            private float lastX;
            private int scrollMaxX;
            private int contentWidth;
            private int maximumVelocity;

            public Pager(PagingView pagingView, Context context, int w, int h) {
                super(context);
                this.pagingView = pagingView;
                setLayoutParams(new LinearLayout.LayoutParams(w, h));
                setOrientation(LinearLayout.HORIZONTAL);

                scroller = new Scroller(context);
            }

            /**
             * Stops any settling scroll before jumping to page 0; without the abort, computeScroll
             * would keep moving toward the old target.
             */
            public void resetScrollPosition() {
                scroller.abortAnimation();
                scrollTo(0, 0);

                index = 0;
            }

            @Override
            protected void onLayout(boolean changed, int l, int t, int r, int b) {
                super.onLayout(changed, l, t, r, b);

                // With 4 pages 870px wide, contentWidth is 3480 and scrollMaxX is 2610, the
                // scrollX of the last page.
                viewWidth = this.getWidth();
                count = this.getChildCount();
                contentWidth = count * viewWidth;
                scrollMaxX = contentWidth - viewWidth;

                ViewConfiguration configuration = ViewConfiguration.get(getContext());
                // Caps the velocity measured on ACTION_UP.
                maximumVelocity = configuration.getScaledMaximumFlingVelocity();
            }

            /**
             * Returning true sends every gesture to this Pager's onTouchEvent, so the WebViews
             * never receive touches.
             */
            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                // intercept children
                return true;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {

                // Created on the first event of a gesture and recycled on ACTION_UP.
                if (null == velocityTracker) {
                    velocityTracker = VelocityTracker.obtain();
                }
                velocityTracker.addMovement(event);

                int scrollX = getScrollX();
                int newScrollX = 0;
                float x = event.getX();
                // A positive dx means the finger moved left, which scrolls toward later pages.
                float dx = lastX - x;

                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Past either end the drag is damped by half of the share of a page not yet
                    // overscrolled. For example, 100px before the start on an 870px page
                    // multiplies dx by 770*0.5/870, about 0.44.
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
                    velocityTracker.computeCurrentVelocity(1000, maximumVelocity);
                    int initialVelocity = (int) velocityTracker.getXVelocity();

                    // Changes at most one page per gesture. A fling faster than 500px/s wins
                    // first, and negative velocity (finger moving left) goes forward. Otherwise
                    // the page changes after a drag of more than a third of a page: from index 1
                    // at 870px, beyond 1160 gives 2 and below 580 gives 0.
                    if (count - 1 > index && initialVelocity < -500) {
                        index++;
                    } else if (0 < index && initialVelocity > 500) {
                        index--;
                    } else if (count - 1 > index && newScrollX > viewWidth * index + viewWidth / 3) {
                        index++;
                    } else if (0 < index && newScrollX < viewWidth * index - viewWidth / 3) {
                        index--;
                    }

                    // The snap target is the left edge of the chosen page.
                    newScrollX = viewWidth * index;

                    int diff = newScrollX - scrollX;
                    // Duration in ms equals the distance in px, so a 300px settle takes 300ms;
                    // computeScroll applies the frames.
                    scroller.startScroll(scrollX, 0, diff, 0,
                            Math.abs(diff));

                    // redraw
                    invalidate();

                    if (this.velocityTracker != null) {
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }

                    // PageControl is told only when the gesture actually changed the page.
                    if (pagingView.listener != null && oldIndex != index) {
                        pagingView.listener.onIndexChanged();
                    }

                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    break;
                }

                // Updated on every action, so the next ACTION_MOVE measures from this point.
                lastX = x;
                lastX += dx - (int) dx;

                return true;
            }

            @Override
            public void computeScroll() {
                // While the Scroller runs, each frame moves scrollX and invalidates to request the
                // next frame.
                if (!scroller.isFinished()) {
                    if (scroller.computeScrollOffset()) {
                        scrollTo(scroller.getCurrX(), 0);
                        invalidate();
                    }
                }
                super.computeScroll();
            }
        }
    }

    /**
     * Row of dots, one per page, with the current page in white and the others in grey.
     */
    static class PageControl extends View implements PagingInformationProviderListener {

        final SNHelpView helpView;
        private PagingInformationProvider informationProvider;
        private Paint circlePaint = new Paint();
        private Paint circlePaintActive;

        public PageControl(SNHelpView helpView,
                Context context,
                PagingInformationProvider informationProvider) {
            super(context);
            this.helpView = helpView;
            circlePaint.setStyle(Style.FILL);
            circlePaint.setColor(Color.rgb(155, 155, 155));

            circlePaintActive = new Paint();
            circlePaintActive.setStyle(Style.FILL);
            circlePaintActive.setColor(Color.WHITE);

            this.informationProvider = informationProvider;
            // Registers itself so that each page change triggers a redraw.
            this.informationProvider.setListener(this);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            int count = informationProvider.getCount();
            int index = informationProvider.getIndex();

            // circles are 33px apart with a radius of 4px, centered horizontally
            int sx = (this.getWidth() - (count - 1) * helpView.CIRCLE_DISTANCE) / 2;
            // With 4 pages and a 955px width, sx is (955 - 99) / 2 = 428, so the dots sit at x
            // 428, 461, 494 and 527; each is centered at y equal to the radius, touching the top
            // edge.
            for (int i = 0; i < count; i++) {
                canvas.drawCircle(helpView.CIRCLE_DISTANCE * i + sx,
                        helpView.CIRCLE_RADIUS, helpView.CIRCLE_RADIUS,
                        index == i ? circlePaintActive : circlePaint);
            }
        }

        @Override
        public void onIndexChanged() {
            invalidate();
        }
    }
}
