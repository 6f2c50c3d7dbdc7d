package com.lorletia.shotnote;

import android.view.View;

class SNDetailAndEditViewActivity$25 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$25(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}
	
	@Override
	public void onClick_(View paramView)
	{
		// Saves first, then opens the camera and closes this view.
		activity.save();
		SNCameraViewActivity.launch(activity);
		activity.finish();
		activity.disableClickableCtrlView(5000L);
	}
}
