package com.lorletia.shotnote;

import android.view.View;

class SNDetailAndEditViewActivity$28 implements View.OnFocusChangeListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$28(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onFocusChange(View paramView, boolean paramBoolean)
	{
		// Losing focus while header and footer are shown swaps the save button for the complete
		// button. Gaining focus changes nothing.
		if ((!paramBoolean) && (activity.mIsShowHeaderAndFooter))
		{
			activity.mBtnSave.setVisibility(View.GONE);
			activity.mBtnComplete.setVisibility(View.VISIBLE);
		}
	}
	
}
