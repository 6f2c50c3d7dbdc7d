/*
 * Drives the launcher, the main list and the tag list through Robolectric as a user would, then
 * checks the visible texts, the preferences, the started intents and the database. Every test
 * begins in firstSort(): Device.ready() clears the notes, and the sort state is reset. Notes are
 * made with note(), which saves a row through UnitOfWork and writes its three image files. Screens
 * are read with texts() and dialogTexts(), and screen changes are followed with next(), which
 * starts the activity named in the last intent. MultipleSelectTest imports these static helpers,
 * so their behaviour is shared by both classes.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The launcher, the main list and the tag list, used as a person does on screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainListTest {

	/** A note saved through the app's data layer, with its three image files. */
	static Row note(String title, String takeDate, String date, String number, String... tags) throws Exception {
		// The data layer is initialized before Table.find looks up the note table, because no
		// activity may have started yet.
		Context context = RuntimeEnvironment.getApplication();
		SNDataManager.initialize(context);
		Row row = new Row(Table.find("note"), UnitOfWork.getInstance());
		row.setValue("title", title);
		row.setValue("take_date", takeDate);
		row.setValue("date", date);
		row.setValue("number", number);
		// Tags are added to the row's tag list as plain title strings.
		row.getList("tag").addAll(Arrays.asList(tags));
		// The row is saved before files(row) is called, so the file paths are built from the saved
		// row.
		UnitOfWork.getInstance().save();
		// The same blue 190x150 JPEG goes to all three files; the launcher test later checks that
		// width of 190 on a thumbnail.
		Bitmap bitmap = Bitmap.createBitmap(190, 150, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		for (File file : files(row)) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			}
		}
		return row;
	}

	static File[] files(Row row) {
		Context context = RuntimeEnvironment.getApplication();
		// The order is original, custom, thumbnail, so tests use [0] for the original image and
		// [2] for the thumbnail.
		return new File[] {SNDataManager.originalFile(context, row), SNDataManager.customFile(context, row),
				SNDataManager.thumbnailFile(context, row)};
	}

	/** Three notes: Beta (work, home), Alpha (no tag, taken last), Gamma (work). */
	static void threeNotes() throws Exception {
		// Alpha has the latest take time and Gamma the earliest, so the first sort lists Alpha,
		// Beta, Gamma, newest taken first.
		note("Beta", "2026/01/02 10:00:00", "2026/02/01", "12", "work", "home");
		// Alpha has no tag, date or number; the main list shows its date as No date, and the
		// multiple selection list shows Not set.
		note("Alpha", "2026/01/03 10:00:00", "", "");
		note("Gamma", "2026/01/01 10:00:00", "2026/03/01", "3", "work");
	}

	/** The texts shown under the view, in screen order. */
	static ArrayList<String> texts(View view) {
		ArrayList<String> out = new ArrayList<String>();
		// A hidden view drops its whole subtree, so hidden banners and panels add nothing to the
		// result.
		if (view.isShown()) {
			// Empty TextViews are skipped, so blank fields do not appear as empty entries in the
			// expected strings.
			if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
				out.add(((TextView) view).getText().toString());
			}
			// The instanceof test sits in the loop condition, so a view that is not a group runs
			// the loop zero times. Children are visited in index order, giving a depth-first,
			// pre-order list.
			for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return out;
	}

	static ArrayList<String> dialogTexts() {
		// The latest dialog's decor view yields its title, message and buttons in layout order.
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Starts the activity that from has started, as the system does, and checks its class. */
	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		// Robolectric removes the intent from its queue when it is read, so a later
		// getNextStartedActivity call returns the next intent or null.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start and resume until it is visible; the
		// window then gets focus, as on a real screen.
		ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true);
		// Tasks the activity posted while it started are run before the caller looks at the
		// screen.
		idle();
		return controller;
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		idle();
		return activity;
	}

	static void idle() {
		// Runs every main-looper task that is due now, without moving the clock forward; idleFor
		// is used where time must pass.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void back(Activity activity) {
		// The back key goes straight to onKeyDown, so only the activity's own handling of a
		// key-down event is exercised.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Before
	public void ready() {
		firstSort();
	}

	/** The device is ready and the list in its first sort, whatever an earlier test left. */
	static void firstSort() {
		Device.ready();
		// The sort state is set through SNSortInfo, which tests later read without a context, so
		// an earlier test's tag mode or sort index does not carry over.
		SNSortInfo.setTagListMode(RuntimeEnvironment.getApplication(), false);
		SNSortInfo.setSortInfoIdx(RuntimeEnvironment.getApplication(), 0);
	}

	@Test
	public void launcherShowsNoSpaceDialogsWhoseOkCloses() {
		// Data storage is given 100 blocks with 0 free and 0 available, so the launcher must
		// refuse to start.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		SNMainActivity main = Robolectric.buildActivity(SNMainActivity.class).setup().get();
		assertEquals("[Cannot start, There is not enough free space in the device memory to start the app., OK]",
				dialogTexts().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Pressing OK finishes the launcher without starting any activity.
		assertTrue(main.isFinishing());
		assertNull(shadowOf(main).getNextStartedActivity());

		// With the save location set to the SD card, the check moves to external storage, where 1
		// available block out of 100 is still too little. The static is cleared as soon as the
		// activity is built, so later code does not see it.
		SNDataManager.mCurrentSaveLocation = "sd_card";
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 1, 1);
		main = Robolectric.buildActivity(SNMainActivity.class).setup().get();
		SNDataManager.mCurrentSaveLocation = null;
		assertEquals("[Cannot start, There is not enough free space on the SD card to start the app., OK]",
				dialogTexts().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void launcherWaitsForTheCameraShowsTheListAndExitCloses() throws Exception {
		threeNotes();
		// While the camera state is 5, the launcher waits: after one second of looper time it has
		// started nothing.
		SNMainActivity.setCameraState(5);
		ActivityController<SNMainActivity> launcher = Robolectric.buildActivity(SNMainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(shadowOf(launcher.get()).getNextStartedActivity());
		// Once the state is 0, another half second lets the launcher start the main list.
		SNMainActivity.setCameraState(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		SNMainListActivity list = next(launcher.get(), SNMainListActivity.class).get();
		// The launcher is paused as it would be under the list; resuming it after the list
		// finishes makes it finish too.
		launcher.pause();

		// device warning, first-run banner, then the notes with headers, fields and thumbnails
		assertEquals("[About this device, This app has not been tested on this device. Some functions may not work"
				+ " correctly., Yes, Don't show again]", dialogTexts().toString());
		// The third button, "Don't show again", stores show_device_alert as false.
		ShadowDialog.getLatestDialog().findViewById(R.id.sst_alert_dialog_view_third_btn).performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("show_device_alert", true));
		View banner = list.findViewById(R.id.main_first_explanation);
		assertTrue(banner.isShown());
		// Tapping the first-run banner hides it.
		banner.performClick();
		assertFalse(banner.isShown());
		ListView listView = list.findViewById(R.id.main_list);
		// Each row begins with a header for its take day, followed by the title, tags, date,
		// number and take date. Alpha's empty tags and number drop out, and its empty date reads
		// No date.
		assertEquals("[2026/01/03, Alpha, No date, 2026/01/03, 2026/01/02, Beta, work,home, 2026/02/01, 12, 2026/01/02,"
				+ " 2026/01/01, Gamma, work, 2026/03/01, 3, 2026/01/01]", texts(listView).toString());
		ImageView thumbnail = listView.getChildAt(0).findViewById(R.id.info_thumbnail);
		// The width of 190 comes from the bitmap written by note(), which shows the thumbnail file
		// is what is displayed.
		assertEquals(190, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

		back(list);
		assertTrue(list.isFinishing());
		launcher.resume();
		// The launcher finishes on resume once the list has finished, so pressing back on the list
		// leaves the app.
		assertTrue(launcher.get().isFinishing());
	}

	@Test
	public void sortButtonCyclesTheSortsThenTagModeOpensATagsNotes() throws Exception {
		threeNotes();
		SNMainListActivity list = start(SNMainListActivity.class, null);
		View sort = list.findViewById(R.id.sn_sort_btn);
		ListView listView = list.findViewById(R.id.main_list);
		// These are the expected first visible texts after clicks that move sort_idx to 1, 2 and
		// 3.
		String[] firsts = {"A", "2026/03/01", "Not set"};
		for (int i = 1; i <= 3; i++) {
			sort.performClick();
			idle();
			assertEquals(i, PreferenceManager.getDefaultSharedPreferences(list).getInt("sort_idx", -1));
			assertEquals(firsts[i - 1], texts(listView).get(0));
		}
		// A fourth click does not go to index 4; it switches to tag list mode and hides the note
		// list.
		sort.performClick();
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(list).getBoolean("tag_list_mode", false));
		assertFalse(listView.isShown());
		ListView tags = list.findViewById(R.id.main_tag_list);
		// Counts follow threeNotes: only Alpha has no tag, only Beta has home, and both Beta and
		// Gamma have work.
		assertEquals("[No tag, 1, home, 1, work, 2]", texts(tags).toString());

		// Position 2 is work, so the tag screen lists Beta and Gamma under a work header, followed
		// by its toolbar labels.
		shadowOf(tags).performItemClick(2);
		assertEquals("[Back, work, 2026/01/02, Beta, work,home, 2026/02/01, 12, 2026/01/02, 2026/01/01, Gamma, work,"
				+ " 2026/03/01, 3, 2026/01/01, Camera, Search, Select, Sort]",
				texts(next(list, SNMainTagListActivity.class).get().findViewById(android.R.id.content)).toString());
		// This is called between taps so the next item click reaches the list the same way the
		// first one did.
		list.enableClickableCtrlView();
		shadowOf(tags).performItemClick(0);
		assertEquals("[Back, No tag, 2026/01/03, Alpha, No date, 2026/01/03, Camera, Search, Select, Sort]",
				texts(next(list, SNMainTagListActivity.class).get().findViewById(android.R.id.content)).toString());

		list.enableClickableCtrlView();
		// In tag mode, the sort button goes back to the note list at index 0. The new state is
		// checked at once, with no looper idle.
		sort.performClick();
		assertFalse(SNSortInfo.isTagListMode());
		assertEquals(0, SNSortInfo.getSortInfoIdx());
		assertTrue(listView.isShown());
	}

	@Test
	public void sortPanelPicksASortWithItsIconsInTheActionButtonStyle() throws Exception {
		threeNotes();
		SNMainListActivity list = start(SNMainListActivity.class, null);
		list.findViewById(R.id.sn_sort_btn).performLongClick();
		ViewGroup parent = list.findViewById(R.id.main_parent_view);
		// The long press adds the sort panel as the last child of main_parent_view; the panel
		// itself sits two view groups deeper.
		ViewGroup panel = (ViewGroup) ((ViewGroup) ((ViewGroup) parent.getChildAt(parent.getChildCount() - 1))
				.getChildAt(0)).getChildAt(0);
		// The row at index 2 holds a clickable view at child 0 and its icon at child 1.
		ViewGroup number = (ViewGroup) panel.getChildAt(2);
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, ((ImageView) number.getChildAt(1)).getScaleType());
		number.getChildAt(0).performClick();
		idle();
		// Clicking that row sets sort_idx to 3, the same sort the button reaches after three
		// clicks, so Not set comes first.
		assertEquals(3, PreferenceManager.getDefaultSharedPreferences(list).getInt("sort_idx", -1));
		assertEquals("Not set", texts(list.findViewById(R.id.main_list)).get(0));
	}

	@Test
	public void tappingANoteOpensTheDetailScreenUnlessItsImageIsMissing() throws Exception {
		threeNotes();
		SNMainListActivity list = start(SNMainListActivity.class, null);
		ListView listView = list.findViewById(R.id.main_list);
		// Tapping position 1 opens the detail screen for that note and passes the ids of all three
		// shown rows, in list order.
		shadowOf(listView).performItemClick(1);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(SNDetailAndEditViewActivity.class.getName(), intent.getComponent().getClassName());
		ArrayList<Integer> shown = new ArrayList<Integer>();
		for (int i = 0; i < 3; i++) {
			shown.add(((Row) listView.getItemAtPosition(i)).getInteger("id"));
		}
		assertEquals(shown.get(1).intValue(), intent.getIntExtra("id", -1));
		assertEquals(shown, intent.getSerializableExtra("id_list"));

		list.enableClickableCtrlView();
		// Deleting only the thumbnail (index 2) of the first note is enough for the tap to show a
		// toast instead of starting any activity.
		files((Row) listView.getItemAtPosition(0))[2].delete();
		shadowOf(listView).performItemClick(0);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertEquals("The image of this note cannot be found.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressDeletesTheNoteAndItsFilesOnlyOnYes() throws Exception {
		threeNotes();
		SNMainListActivity list = start(SNMainListActivity.class, null);
		ListView listView = list.findViewById(R.id.main_list);
		Row alpha = (Row) listView.getItemAtPosition(0);
		listView.getChildAt(0).performLongClick();
		// In this dialog the third button is Cancel, so the note, the list and its files stay.
		assertEquals("[Confirm, Delete this note?, Yes, Cancel]", dialogTexts().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.sst_alert_dialog_view_third_btn).performClick();
		assertEquals(3, listView.getCount());
		assertTrue(files(alpha)[0].exists());

		listView.getChildAt(0).performLongClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.sst_alert_dialog_view_positive_btn).performClick();
		idle();
		// Alpha is gone, so Beta's header is first and its title second.
		assertEquals("Beta", texts(listView).get(1));
		// The database query confirms that only two note rows remain, not just that the list
		// shrank.
		assertEquals(2, UnitOfWork.getInstance().query(new Query(Table.find("note"), null, null)).size());
		for (File file : files(alpha)) {
			assertFalse(file.exists());
		}
	}

	@Test
	public void sliderScrollsTheListAndTheHeaderJumpsToTop() throws Exception {
		// Thirty notes with take days 01 to 30 overflow the 640dp screen, so the slider is shown.
		for (int i = 1; i <= 30; i++) {
			note("Note " + i, String.format("2026/01/%02d 10:00:00", i), "", "");
		}
		SNMainListActivity list = start(SNMainListActivity.class, null);
		ListView listView = list.findViewById(R.id.main_list);
		SNSlider slider = list.findViewById(R.id.main_slider);
		assertTrue(slider.isShown());
		long t = SystemClock.uptimeMillis();
		// Touching the bottom edge of the slider (height minus 1) scrolls to the end; position 29
		// is the last of the 30 rows.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, slider.getHeight() - 1, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, slider.getHeight() - 1, 0));
		idle();
		assertEquals(29, listView.getLastVisiblePosition());
		// Tapping the header brings the list back to position 0.
		list.findViewById(R.id.main_header).performClick();
		idle();
		assertEquals(0, listView.getFirstVisiblePosition());
	}

	@Test
	public void informationPageOpensTheHelpFromItsHelpLinkAndAsksBeforeTheBrowser() {
		SNMainListActivity list = start(SNMainListActivity.class, null);
		list.findViewById(R.id.main_informationButton).performClick();
		assertTrue(list.findViewById(R.id.main_description).isShown());
		WebView page = list.findViewById(R.id.main_description_image);
		assertEquals("file:///android_asset/html/information_en.html", shadowOf(page).getLastLoadedUrl());

		// A help: link opens an SNHelpView as the last child of main_parent_view instead of
		// loading in the page.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "help:1");
		ViewGroup parent = list.findViewById(R.id.main_parent_view);
		assertTrue(parent.getChildAt(parent.getChildCount() - 1) instanceof SNHelpView);

		// Any other URL first asks for confirmation; the positive button starts an intent whose
		// data is that URL.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/");
		assertEquals("[Open in browser, Open this link in the web browser?, Cancel, Yes]", dialogTexts().toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("https://example.com/", shadowOf(list).getNextStartedActivity().getDataString());
	}

	@Test
	public void cameraAlertsAndDetailChangesComeBackToTheList() throws Exception {
		threeNotes();
		ActivityController<SNMainListActivity> controller = Robolectric.buildActivity(SNMainListActivity.class).setup();
		String[] messages = {"The device memory is full. Free up space to take photos.",
				"The SD card is full. Free up space to take photos.", "The SD card is not available."};
		// LIST_VIEW_ALERT_REQ values 0, 1 and 2 select the messages at the same index in messages.
		for (int i = 0; i < 3; i++) {
			controller.newIntent(new Intent().putExtra("LIST_VIEW_ALERT_REQ", i));
			assertTrue(dialogTexts().contains(messages[i]));
		}
		ListView listView = controller.get().findViewById(R.id.main_list);
		Row alpha = (Row) listView.getItemAtPosition(0);
		// The title is changed in the database only, so the list shows Renamed only after the
		// update intent refreshes that row.
		alpha.setValue("title", "Renamed");
		UnitOfWork.getInstance().save();
		controller.newIntent(new Intent().putExtra("LIST_VIEW_UPDATE_KIND", 1).putExtra("id", alpha.getInteger("id")));
		idle();
		// Index 1 is checked because index 0 holds the row's header.
		assertEquals("Renamed", texts(listView).get(1));
	}

	@Test
	public void anEmptyListHandsNoNoteToMultipleSelection() {
		ActivityController<SNMainListActivity> controller = Robolectric.buildActivity(SNMainListActivity.class).setup();
		controller.get().findViewById(R.id.main_multipleSelectButton).performClick();
		// With no notes, multiple selection still opens, with an empty list.
		SNMultipleSelectViewActivity select = next(controller.get(), SNMultipleSelectViewActivity.class).get();
		assertEquals(0, select.mListView.getCount());
		back(select);
		// Going back returns id -1 as its result, meaning no note was chosen.
		assertEquals(-1, shadowOf(select).getResultIntent().getIntExtra("id", 0));
		// The result is delivered the way the system does it: pause, result, resume. The main list
		// must stay empty after handling it.
		controller.pause();
		shadowOf(controller.get()).receiveResult(new Intent(controller.get(), SNMultipleSelectViewActivity.class),
				Activity.RESULT_OK, shadowOf(select).getResultIntent());
		controller.resume();
		assertEquals(0, ((ListView) controller.get().findViewById(R.id.main_list)).getCount());
	}
}
