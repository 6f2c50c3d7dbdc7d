/*
 * The last stage of a two-stage fade-out: when the animation ends it clears the view's animation
 * and sets the view GONE, so it takes no layout space.
 */
package com.lorletia.shotnote;

import android.view.View;
import android.view.animation.Animation;

class SNFadeOutAnimationListener2 implements Animation.AnimationListener {

    private View mView;

    public SNFadeOutAnimationListener2(View view) {
        mView = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mView.clearAnimation();
        mView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
