package com.lorletia.shotnote;

import android.view.View;

class SNDetailAndEditViewActivity$29 implements View.OnFocusChangeListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$29(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onFocusChange(View paramView, boolean paramBoolean)
	{
		// Losing focus while header and footer are shown swaps the retake button for the complete
		// button.
		if ((!paramBoolean) && (activity.mIsShowHeaderAndFooter))
		{
			activity.mBtnRetake.setVisibility(View.GONE);
			activity.mBtnComplete.setVisibility(View.VISIBLE);
		}
	}
}
