package com.lorletia.shotnote;

import android.view.View;

/**
 * Click handler that shows the save button.
 */
class SNDetailAndEditViewActivity$31 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$31(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}
	
	@Override
	public void onClick_(View paramView)
	{
		activity.showSaveButton();
	}
	
}
