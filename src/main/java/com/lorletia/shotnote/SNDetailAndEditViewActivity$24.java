package com.lorletia.shotnote;

import android.view.View;

class SNDetailAndEditViewActivity$24 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$24(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}

	@Override
	public void onClick_(View paramView)
	{
		// Calls mManagedObjectContext.c() where the similar retake-after-save handler calls save()
		// before opening the camera.
		activity.mManagedObjectContext.c();
		SNCameraViewActivity.launch(activity);
		activity.finish();
		activity.disableClickableCtrlView(5000L);
	}
}
