package com.lorletia.shotnote;

/**
 * Runnable that turns renderer clicks back on once the delay has passed.
 */
class SNDetailAndEditViewActivity$21$1 implements Runnable
{

	private final SNDetailAndEditViewActivity$21 animationListener;
	
	SNDetailAndEditViewActivity$21$1(SNDetailAndEditViewActivity$21 animationListener) {
		this.animationListener = animationListener;
	}
	
	@Override
	public void run() {
		animationListener.activity.mImageRenderer.setClickEnable(true);
	}
	
}
