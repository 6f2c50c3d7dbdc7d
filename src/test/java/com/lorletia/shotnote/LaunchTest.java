package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherStartsTheMainListWhenThereIsSpace() {
		Device.ready();
		SNMainActivity main = Robolectric.buildActivity(SNMainActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SNMainListActivity.class.getName(), started.getComponent().getClassName());
	}
}
