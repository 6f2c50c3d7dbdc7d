package com.lorletia.shotnote;

class SNDetailAndEditViewActivity$11 implements Runnable
{

	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$11(SNDetailAndEditViewActivity instance) {
		activity = instance;
	}

	@Override
	public void run() {
		// Steps brightness up by one, clamped at +5; at 5 it stays 5.
		int brightness = activity.mNoteObject.b("brightness");
		if (5 > brightness) {
			activity.mNoteObject.a("brightness", brightness + 1);
			brightness++;
		}
		// Zero shows as " ±0", other values carry a sign, e.g. 2 gives " +2".
		SNGlobal.toast(activity, activity.getResources().getString(R.string.IDS_CAPTION_BRIGHTNESS) + String.format(brightness == 0? " ±0" : " %+d", brightness), 10000);
		activity.setBrightnessTimer(false);
		activity.cancelHideTimer();
		activity.disableUIForColorChange();
	}
	
}
