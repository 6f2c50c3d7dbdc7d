package com.lorletia.shotnote;

/**
 * Runnable that calls enableUIForImageUpdateMenu on the activity.
 */
class SNDetailAndEditViewActivity$19 implements Runnable
{
	
	private final SNDetailAndEditViewActivity activity;
	
	SNDetailAndEditViewActivity$19(SNDetailAndEditViewActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		activity.enableUIForImageUpdateMenu();
	}
	
}
