package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.orm.core.UnitOfWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Runs with GLTestRunner, since the photo transformer that reads the image settings sets up GL. */
@RunWith(GLTestRunner.class)
public class SettingsTest {

	/** Taps the settings entry with this key in the screen's list. */
	static void tap(SNSettingsActivity settings, String key) {
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		Preference preference = settings.findPreference(key);
		for (int i = 0; i < list.getCount(); i++) {
			if (list.getItemAtPosition(i) == preference) {
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail(key);
	}

	/** Taps a list entry and picks the given row of the list it opens. */
	static void choose(SNSettingsActivity settings, String key, int index) {
		tap(settings, key);
		ListView rows = ((AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog()).getListView();
		View row = rows.getAdapter().getView(index, null, rows);
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			rows.performItemClick(row, index, index);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(SNSettingsActivity settings, String key) {
		return settings.findPreference(key).getTitle().toString();
	}

	/** Hands the result of a screen this one started back to it, as Android does on return. */
	static void returned(ActivityController<? extends Activity> caller, Intent started, Activity child) {
		caller.pause().stop();
		shadowOf(caller.get()).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		caller.restart().resume();
	}

	@Test
	public void eachPreferenceChangeIsReadBackWhereTheAppUsesIt() throws Exception {
		Device.ready();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BackupTest.ctx());
		pref.edit().putBoolean("high_resolution_enable", true).commit();
		SNMainListActivity main = Robolectric.buildActivity(SNMainListActivity.class).setup().get();
		main.findViewById(R.id.main_mySequenceButton).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		ActivityController<SNSettingsActivity> controller = Robolectric.buildActivity(SNSettingsActivity.class, started).setup();
		SNSettingsActivity settings = controller.get();

		choose(settings, "default_color_setting", 1);
		assertEquals("Black and white", title(settings, "default_color_setting"));
		assertEquals("display_binary", pref.getString("default_color_setting", ""));

		choose(settings, "image_output_setting", 0);
		assertEquals("UXGA (1200 x 1600)", title(settings, "image_output_setting"));

		choose(settings, "image_quality_setting", 1);
		assertEquals("high_quality", pref.getString("image_quality_setting", ""));

		choose(settings, "ocr_rule_setting", 2);
		BackupTest.ok();
		assertEquals("DD/MM/YYYY", settings.findPreference("ocr_rule_setting").getSummary());
		assertEquals("31/01/2026", SNGlobal.dateI2D("2026/01/31"));

		tap(settings, "ocr_setting");
		SNPhotoTransformer transformer = new SNPhotoTransformer(settings);
		assertEquals(1200, transformer.mOutputImageWidth);
		assertEquals("dd/MM/yy", transformer.mOCRRule);
		assertFalse(transformer.mIsOCR);
		transformer.destroy();

		DataTest.note("tagged", "2026/01/01 10:00:00", "work");
		UnitOfWork.getInstance().save();
		tap(settings, "default_tag_setting");
		started = shadowOf(settings).getNextStartedActivity();
		SNTagViewActivity tags = Robolectric.buildActivity(SNTagViewActivity.class, started).setup().get();
		ListView list = tags.findViewById(R.id.List);
		assertEquals("[Page Notes, work]", "[" + list.getItemAtPosition(0) + ", " + list.getItemAtPosition(1) + "]");
		list.performItemClick(null, 1, 1);
		tags.findViewById(R.id.button_return_back).performClick();
		returned(controller, started, tags);
		assertEquals("Page Notes,work", title(settings, "default_tag_setting"));
	}
}
