package com.lorletia.shotnote;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * When the first fade ends, starts fade_out_2 on the same view and chains the listener that hides
 * it.
 */
class SNFadeOutAnimationListener1 implements Animation.AnimationListener {

    private Context mContext;
    private View mView;

    public SNFadeOutAnimationListener1(Context context, View view) {
        mContext = context;
        mView = view;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Animation a = AnimationUtils.loadAnimation(mContext, R.anim.fade_out_2);
        a.setAnimationListener(new SNFadeOutAnimationListener2(mView));
        mView.startAnimation(a);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
