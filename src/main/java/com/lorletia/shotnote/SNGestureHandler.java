/*
 * Delivers the detector's delayed single-tap message, code 0 matching TAP, as onSingleTap with the
 * detector's current point.
 */
package com.lorletia.shotnote;

import android.os.Handler;
import android.os.Message;

class SNGestureHandler extends Handler {
	final SNGestureDetector detector;
	SNGestureHandler(SNGestureDetector snGestureDetector) {
		this.detector = snGestureDetector;
	}
	
	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 0) {
			detector.listener.onSingleTap(detector.point);
		}
	}
}
