package com.lorletia.shotnote;

import android.view.View;

/**
 * Click handler that switches the activity to state 3.
 */
class SNDetailAndEditViewActivity$14 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$14(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick_(View paramView) {
		activity.stateChange(3);
	}
	
}
