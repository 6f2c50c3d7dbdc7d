/*
 * Drives the search screen through its real views, reusing MainListTest's helpers to make notes,
 * follow started screens and idle the looper. A child screen's result reaches search the way
 * Android delivers it: the search screen is paused, the result is passed through its shadow, and
 * then it is resumed. Results are read from the list adapter starting at position 1, so position 0
 * is never counted as a note.
 */
package com.lorletia.shotnote;

import static com.lorletia.shotnote.MainListTest.back;
import static com.lorletia.shotnote.MainListTest.idle;
import static com.lorletia.shotnote.MainListTest.next;
import static com.lorletia.shotnote.MainListTest.note;
import static com.lorletia.shotnote.MainListTest.start;
import static com.lorletia.shotnote.MainListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.orm.core.Row;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;

/** Search, its title history and its return from multiple selection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {

	@Before
	public void firstSort() {
		MainListTest.firstSort();
	}

	/**
	 * Gives the note titles in display order from position 1 on, so an empty result gives [].
	 */
	static ArrayList<String> titles(SNSearchViewActivity search) {
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 1; i < search.mListView.getCount(); i++) {
			titles.add(((Row) search.mListView.getItemAtPosition(i)).getString("title"));
		}
		return titles;
	}

	/** Taps a field's expander button, the last button in the field. */
	static void expand(SNDataField field) {
		ViewGroup row = (ViewGroup) field.getChildAt(1);
		// The expander must stay the row's last child; a control added after it would make this
		// tap hit something else.
		row.getChildAt(row.getChildCount() - 1).performClick();
	}

	/** Taps a date field and sets the date in its picker; the screen's controls wait half a second. */
	static void pick(SNDataField field, int year, int month, int day) {
		field.performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months run from 0, so callers pass 1 for February.
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	@Test
	public void searchByEachFieldOpensAResultAndGoesBack() throws Exception {
		MainListTest.threeNotes();
		ActivityController<SNMainListActivity> list = Robolectric.buildActivity(SNMainListActivity.class).setup();
		list.get().findViewById(R.id.main_searchButton).performClick();
		ActivityController<SNSearchViewActivity> controller = next(list.get(), SNSearchViewActivity.class);
		SNSearchViewActivity search = controller.get();
		// With no criteria set, all three notes from threeNotes are listed.
		assertEquals("[Alpha, Beta, Gamma]", titles(search).toString());

		search.mTitle.performClick();
		search.mTitle.mEditText.setText("lph");
		// The title matches as a substring, and an Enter key-up from the edit field runs the
		// search without the search button.
		search.mTitle.mEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals("[Alpha]", titles(search).toString());
		search.findViewById(R.id.clear_all).performClick();

		search.mNumber.performClick();
		search.mNumber.mEditText.setText("012");
		search.findViewById(R.id.search).performClick();
		assertEquals("[Beta]", titles(search).toString());
		// a number beyond the int range finds nothing
		search.mNumber.performClick();
		search.mNumber.mEditText.setText("12345678901");
		search.findViewById(R.id.search).performClick();
		assertEquals("[]", titles(search).toString());
		search.findViewById(R.id.clear_all).performClick();

		// A cancelled pick leaves the field empty and the screen as it was.
		search.mDateFrom.performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DatePickerDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("", search.mDateFrom.getText());
		assertEquals(View.VISIBLE, search.findViewById(R.id.clear_all).getVisibility());
		// Month 1 is February, so the from date is 15 February 2026, which leaves only Gamma.
		pick(search.mDateFrom, 2026, 1, 15);
		assertEquals("[Gamma]", titles(search).toString());
		search.findViewById(R.id.clear_all).performClick();
		// Month 0 is January, so the upper bound of the take date is 2 January 2026, and the
		// result is Beta and Gamma.
		pick(search.mTakeDateTo, 2026, 0, 2);
		assertEquals("[Beta, Gamma]", titles(search).toString());
		search.findViewById(R.id.clear_all).performClick();

		expand(search.mTag);
		ActivityController<SNTagViewActivity> tags = next(search, SNTagViewActivity.class);
		// Pausing before receiveResult follows the system, which hands results to a paused
		// activity and then resumes it.
		controller.pause();
		// Picking the tag list's first row and going back sets the tag criterion, which search
		// then applies and which finds only Beta.
		shadowOf((ListView) tags.get().findViewById(R.id.List)).performItemClick(0);
		tags.get().findViewById(R.id.button_return_back).performClick();
		shadowOf(search).receiveResult(tags.getIntent(),
				shadowOf(tags.get()).getResultCode(), shadowOf(tags.get()).getResultIntent());
		controller.resume();
		assertEquals("[Beta]", titles(search).toString());

		// Position 1 is the first note row; opening it must start the detail screen with start
		// kind 1, and the default of -1 would show a missing extra.
		shadowOf(search.mListView).performItemClick(1);
		Intent detail = shadowOf(search).getNextStartedActivity();
		assertEquals(SNDetailAndEditViewActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(1, detail.getIntExtra("DETAIL_AND_EDIT_VIEW_START_KIND", -1));

		back(search);
		// Leaving search with back ends it with RESULT_OK for its caller.
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
	}

	@Test
	public void multipleSelectionFromSearchBringsBackItsTopNote() throws Exception {
		for (int i = 0; i < 20; i++) {
			// The notes are dated from 20 January down to 1 January 2026 at 10:00, so Note 0 is
			// the newest and the list is long enough to scroll.
			note("Note " + i, String.format("2026/01/%02d 10:00:00", 20 - i), "", "");
		}
		ActivityController<SNSearchViewActivity> controller = Robolectric.buildActivity(SNSearchViewActivity.class).setup();
		SNSearchViewActivity search = controller.get();
		search.findViewById(R.id.multi_select).performClick();
		ActivityController<SNMultipleSelectViewActivity> select = next(search, SNMultipleSelectViewActivity.class);
		// Scrolling the selection list makes Note 10 its top note, which search must show at the
		// top after the result comes back.
		select.get().mListView.setSelection(10);
		idle();
		back(select.get());
		controller.pause();
		shadowOf(search).receiveResult(select.getIntent(), shadowOf(select.get()).getResultCode(),
				shadowOf(select.get()).getResultIntent());
		controller.resume();
		idle();
		// Reading the item at the first visible position, rather than at a fixed index, checks the
		// scroll itself.
		assertEquals("Note 10", ((Row) search.mListView.getItemAtPosition(
				search.mListView.getFirstVisiblePosition())).getString("title"));
	}

	@Test
	public void titleHistoryGivesAPickedTitleAndDeletesOneOnLongPress() throws Exception {
		MainListTest.threeNotes();
		Context context = RuntimeEnvironment.getApplication();
		SNGlobal.saveHistory(context, "Beta");
		// With Gamma saved after Beta, the history screen's texts run Back, then Gamma, then Beta,
		// the latest save first.
		SNGlobal.saveHistory(context, "Gamma");
		ActivityController<SNSearchViewActivity> controller = Robolectric.buildActivity(SNSearchViewActivity.class).setup();
		SNSearchViewActivity search = controller.get();
		expand(search.mTitle);
		ActivityController<SNTitleHistoryViewActivity> history = next(search, SNTitleHistoryViewActivity.class);
		ListView titles = history.get().findViewById(R.id.TitleListView);
		assertEquals("[Back, Gamma, Beta]", texts(history.get().findViewById(android.R.id.content)).toString());

		// a long press asks before deleting, and the lifted finger picks nothing
		View row = titles.getChildAt(0);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at the vertical middle of the first row, which holds Gamma.
		float y = row.getTop() + row.getHeight() / 2f;
		titles.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		// Advancing the looper one second lets the long-press timeout fire before the finger lifts
		// a second later at the same point.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		titles.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, y, 0));
		idle();
		// Not finishing shows that the lift after the long press picked no title.
		assertFalse(history.get().isFinishing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("[Beta]", SNGlobal.getHistory(context).toString());
		assertEquals("[Beta]", texts(titles).toString());

		// Tapping the one remaining row picks Beta and finishes the history screen; its result
		// fills the title field, whose search finds Beta.
		shadowOf(titles).performItemClick(0);
		assertTrue(history.get().isFinishing());
		controller.pause();
		shadowOf(search).receiveResult(history.getIntent(), shadowOf(history.get()).getResultCode(),
				shadowOf(history.get()).getResultIntent());
		controller.resume();
		assertEquals("[Beta]", titles(search).toString());

		// deleting the last title leaves an empty history, with no blank entry
		SNGlobal.removeHistory(context, "Beta");
		assertEquals(0, start(SNTitleHistoryViewActivity.class, new Intent()).mAtapter.getCount());
	}
}
