package com.lorletia.shotnote;

import android.view.View;

class SNDetailAndEditViewActivity$15 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$15(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick_(View paramView) {
		// State 4 is set first so the later render callback sees mState 4 and skips re-enabling
		// the colour UI.
		activity.stateChange(4);
		activity.colorChange(activity.mTrimmingPreviewFunction);
	}
	
}
