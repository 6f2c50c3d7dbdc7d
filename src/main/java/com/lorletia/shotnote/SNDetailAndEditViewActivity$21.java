package com.lorletia.shotnote;

import android.view.animation.Animation;

class SNDetailAndEditViewActivity$21 implements Animation.AnimationListener
{

	/**
	 * Package-private so the nested runnable can reach the activity.
	 */
	final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$21(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Clicks stay disabled for a further 200 ms after the animation ends.
		activity.mHandler.postDelayed(new SNDetailAndEditViewActivity$21$1(this), 200L);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

}
