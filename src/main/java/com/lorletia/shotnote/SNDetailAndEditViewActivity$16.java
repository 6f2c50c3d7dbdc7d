package com.lorletia.shotnote;

import android.view.View;

/**
 * Click handler that runs the brightness-down function through colorChange.
 */
class SNDetailAndEditViewActivity$16 extends SNClickListener {

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$16(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick_(View paramView) {
		activity.colorChange(activity.mBrightnessDownFunction);
	}
	
}
