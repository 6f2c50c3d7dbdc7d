/*
 * Built with the view it hides; at the end of the animation it clears that view's animation before
 * setting it GONE, and repeat and start events are ignored.
 */
package com.lorletia.shotnote;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animationの終了時にViewをgoneにするリスナー クラス
 */
class SNHideAnimationListener implements Animation.AnimationListener {
	private View mView;

	public SNHideAnimationListener(View v) {
		mView = v;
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
