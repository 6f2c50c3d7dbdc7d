/*
 * Exercises the note detail screen with native graphics. note() saves a note row and writes its
 * three JPEGs at a chosen size, open() starts the detail screen as a tap on the main list does and
 * waits until the renderer has loaded or refused the image, and rendered() waits for a render
 * cycle to end. The fields hold the current test's list and detail activities, so open() must come
 * first, and backInList() gives the detail screen's closing intent back to that list. Tests cover
 * editing fields, rotating, brightness and black and white, an unreadable image, cropping with
 * overwrite or save as new, deleting, swiping and the options menu.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;
import com.orm.core.WhereClause;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailTest {

	/**
	 * Set by open() and read by rendered() and backInList(), so those need open() first.
	 */
	private ActivityController<SNMainListActivity> list;
	private ActivityController<SNDetailAndEditViewActivity> screen;
	private SNDetailAndEditViewActivity detail;

	// A note with its image, custom and thumbnail files, all w x h.
	static int note(String title, int w, int h) {
		Context context = RuntimeEnvironment.getApplication();
		SNDataManager.initialize(context);
		Row row = new Row(Table.find("note"), UnitOfWork.getInstance());
		row.setValue("title", title);
		row.setValue("take_date", "2026/01/02 10:00:00");
		row.setValue("date", "");
		row.setValue("number", "");
		// The id is read after save, and the three image files are named by it.
		UnitOfWork.getInstance().save();
		int id = row.getInteger("id");
		// The same blank w x h image is written to all three paths at JPEG quality 85.
		SNBitmap bitmap = SNBitmap.createVoid(w, h);
		bitmap.writeJPEG(SNDataManager.originalFilePath(context, id), 85);
		bitmap.writeJPEG(SNDataManager.customFilePath(context, id), 85);
		bitmap.writeJPEG(SNDataManager.thumbnailFilePath(context, id), 85);
		return id;
	}

	static Row row(int id) {
		ArrayList<Row> rows = UnitOfWork.getInstance().query(new Query(Table.find("note"), WhereClause.create("id = ?", id), null));
		// null when no row matches, as after a delete.
		return rows.isEmpty() ? null : rows.get(0);
	}

	static int[] size(String path) {
		SNBitmap bitmap = SNBitmap.readJPEG(path);
		return new int[] {bitmap.getWidth(), bitmap.getHeight()};
	}

	// Runs posted work, the clock keeping pace, until done holds, while the renderer's and the
	// reader's threads work.
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Gives up after 10 seconds; each round moves the main looper's clock 20 ms and sleeps 20
		// ms of real time, so other threads can work.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			assertTrue(System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	// Opens the note at position as a tap on the main list does, once its image is read or refused.
	SNDetailAndEditViewActivity open(int position) throws InterruptedException {
		list = Robolectric.buildActivity(SNMainListActivity.class).setup();
		ListView listView = list.get().findViewById(R.id.main_list);
		listView.performItemClick(null, position, 0);
		screen = Robolectric.buildActivity(SNDetailAndEditViewActivity.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		detail = screen.get();
		// Waits for CHANGED when the image loaded or INVALID when it was refused.
		idleUntil(() -> detail.mES2Renderer.getChangeTextureState() == SNES2Renderer.ChangeTextureState.CHANGED
				|| detail.mES2Renderer.getChangeTextureState() == SNES2Renderer.ChangeTextureState.INVALID);
		return detail;
	}

	// Waits for the end of the render cycle that a tap started.
	void rendered() throws InterruptedException {
		// A cycle is over when the render state is back to 0 and the edit button takes clicks
		// again.
		idleUntil(() -> detail.mRenderState == 0 && detail.findViewById(R.id.detail_footer_button_edit).isClickable());
	}

	// Hands the list the intent the detail screen closed with; returns the titles the list shows.
	ArrayList<String> backInList() {
		Intent intent = shadowOf(detail).getNextStartedActivity();
		assertTrue(detail.isFinishing());
		// newIntent lets the list refresh its rows; the titles are read from the Row items it then
		// shows.
		list.newIntent(intent);
		ListView listView = list.get().findViewById(R.id.main_list);
		ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < listView.getCount(); i++) {
			titles.add(((Row) listView.getItemAtPosition(i)).getString("title"));
		}
		return titles;
	}

	static void click(View view) {
		// The assert fails if the view has no click listener.
		assertTrue(view.performClick());
	}

	static void touch(View view, int action, float x, float y) {
		// Down time and event time are 0 with no meta state.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	// A finger put down at (x, y) and moved right by dx.
	static void drag(View view, float x, float y, float dx) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x, y);
		touch(view, MotionEvent.ACTION_MOVE, x + dx, y);
		touch(view, MotionEvent.ACTION_UP, x + dx, y);
	}

	@Test
	public void editedNoteIsSavedAndShownInTheList() throws Exception {
		Device.ready();
		int id = note("first", 40, 30);
		open(0);
		click(detail.findViewById(R.id.detail_footer_button_edit));
		SNDataField title = detail.findViewById(R.id.detail_edit_dataField_title);
		// The expander button is private, so it is read by reflection; tapping it opens the title
		// history screen.
		click((View) ReflectionHelpers.getField(title, "mExpanderButton"));
		Intent history = shadowOf(detail).getNextStartedActivity();
		assertEquals(SNTitleHistoryViewActivity.class.getName(), history.getComponent().getClassName());
		screen.pause();
		// The screen is paused around receiveResult, as when coming back from another activity.
		shadowOf(detail).receiveResult(history, Activity.RESULT_OK, new Intent().putExtra("title", " From history "));
		screen.resume();
		SNDataField tag = detail.findViewById(R.id.detail_edit_dataField_tag);
		click((View) ReflectionHelpers.getField(tag, "mExpanderButton"));
		Intent tags = shadowOf(detail).getNextStartedActivity();
		assertEquals(SNTagViewActivity.class.getName(), tags.getComponent().getClassName());
		screen.pause();
		// " From history " is trimmed to "From history", and "work, ,home" becomes the tags work
		// and home, the blank entry dropped.
		shadowOf(detail).receiveResult(tags, Activity.RESULT_OK, new Intent().putExtra("tag", "work, ,home"));
		screen.resume();
		((SNDataField) detail.findViewById(R.id.detail_edit_dataField_number)).setText("12");
		((SNDataField) detail.findViewById(R.id.detail_edit_dataField_date)).setText(SNGlobal.dateI2D("2026/03/04"));
		click(detail.findViewById(R.id.detail_edit_button_save));

		assertEquals("From history", ((TextView) detail.findViewById(R.id.detail_header_title)).getText().toString());
		Row row = row(id);
		assertEquals("From history", row.getString("title"));
		assertEquals(Arrays.asList((Object) "work", "home"), row.getList("tag"));
		assertEquals("12", row.getString("number"));
		assertEquals("2026/03/04", row.getString("date"));
		// Edited again and closed with Done: the list that opened the note shows the new title.
		click(detail.findViewById(R.id.detail_footer_button_edit));
		title.setText("Weekly meeting");
		// Done closes the screen, and the list that opened it must show the new title.
		click(detail.findViewById(R.id.detail_edit_button_complete));
		assertEquals(Arrays.asList("Weekly meeting"), backInList());
	}

	@Test
	public void rotateTurnsTheSavedImages() throws Exception {
		Device.ready();
		int id = note("first", 40, 30);
		open(0);
		click(detail.findViewById(R.id.detail_footer_button_rotate));
		rendered();
		// After one rotation the row stores 90, the custom image turns from 40 x 30 to 30 x 40,
		// the original keeps width 40, and the thumbnail is 190 wide.
		assertEquals(90, (int) row(id).getInteger("rotation"));
		assertEquals(30, size(SNDataManager.customFilePath(detail, id))[0]);
		assertEquals(40, size(SNDataManager.customFilePath(detail, id))[1]);
		assertEquals(40, size(SNDataManager.originalFilePath(detail, id))[0]);
		assertEquals(190, size(SNDataManager.thumbnailFilePath(detail, id))[0]);
	}

	@Test
	public void brightnessAndBlackAndWhiteReachTheRenderer() throws Exception {
		Device.ready();
		int id = note("first", 40, 30);
		open(0);
		// Brightness +1 shows on the screen's own toast view; the renderer's brightness becomes
		// 0.65 and the row stores 1.
		click(detail.findViewById(R.id.detail_footer_button_brightness_up));
		assertEquals("Brightness +1", ((TextView) detail.findViewById(R.id.tv_toast)).getText().toString());
		rendered();
		assertEquals(0.65f, (float) ReflectionHelpers.getField(detail.mES2Renderer, "mBrightness"), 0.001f);
		assertEquals(1, (int) row(id).getInteger("brightness"));
		// Black and white stores binalized 1 and leaves the renderer's saturation above 0.
		click(detail.findViewById(R.id.detail_footer_button_color_chenge));
		assertEquals(detail.getString(R.string.IDS_CAPTION_BINALIZE_ON), ((TextView) detail.findViewById(R.id.tv_toast)).getText().toString());
		rendered();
		assertEquals(1, (int) row(id).getInteger("binalized"));
		assertTrue(0f < (float) ReflectionHelpers.getField(detail.mES2Renderer, "mSaturation"));
	}

	@Test
	public void brightnessStopsAtItsLimitAndTheControlsComeBack() throws Exception {
		Device.ready();
		int id = note("first", 40, 30);
		Row row = row(id);
		// The note starts at brightness 5, where one more step up is refused with the limit toast.
		row.setValue("brightness", 5);
		UnitOfWork.getInstance().save();
		open(0);
		click(detail.findViewById(R.id.detail_footer_button_brightness_up));
		assertEquals(detail.getString(R.string.error_brightness_limit_up), ShadowToast.getTextOfLatestToast());
		rendered();
		assertEquals(5, (int) row(id).getInteger("brightness"));
	}

	@Test
	public void anImageThatCannotBeReadIsNotEditedAndTheControlsComeBack() throws Exception {
		Device.ready();
		int id = note("first", 40, 30);
		// Three bytes replace the original JPEG, so the image cannot be read and the renderer ends
		// INVALID.
		try (FileOutputStream out = new FileOutputStream(SNDataManager.originalFilePath(RuntimeEnvironment.getApplication(), id))) {
			out.write(new byte[] {1, 2, 3});
		}
		open(0);
		assertEquals(SNES2Renderer.ChangeTextureState.INVALID, detail.mES2Renderer.getChangeTextureState());
		click(detail.findViewById(R.id.detail_footer_button_rotate));
		// Rotate is refused with an error toast, and the edit button stays clickable.
		assertEquals(detail.getString(R.string.error_image_color_change), ShadowToast.getTextOfLatestToast());
		assertTrue(detail.findViewById(R.id.detail_footer_button_edit).isClickable());
	}

	// Trims 100 image pixels off the left: the frame's left edge is dragged right by 60 screen
	// pixels over a 400 x 300 image drawn 0.6 times its size.
	void cropAndSave(int saveButton) throws InterruptedException {
		click(detail.findViewById(R.id.detail_footer_button_trimming));
		rendered();
		SNCropImageViewer viewer = detail.findViewById(R.id.detail_view_crop_image_viewer);
		RectF frame = ReflectionHelpers.getField(viewer, "mRect");
		// The frame starts 240 screen pixels wide, the 400-pixel image at 0.6; after the crop the
		// preview is 300 wide.
		assertEquals(240, frame.width(), 1);
		drag(viewer, frame.left, frame.centerY(), 60);
		click(detail.findViewById(R.id.trimming_preview_header_ok));
		rendered();
		assertEquals(300, detail.mImageC.getImageWidth(), 1);
		// Back leaves the preview for the crop frame, so the same drag and OK are repeated before
		// saving.
		detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.VISIBLE, viewer.getVisibility());
		rendered();
		drag(viewer, frame.left, frame.centerY(), 60);
		click(detail.findViewById(R.id.trimming_preview_header_ok));
		// Saved while the preview renders.
		click(detail.findViewById(R.id.trimming_header_save));
		// The caller picks overwrite or save as new in the save dialog; the screen then finishes.
		click(ShadowDialog.getLatestDialog().findViewById(saveButton));
		idleUntil(() -> detail.isFinishing());
	}

	@Test
	public void cropOverwritesTheNoteImage() throws Exception {
		Device.ready();
		int id = note("first", 400, 300);
		open(0);
		cropAndSave(R.id.crop_save_overwrite);
		// Overwrite crops both the original and the custom image to 300 wide, keeps the title, and
		// the row's trimming_width reads -1.
		assertEquals(300, size(SNDataManager.originalFilePath(detail, id))[0]);
		assertEquals(300, size(SNDataManager.customFilePath(detail, id))[0]);
		Row row = row(id);
		assertEquals("first", row.getString("title"));
		assertEquals(-1, (int) row.getInteger("trimming_width"));
		assertEquals(Arrays.asList("first"), backInList());
	}

	@Test
	public void cropSavedAsNewAddsANoteAndKeepsTheOld() throws Exception {
		Device.ready();
		int id = note("first", 400, 300);
		// No photo was taken on this device, so the camera left no date, number and time behind.
		RuntimeEnvironment.getApplication().deleteFile(SNPhotoTransformer.TMP_EXTRA_TEXT);
		open(0);
		cropAndSave(R.id.crop_save_new);
		// The old note keeps its 400-wide image; the new note has its own id, all three images, a
		// 300-wide custom image, an empty number and a take date, so the list shows two notes.
		assertEquals(400, size(SNDataManager.customFilePath(detail, id))[0]);
		assertEquals(-1, (int) row(id).getInteger("trimming_width"));
		int newId = detail.mNoteId;
		assertTrue(newId != id);
		assertTrue(SNDataManager.isAllImageExists(detail, newId));
		assertEquals(300, size(SNDataManager.customFilePath(detail, newId))[0]);
		assertEquals("", row(newId).getString("number"));
		assertFalse(row(newId).getString("take_date").isEmpty());
		assertEquals(2, backInList().size());
	}

	@Test
	public void deleteFromTheActionDialogRemovesTheNoteAndItsFiles() throws Exception {
		Device.ready();
		note("first", 40, 30);
		note("second", 40, 30);
		open(0);
		int id = detail.mNoteId;
		// Which note is at position 0 depends on the list's order, so the other title is worked
		// out from the one opened.
		String other = row(id).getString("title").equals("first") ? "second" : "first";
		click(detail.findViewById(R.id.detail_footer_button_action));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.post_action_delete));
		// The looper is run so the confirmation dialog appears.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		click(confirm.findViewById(R.id.dialog_popup_positive_button));
		// Deleting removes the row and the note's original and custom files, and the list is left
		// with the other note.
		assertEquals(null, row(id));
		assertFalse(new File(SNDataManager.originalFilePath(detail, id)).exists());
		assertFalse(new File(SNDataManager.customFilePath(detail, id)).exists());
		assertEquals(Arrays.asList(other), backInList());
	}

	@Test
	public void swipeShowsTheNeighbourNote() throws Exception {
		Device.ready();
		note("second", 40, 30);
		note("first", 40, 30);
		open(0);
		// The neighbour image views are private, so they are read by reflection; both must be
		// ready before the swipe.
		idleUntil(() -> ((SNGLImageView) ReflectionHelpers.getField(detail, "mImageL")).isReadyForDrawing()
				&& ((SNGLImageView) ReflectionHelpers.getField(detail, "mImageR")).isReadyForDrawing());
		String shown = ((TextView) detail.findViewById(R.id.detail_header_title)).getText().toString();
		// A drag of 190 to the right from (10, 100) must switch the header to the other note,
		// whichever was shown first.
		drag(detail.findViewById(R.id.detail_view_gl_view), 10, 100, 190);
		assertEquals(shown.equals("first") ? "second" : "first", ((TextView) detail.findViewById(R.id.detail_header_title)).getText().toString());
	}

	@Test
	public void optionsMenuFollowsTheMode() throws Exception {
		Device.ready();
		note("first", 40, 30);
		open(0);
		// The same menu is passed to each prepare call: view mode shows rotate, edit mode shows
		// save, and cancel returns to view mode.
		RoboMenu menu = new RoboMenu(detail);
		assertTrue(detail.onPrepareOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.menu_id_rotate) != null);
		detail.onMenuItemSelected(0, menu.findItem(R.id.menu_id_edit));
		assertTrue(detail.onPrepareOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.menu_id_save) != null);
		detail.onMenuItemSelected(0, menu.findItem(R.id.menu_id_cancel));
		assertTrue(detail.onPrepareOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.menu_id_rotate) != null);
	}
}
