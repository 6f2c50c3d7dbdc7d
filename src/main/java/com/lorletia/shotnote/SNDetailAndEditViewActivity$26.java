package com.lorletia.shotnote;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

class SNDetailAndEditViewActivity$26 extends SNClickListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$26(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}
	
	@Override
	public void onClick_(View paramView)
	{
		// State 4 hides the keyboard and opens the crop dialog. States 1 and 2 save and return to
		// state 0. Other states do nothing.
		switch (activity.mState) {
		case 4:
			((InputMethodManager)activity.getSystemService("input_method")).hideSoftInputFromWindow(paramView.getWindowToken(), 0);
			activity.cancelHideTimer();
			activity.showCropDialog();
			activity.disableClickableCtrlView(500L);
			break;
		case 1:
		case 2:
			activity.save();
			((InputMethodManager)activity.getSystemService("input_method")).hideSoftInputFromWindow(paramView.getWindowToken(), 0);
			activity.stateChange(0);
		}
	}
	
}
