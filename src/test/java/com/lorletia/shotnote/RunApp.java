/*
 * Drives the app from launch to the screen it settles on, under Robolectric. It resolves the
 * launcher activity, then builds each started activity with window focus and idles the main
 * looper. The loop stops at the first activity that starts no other. That last screen's visible
 * texts are printed by a recursive walk of its view tree, and the screen is then drawn into a
 * bitmap saved as a PNG.
 */
package com.lorletia.shotnote;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part: brings back the device's kept storage (Device.keep), starts the app as the
 * launcher does, runs each activity it starts, prints the screen shown with its visible texts and
 * writes target/screen.png. Run: mvn -q test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RunApp {

	@Test
	public void run() throws Exception {
		Device.ready();
		Device.restore();
		// The intent carries only an action, a category and a package, so resolveActivity finds
		// the activity the manifest marks for the launcher. Its name is then set as the component,
		// which the loop needs in order to load the class by name.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		intent.setClassName(intent.getPackage(), RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(intent, 0).activityInfo.name);
		Activity current = null;
		// The loop ends when the activity just shown starts no other, which leaves current as the
		// screen on display.
		while (intent != null) {
			current = Robolectric.buildActivity(
					Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup()
					.windowFocusChanged(true).get();
			// Idling runs work the activity posted while starting, such as starting the next
			// screen, before the started intent is read.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(current).getNextStartedActivity();
		}
		System.out.println("Shown: " + current.getClass().getName());
		View decor = current.getWindow().getDecorView();
		print(decor);
		// The bitmap takes the decor view's laid-out size, so the PNG covers the whole window. PNG
		// is lossless, so the quality of 100 has no effect on it.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Walks the tree depth first in child order and prints the text of each non-empty TextView
	 * after two spaces.
	 */
	private static void print(View view) {
		// isShown also checks every ancestor, so a hidden group cuts off its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels and contents are printed as
		// well.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
