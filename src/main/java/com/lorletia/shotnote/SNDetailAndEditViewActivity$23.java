package com.lorletia.shotnote;

import android.view.View;

class SNDetailAndEditViewActivity$23 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$23(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick_(View paramView)
	{
		// Calls mManagedObjectContext.c() and then returns to state 0.
		activity.mManagedObjectContext.c();
		activity.stateChange(0);
	}
	
}
