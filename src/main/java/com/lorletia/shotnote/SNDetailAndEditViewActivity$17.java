package com.lorletia.shotnote;

import android.view.View;

/**
 * Click handler that runs the brightness-up function through colorChange.
 */
class SNDetailAndEditViewActivity$17 extends SNClickListener {

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$17(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick_(View paramView) {
		activity.colorChange(activity.mBrightnessUpFunction);
	}
	
}
