/*
 * Makes touches on a non-null view that is not clickable return false without reaching the
 * subclass's onTouch_.
 */
package com.lorletia.shotnote;

import android.view.MotionEvent;
import android.view.View;

abstract class SNTouchListener implements android.view.View.OnTouchListener {
	@Override
	public boolean onTouch(final View v, final MotionEvent event) {

		if((null != v) && !v.isClickable()) {
			return false;
		}

		return onTouch_(v, event);
	}

	abstract boolean onTouch_(View view, MotionEvent event);
}
