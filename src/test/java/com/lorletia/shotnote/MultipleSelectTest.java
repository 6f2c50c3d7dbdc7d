/*
 * Opens multiple selection from the main list with the three notes from MainListTest before each
 * test, then drives it through taps and dialogs. The tests check the header's selection count,
 * select all, deselect, deleting the chosen notes, the tag editor whose result flows back into the
 * list, the tag adapter's handling of duplicates, and the action dialog. The editor's result is
 * passed back by hand, pausing and resuming controller around receiveResult. All notes are read
 * straight from the database through UnitOfWork.
 */
package com.lorletia.shotnote;

import static com.lorletia.shotnote.MainListTest.dialogTexts;
import static com.lorletia.shotnote.MainListTest.files;
import static com.lorletia.shotnote.MainListTest.idle;
import static com.lorletia.shotnote.MainListTest.next;
import static com.lorletia.shotnote.MainListTest.start;
import static com.lorletia.shotnote.MainListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Multiple selection of notes and of the tags to add to them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MultipleSelectTest {

	/**
	 * Kept so the tests can pause and resume the selection activity around the result it receives.
	 */
	ActivityController<SNMultipleSelectViewActivity> controller;
	SNMultipleSelectViewActivity select;

	@Before
	public void openFromTheMainList() throws Exception {
		// firstSort comes before threeNotes because Device.ready deletes every note.
		MainListTest.firstSort();
		MainListTest.threeNotes();
		Activity list = start(SNMainListActivity.class, null);
		list.findViewById(R.id.main_multipleSelectButton).performClick();
		controller = next(list, SNMultipleSelectViewActivity.class);
		select = controller.get();
	}

	/**
	 * The header shows the number of selected notes, or the prompt "Select notes" when none are
	 * selected.
	 */
	String header() {
		return texts(select.findViewById(R.id.header)).toString();
	}

	static ArrayList<Row> notes() {
		return UnitOfWork.getInstance().query(new Query(Table.find("note"), null, null));
	}

	void tap(int id) {
		select.findViewById(id).performClick();
		// Controls are re-enabled after each tap so the next tap is handled, and posted work
		// finishes before any check.
		select.enableClickableCtrlView();
		idle();
	}

	@Test
	public void selectAllDeselectAndDeleteTheChosenNotes() {
		shadowOf(select.mListView).performItemClick(1);
		assertEquals("[1]", header());
		tap(R.id.button_select);
		assertEquals("[3]", header());
		tap(R.id.button_deselect);
		// Deselect clears the count, and trash with nothing selected only shows a notice, closed
		// through its button_back.
		assertEquals("[Select notes]", header());
		tap(R.id.button_trash);
		assertEquals("[Confirmation, No note is selected., OK]", dialogTexts().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_back).performClick();

		shadowOf(select.mListView).performItemClick(0);
		// Position 0 is Alpha, the note taken last.
		Row alpha = (Row) select.mListView.getItemAtPosition(0);
		tap(R.id.button_trash);
		assertEquals("[Delete the selected notes?, Cancel, Delete]", dialogTexts().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
		// Cancel leaves all three notes in the database.
		assertEquals(3, notes().size());
		tap(R.id.button_trash);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
		idle();
		assertEquals(2, notes().size());
		assertEquals(2, select.mListView.getCount());
		assertFalse(files(alpha)[0].exists());
		// After the delete, the list, the files and the selection are all updated, and the header
		// shows the prompt again.
		assertEquals("[Select notes]", header());
	}

	@Test
	public void chosenNotesGetTheTickedAndTypedTags() throws Exception {
		// Positions 0 and 2 choose Alpha and Gamma, so Beta must come through unchanged.
		shadowOf(select.mListView).performItemClick(0);
		shadowOf(select.mListView).performItemClick(2);
		tap(R.id.button_multi_select_tag);
		ActivityController<SNMultipleSelectTagViewActivity> tags = next(select, SNMultipleSelectTagViewActivity.class);
		SNMultipleSelectTagViewActivity editor = tags.get();
		ListView tagList = editor.findViewById(R.id.editor_tag_list);
		// The editor lists the tags already used by the notes.
		assertEquals("[home, work]", texts(tagList).toString());

		// a tag deleted by long press comes back on reset
		tagList.getChildAt(2).performLongClick();
		assertEquals("[Confirm, Delete this tag? It will be removed from all notes., Delete, Cancel]",
				dialogTexts().toString());
		// The list drops work at once, but only reset is checked to bring it back.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_delete).performClick();
		idle();
		assertEquals("[home]", texts(tagList).toString());
		editor.findViewById(R.id.button_reset).performClick();
		idle();
		assertEquals("[home, work]", texts(tagList).toString());

		// The ticked tag, home, and the typed tag, new, are both added to each chosen note.
		shadowOf(tagList).performItemClick(1);
		editor.mTextInput.performClick();
		editor.mTextInput.mEditText.setText("new");
		editor.findViewById(R.id.button_save).performClick();
		// Save finishes the editor, and its result code and intent are then handed to the
		// selection screen.
		assertTrue(editor.isFinishing());
		controller.pause();
		shadowOf(select).receiveResult(tags.getIntent(), shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
		controller.resume();
		idle();
		// Alpha gains home and new; Gamma keeps work and gains the same two tags; Beta, not
		// chosen, is unchanged. Alpha's empty date reads Not set here.
		assertEquals("[2026/01/03, Alpha, home,new, Not set, 2026/01/03, 2026/01/02, Beta, work,home, 2026/02/01, 12,"
				+ " 2026/01/02, 2026/01/01, Gamma, work,home,new, 2026/03/01, 3, 2026/01/01]", texts(select.mListView).toString());
	}

	@Test
	public void anAddedTagListedTwiceIsDroppedOnce() {
		Row home = new Row(Table.find("tag"));
		home.setValue("title", "home");
		// The adapter starts with the same home row listed twice, and no other rows or map
		// entries.
		SNMultipleSelectTagAdapter adapter = new SNMultipleSelectTagAdapter(select,
				new ArrayList<Row>(Arrays.asList(home, home)), new ArrayList<Row>(), new HashMap<Integer, ArrayList<Row>>());
		ArrayList<Row> added = new ArrayList<Row>(Arrays.asList(home));
		adapter.addItems(added);
		// addItems takes the already listed home row out of added and does not append it, so the
		// count stays at the two rows given, duplicate included.
		assertTrue(added.isEmpty());
		assertEquals(2, adapter.getCount());
	}

	@Test
	public void chosenNotesGoToTheActionDialog() {
		shadowOf(select.mListView).performItemClick(1);
		tap(R.id.button_action);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// Only Beta, the one note chosen at position 1, is handed to the action dialog.
		assertEquals(1, select.mActionDialog.mObjects.size());
		assertEquals("Beta", select.mActionDialog.mObjects.get(0).getString("title"));
	}
}
