package com.lorletia.shotnote;

class SNDetailAndEditViewActivity$12 implements Runnable
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$12(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}

	@Override
	public void run() {
		// toggle binalized
		int binalized = activity.mNoteObject.b("binalized") == 0? 1 : 0; 
		activity.mNoteObject.a("binalized", binalized);
		SNGlobal.toast(activity, binalized == 0? activity.getResources().getString(R.string.IDS_CAPTION_BINALIZE_REVERT_ON) : activity.getResources().getString(R.string.IDS_CAPTION_BINALIZE_ON), 10000);
		// Passes true here, while the brightness steps pass false.
		activity.setBrightnessTimer(true);
		activity.cancelHideTimer();
		activity.disableUIForColorChange();
	}
	
}
