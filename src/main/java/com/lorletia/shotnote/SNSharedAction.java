package com.lorletia.shotnote;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.lorletia.shotnote.SNMainActivity.SNSystemEventObserver;

import java.util.Locale;

/**
 * Both static fields are shared by every activity that forwards its lifecycle here, so they keep
 * their values across activities until initialize() sets them at the next launch.
 */
public class SNSharedAction {
	private static boolean needRestart;
	private static String language;
	public static void onCreate(Activity activity, Bundle savedInstanceState) {
        // initialize
        Runtime.getRuntime().gc();
        SNDataManager.initialize(activity);
        SNGlobal.initDateFormatDisplay(activity);
        // The language is recorded once, and anew by initialize() at each launch, so configuration
        // changes are compared with the language the app was launched in.
        if (language == null) {
			language = Locale.getDefault().getLanguage();
		}
        // The activity must implement SNSystemEventObserver or this cast throws. onDestroy removes
        // it again.
        SNSystemEventReceiver.addEventObserver((SNSystemEventObserver)activity);
        
        // After restart() has run, every activity created afterwards finishes itself too, until
        // initialize() clears the flag.
        if (needRestart) {
			restart(activity);
		}
	}
	
	public static void onResume(Activity activity) {
		Runtime.getRuntime().gc();
		SNGlobal.printMemoryInfo(activity);
		checkStrage(activity);
	}
	
	public static void onDestroy(Activity activity) {
		SNSystemEventReceiver
				.removeEventObserver((SNSystemEventObserver) activity);
	}
	
	public static void onConfigurationChanged(Activity activity, Configuration newConfig) {
		String language = newConfig.locale.getLanguage();
		if (!language.equals(SNSharedAction.language)) {
			restart(activity);
		}
	}
	
	public static void onNotifyEvent(Activity activity, int event) {
		switch (event) {
		case SNGlobal.SYSTEM_EVENT_SDCARD_MOUNTED:
		case SNGlobal.SYSTEM_EVENT_SDCARD_UNMOUNTED:
			if (SNDataManager.getCurrentSaveLocation(activity).equals(
					"sd_card")) {
				restart(activity);
			}
			break;
		default:
			break;
		}
	}
	
	public static void checkStrage(Activity activity) {
		switch (SNDataManager.checkStorageForLaunch(activity)) {
		case INTERNAL_FULL:
		case EXTERNAL_FULL:
			restart(activity);
			break;
		default:
			break;
		}
	}
	
	/**
	 * This finishes only this activity. The flag makes later onCreate calls finish theirs.
	 */
	public static void restart(Activity activity) {
		activity.finish();
		needRestart = true;
	}
	
	public static void initialize() {
		needRestart = false;
		language = Locale.getDefault().getLanguage();
	}
}
