package com.lorletia.shotnote;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.util.Locale;

/**
 * Full-screen dimmed overlay holding a paged help window. The fade and scale animation is driven
 * from onDraw by the state field.
 */
public class SNHelpView extends FrameLayout {

    // width the help pages are laid out for
    private final int HELP_CONTENT_WIDTH = 647;

    /**
     * Window width as a fraction of the display width. The other ratios are fractions of the
     * window width.
     */
    private final float HELP_WINDOW_WIDTH_RATIO = 0.884375f;
    /**
     * Window height is its width times this. For example, a 500px display gives a 442px window
     * that is 568px tall.
     */
    private final float HELP_WINDOW_ASPECT = 1.28621908127208f;
    private final float PAGING_VIEW_WIDTH_RATIO = 0.911660777385159f;
    private final float PAGING_VIEW_ASPECT = 4.0f / 3;
    private final float CLOSE_BUTTON_RATIO = 0.074204946996466f;
    private final float CLOSE_BUTTON_PADDING_RATIO = 0.031802120141343f;
    private final float PAGE_CONTROLL_MARGIN_BOTTOM_RATIO = 0.049469964664311f;

    private final int CIRCLE_DISTANCE = 33;
    private final int CIRCLE_RADIUS = 4;

    // animation values
    private final float ALPHA_FROM = 0.0f;
    private final float ALPHA_TO = 1.0f;
    /**
     * While showing, the window shrinks from 1.5x to normal size. Hiding runs the same animation
     * in reverse.
     */
    private final float SCALE_FROM = 1.5f;
    private final float SCALE_TO = 1.0f;
    /**
     * The same duration is used for both the show and the hide animation.
     */
    private final long DURATION = 300; // milliseconds

    /**
     * States move HIDE -> SHOWING -> SHOW -> HIDDING -> HIDE. show() and hide() start the animated
     * steps, and onDraw finishes them.
     */
    private SNHelpView$WindowState state = SNHelpView$WindowState.HIDE;
    /**
     * Start time of the current animation, which calcProgress measures from.
     */
    private long timeFrom = 0;

    private FrameLayout helpWindow;
    ViewGroup parentView;

    SNHelpView$PagingView pagingView;
    private final OnClickListener onClickClose = new OnClickListener() {
        @Override
        public void onClick(View v) {
            hide();
        }
    };

    private Handler handler = new Handler();

    public SNHelpView(Context context, ViewGroup parent) {
        super(context);

        // veiw------------------------------------------
        this.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Black at alpha 178 of 255 dims the screen behind the window.
        this.setBackgroundColor(Color.argb(178, 0, 0, 0));
        // Being clickable makes the overlay consume touches on the dimmed area instead of passing
        // them to views underneath.
        this.setClickable(true);

        // helpWindow-------------------------------------
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int helpWindowWidth = (int) (display.getWidth() * HELP_WINDOW_WIDTH_RATIO);
        int helpWindowHeight = (int) (helpWindowWidth * HELP_WINDOW_ASPECT);

        helpWindow = new FrameLayout(context);
        helpWindow.setLayoutParams(new FrameLayout.LayoutParams(
                helpWindowWidth, helpWindowHeight, Gravity.CENTER));
        helpWindow.setBackgroundResource(R.drawable.content_dialog_bg);

        // pagingView-----------------------------------------------------------
        int pagingViewWidth = (int) (helpWindowWidth * PAGING_VIEW_WIDTH_RATIO);
        int pagingViewHeight = (int) (pagingViewWidth * PAGING_VIEW_ASPECT);

        pagingView = new SNHelpView$PagingView(this, context, pagingViewWidth, pagingViewHeight);

        // controler---------------------------------------------------------
        SNHelpView$PageControl c = new SNHelpView$PageControl(this, context, pagingView);
        // The dots are drawn in an 8px-high strip at the bottom of the window. This matches
        // radius-4 circles centred at y=4.
        LayoutParams layoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, 8, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        layoutParams.setMargins(0, 0, 0, (int) (helpWindowWidth * PAGE_CONTROLL_MARGIN_BOTTOM_RATIO));
        c.setLayoutParams(layoutParams);

        // button------------------------------------------------------------
        ImageButton closeButton = new ImageButton(context);

        int padding = (int) (helpWindowWidth * CLOSE_BUTTON_PADDING_RATIO);
        // Padding on both sides enlarges the button around the icon. For example, a 442px window
        // gives padding 14, a 32px icon and a 60px square button.
        int w = (int) (helpWindowWidth * CLOSE_BUTTON_RATIO) + padding * 2;

        closeButton.setLayoutParams(new FrameLayout.LayoutParams(w, w, Gravity.RIGHT | Gravity.TOP));
        closeButton.setPadding(padding, padding, padding, padding);
        closeButton.setImageResource(R.drawable.close_button);
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

        // Removes the default button background so only the icon image is drawn.
        closeButton.setBackgroundDrawable(null);
        closeButton.setOnClickListener(onClickClose);

        // set child------------------------------------------------------------------
        helpWindow.addView(pagingView);
        helpWindow.addView(c);
        helpWindow.addView(closeButton);
        this.addView(helpWindow);

        // Only a default locale exactly equal to Locale.JAPAN picks the Japanese pages. Every
        // other locale gets English.
        String language = Locale.JAPAN.equals(Locale.getDefault()) ? "ja" : "en";
        pagingView.addPage(String.format("file:///android_asset/html/help_1_%s.html", language));
        pagingView.addPage(String.format("file:///android_asset/html/help_2_%s.html", language));
        pagingView.addPage(String.format("file:///android_asset/html/help_3_%s.html", language));
        pagingView.addPage(String.format("file:///android_asset/html/help_4_%s.html", language));

        parentView = parent;
        // The overlay is attached behind the parent's other children at construction. show() calls
        // addView again, which needs this view to have no parent by then.
        parentView.addView(this, 0);
    }

    /**
     * Starts the show animation. Ignored unless the overlay is fully hidden.
     */
    public void show() {
        if (SNHelpView$WindowState.HIDE != state)
            return;

        // Appended as the last child, so it draws above the parent's other children.
        parentView.addView(this);

        this.setVisibility(View.VISIBLE);

        timeFrom = System.currentTimeMillis();
        state = SNHelpView$WindowState.SHOWING;
        this.invalidate();
    }

    // for view caching
    public void removeViewForCaching() {
        if (-1 != parentView.indexOfChild(this)) {
            parentView.removeView(this);
        }
    }

    /**
     * Starts the hide animation. Ignored unless fully shown, so a hide during the show animation
     * is dropped.
     */
    public void hide() {
        if (SNHelpView$WindowState.SHOW != state)
            return;

        timeFrom = System.currentTimeMillis();
        state = SNHelpView$WindowState.HIDDING;
        this.invalidate();
    }

    /**
     * The show animation counts as visible, but the hide animation does not.
     */
    public boolean isVisible() {
        return SNHelpView$WindowState.SHOWING == state || SNHelpView$WindowState.SHOW == state;
    }

    /**
     * Posted so the removal happens after the current onDraw, not inside it. The pager is reset so
     * the next show starts at page one.
     */
    private void onHideAnimationFinish() {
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
     * Elapsed fraction of DURATION, clamped to 0..1. For example, 150ms after the start gives 0.5.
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
            // Reaching progress 1 moves to SHOW. invalidate() requests one more frame, which is
            // drawn in the resting state.
            if (1 <= progress) {
                state = SNHelpView$WindowState.SHOW;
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
                // The final frame of the hide is drawn at alpha 0, then the view is removed.
                state = SNHelpView$WindowState.HIDE;
                onHideAnimationFinish();
            }
            invalidate();
            break;

        default:
            scale = SCALE_TO;
            break;
        }
        // There is no restore here, so the alpha layer and scale also apply to the children drawn
        // after onDraw. Midway through showing, alpha is 127 and scale is 1.25.
        canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), alpha, Canvas.ALL_SAVE_FLAG);
        // Scaling around the centre makes the window grow and shrink in place.
        canvas.scale(scale, scale, canvas.getWidth() / 2, canvas.getHeight() / 2);

        super.onDraw(canvas);
    }

    /**
     * Linear blend: progress 0 returns from, and 1 returns to.
     */
    private float compute(float from, float to, float progress) {
        return (from * (1 - progress) + to * progress);
    }

    /**
     * Maps 0..1 to 0..255, truncating, so 0.5 gives 127.
     */
    private int normlize256(float f) {
        return (int) (255 * f);
    }

}
