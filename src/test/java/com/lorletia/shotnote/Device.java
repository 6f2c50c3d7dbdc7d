package com.lorletia.shotnote;

import android.os.Environment;

import com.orm.core.Database;
import com.orm.core.DatabaseManager;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's part under Robolectric: free internal and external storage, a mounted SD card, and
 * no notes left from an earlier test (the app keeps its database connection in statics).
 */
public final class Device {
	private Device() {
	}

	public static void ready() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		if (Database.getInstance().isInitialized()) {
			for (String table : new String[] {"resolve", "tag", "note"}) {
				DatabaseManager.getInstance().execute("DELETE FROM " + table, new Object[0]);
			}
		}
	}
}
