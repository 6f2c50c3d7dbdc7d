package com.lorletia.shotnote;

import android.view.View;

/**
 * Click handler that runs the rotate function through colorChange.
 */
class SNDetailAndEditViewActivity$13 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$13(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick_(View paramView) {
		activity.colorChange(activity.mRotateFunction);
	}
	
}
