package com.lorletia.shotnote;

import android.view.View;

/**
 * Click handler that runs the binalize function through colorChange.
 */
class SNDetailAndEditViewActivity$18 extends SNClickListener {

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$18(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick_(View paramView) {
		activity.colorChange(activity.mBinalizeFunction);
	}
	
}
