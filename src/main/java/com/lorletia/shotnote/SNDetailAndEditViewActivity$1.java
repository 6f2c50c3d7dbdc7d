package com.lorletia.shotnote;

import android.view.MenuItem;

/**
 * Runnable that defers waitChangeColorForMenuAction, keeping the listener and menu item it needs
 * until it runs.
 */
class SNDetailAndEditViewActivity$1 implements Runnable {

	private final SNDetailAndEditViewActivity activity;
	private final MenuItem item;
	private final SNClickListener listener;
	
	SNDetailAndEditViewActivity$1(SNDetailAndEditViewActivity instance, SNClickListener listener, MenuItem item) {
		this.activity = instance;
		this.listener = listener;
		this.item = item;
	}

	@Override
	public void run() {
		activity.waitChangeColorForMenuAction(listener, item);
	}
	
}
