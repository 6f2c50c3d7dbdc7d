package com.lorletia.shotnote;

class SNDetailAndEditViewActivity$30 implements SNDataField$DialogListener
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$30(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void willShowDialog(SNDataField paramSNDataField)
	{
		// The soft keyboard is hidden before the data field's dialog appears.
		activity.hideSoftInput();
	}
	
}
