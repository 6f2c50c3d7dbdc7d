/*
 * Inflates every layout resource listed in R.layout inside an activity built on SNActivityBase, so
 * each layout gets that activity's theme, and fails with the name of the first layout that throws.
 */
package com.lorletia.shotnote;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	@Test
	public void everyLayoutInflatesInTheAppTheme() throws Exception {
		Device.ready();
		Activity activity = Robolectric.buildActivity(SNActivityBase.class).create().get();
		LayoutInflater inflater = activity.getLayoutInflater();
		// Each public static field of R.layout holds a layout id, read statically with
		// getInt(null); the fresh FrameLayout only supplies layout params, since attach is false.
		for (Field layout : R.layout.class.getFields()) {
			try {
				inflater.inflate(layout.getInt(null), new FrameLayout(activity), false);
			} catch (RuntimeException e) {
				throw new AssertionError("layout " + layout.getName(), e);
			}
		}
	}
}
