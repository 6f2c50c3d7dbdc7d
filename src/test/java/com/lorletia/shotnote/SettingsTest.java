/*
 * Tests the settings screens through their preference list, dialogs and child screens, and checks
 * each change where the app reads it back. Helpers find an entry by key or title, idle the main
 * looper and tap the entry. Another helper picks a row in the list dialog an entry opens. A
 * child's result goes back by stopping the caller, delivering the result and restarting it. Tests
 * call Device.ready first and lean on BackupTest for the context, a settings screen, dialog
 * confirmation and a snapshot of the notes. A fake contacts provider supplies a single address
 * book entry.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;

import com.orm.core.UnitOfWork;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.TreeMap;

/** Runs with GLTestRunner, since the photo transformer that reads the image settings sets up GL. */
@RunWith(GLTestRunner.class)
public class SettingsTest {

	/** Taps the settings entry with this key (or title) in the screen's list. */
	static void tap(SNSettingsActivity settings, String key) {
		// Idling first lets posted work, such as a list refresh after an earlier change, finish
		// before positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = settings.getListView();
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof Preference && (key.equals(((Preference) item).getKey()) || key.equals(String.valueOf(((Preference) item).getTitle())))) {
				// A null view sends the click to the list's item click listener, through which the
				// preference screen opens the entry.
				list.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// The failure message is the key that matched no entry.
		fail(key);
	}

	/** Taps a list entry and picks the given row of the list it opens. */
	static void choose(SNSettingsActivity settings, String key, int index) {
		tap(settings, key);
		// The entry must be a DialogPreference whose dialog, after the tap, is an AlertDialog with
		// a list.
		ListView rows = ((AlertDialog) ((DialogPreference) settings.findPreference(key)).getDialog()).getListView();
		// Building the row from the adapter works whether or not the dialog's list has laid out
		// its children.
		View row = rows.getAdapter().getView(index, null, rows);
		// A row with its own click listener is clicked directly; any other row goes through the
		// list's item click, so both kinds of dialog row are handled.
		if (row.hasOnClickListeners()) {
			row.performClick();
		} else {
			rows.performItemClick(row, index, index);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String title(SNSettingsActivity settings, String key) {
		// Several entries show their current value as the title, so this reads back the value
		// chosen.
		return settings.findPreference(key).getTitle().toString();
	}

	/** Hands the result of a screen this one started back to it, as Android does on return. */
	static void returned(ActivityController<? extends Activity> caller, Intent started, Activity child) {
		// The caller is paused and stopped as if the child covered it. The result arrives while it
		// is stopped, and restart and resume follow.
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
		// Settings is reached as a user would reach it, from the main list's button, using the
		// intent the main screen starts.
		main.findViewById(R.id.main_mySequenceButton).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		SNSettingsActivity settings = Robolectric.buildActivity(SNSettingsActivity.class, started).setup().get();

		choose(settings, "default_color_setting", 1);
		assertEquals("Black and white", title(settings, "default_color_setting"));
		// Row 1 of the colour list is shown as Black and white and stored as display_binary.
		assertEquals("display_binary", pref.getString("default_color_setting", ""));

		choose(settings, "image_output_setting", 0);
		// Row 0 of the output list is UXGA, 1200 by 1600, whose width 1200 the transformer reads
		// below.
		assertEquals("UXGA (1200 x 1600)", title(settings, "image_output_setting"));

		choose(settings, "image_quality_setting", 1);
		assertEquals("high_quality", pref.getString("image_quality_setting", ""));

		choose(settings, "ocr_rule_setting", 2);
		// The date rule change takes effect only once its dialog is confirmed.
		BackupTest.ok();
		assertEquals("DD/MM/YYYY", settings.findPreference("ocr_rule_setting").getSummary());
		// Row 2 is the DD/MM/YYYY rule: dateI2D turns 2026/01/31 into 31/01/2026, and the
		// transformer's rule becomes dd/MM/yy.
		assertEquals("31/01/2026", SNGlobal.dateI2D("2026/01/31"));

		// Tapping the OCR entry toggles it, and the transformer then reads it as off.
		tap(settings, "ocr_setting");
		// Building the transformer reads the stored settings; destroy releases what it set up.
		SNPhotoTransformer transformer = new SNPhotoTransformer(settings);
		assertEquals(1200, transformer.mOutputImageWidth);
		assertEquals("dd/MM/yy", transformer.mOCRRule);
		assertFalse(transformer.mIsOCR);
		transformer.destroy();
	}

	@Test
	public void withoutAnSdCardTheCardEntriesSaySo() {
		Device.ready();
		// With the card reported as removed, each card entry must answer with a dialog instead of
		// opening its list or screen.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		SNSettingsActivity settings = BackupTest.settings();
		String said = "";
		for (String key : new String[] {"save_location_setting", "backup", "import"}) {
			tap(settings, key);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Each dialog's title and message are gathered into one string, so a single assertion
			// covers all three entries.
			said += shadowOf(dialog).getTitle() + ": " + ((TextView) dialog.findViewById(R.id.messageTextView)).getText() + "\n";
			dialog.findViewById(R.id.cancel_button).performClick();
		}
		assertEquals("Save location: The SD card is not available.\nSD card: The SD card is not available.\n"
				+ "SD card: The SD card is not available.\n", said);
		// The save location entry never built its list dialog, and neither backup nor import
		// started a screen.
		assertNull(((DialogPreference) settings.findPreference("save_location_setting")).getDialog());
		assertNull(shadowOf(settings).getNextStartedActivity());
	}

	@Test
	public void saveLocationMoveMovesTheFilesAndTheListStillShowsThem() throws Exception {
		Device.ready();
		SNDataManager.initialize(BackupTest.ctx());
		BackupTest.notes("one", "two");
		// The snapshot taken before any move is compared after each pass.
		TreeMap<String, String> notes = BackupTest.snapshot();
		SNSettingsActivity settings = BackupTest.settings();
		String[] locations = {"sd_card", "internal"};
		// On pass 0 the index 1 - i picks row 1, the SD card; on pass 1 it picks row 0, internal
		// storage.
		for (int i = 0; i < 2; i++) {
			// The directory in use before the move is kept for the wait and for the empty-folder
			// check.
			File from = new File(SNDataManager.filesDirectoryPath(settings));
			choose(settings, "save_location_setting", 1 - i);
			BackupTest.ok();
			// The move runs off the main thread. Waiting until the files directory changes, then
			// idling, lets its finish update the entry's title.
			BackupTest.await(() -> !SNDataManager.filesDirectoryPath(settings).equals(from.getPath()));
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i == 0 ? "SD card" : "Internal storage", title(settings, "save_location_setting"));
			assertEquals(locations[i], PreferenceManager.getDefaultSharedPreferences(settings).getString("save_location_setting", ""));
			// No JPEG may be left in the old directory.
			assertEquals(0, from.listFiles((dir, name) -> name.endsWith(".jpg")).length);
			assertEquals(notes, BackupTest.snapshot());
			// A fresh main list is built on each pass so it reads the notes from their new place.
			ListView list = Robolectric.buildActivity(SNMainListActivity.class).setup().get().findViewById(R.id.main_list);
			int shown = 0;
			for (int row = 0; row < list.getCount(); row++) {
				// Only Row items are counted, so other list items such as headers are skipped.
				if (list.getItemAtPosition(row) instanceof Row) {
					assertTrue(SNDataManager.isAllImageExists(settings, (Row) list.getItemAtPosition(row)));
					shown++;
				}
			}
			// Both notes must show, each with all its images present.
			assertEquals(2, shown);
		}
		// After both passes the external files directory holds a .nomedia file, which keeps media
		// scanners from indexing the note images.
		assertTrue(new File(SNDataManager.externalFilesDirectoryPath(settings), ".nomedia").exists());
	}

	/** Moves the notes' save location through the app's task. */
	static void moveTo(String location) throws Exception {
		// The flag is in an array so the listener can set it.
		final boolean[] done = {false};
		SNDataManager.changeSaveLocation(BackupTest.ctx(), location, new SNDataManager.OnChangeSaveLocationListener() {
			public void onStart() {
			}

			public void onFinish(SNDataManager.ChangeSaveLocationError error, String saveLocation) {
				done[0] = true;
			}

			// needCancel returning false lets the move run to its end.
			public boolean needCancel() {
				return false;
			}
		});
		// The wait ends on onFinish, or as soon as the current location reads as the target,
		// whichever comes first.
		BackupTest.await(() -> done[0] || SNDataManager.getCurrentSaveLocation(BackupTest.ctx()).equals(location));
	}

	@Test
	public void sdCardEventsRestartTheOpenScreensWhileNotesAreOnTheCard() throws Exception {
		Device.ready();
		Context ctx = BackupTest.ctx();
		// Internal first, then sd_card: the screens must finish only in the second pass, when the
		// notes are on the card.
		for (String location : new String[] {"internal", "sd_card"}) {
			moveTo(location);
			SNSettingsActivity settings = BackupTest.settings();
			SNSettingsImportBackupActivity imp = Robolectric.buildActivity(SNSettingsImportBackupActivity.class).setup().get();
			// the system hands the card's broadcast to the receivers the manifest registers
			Intent unmounted = new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///mnt/sdcard"));
			int receivers = 0;
			// Only receivers whose filter has ACTION_MEDIA_UNMOUNTED get the broadcast, called
			// directly, and exactly one must match.
			for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
				if (wrapper.intentFilter.hasAction(unmounted.getAction())) {
					wrapper.broadcastReceiver.onReceive(ctx, unmounted);
					receivers++;
				}
			}
			assertEquals(1, receivers);
			// The location is the assertion message; finishing is expected only on sd_card.
			assertEquals(location, location.equals("sd_card"), settings.isFinishing());
			assertEquals(location, location.equals("sd_card"), imp.isFinishing());
		}
		// the launcher starts over
		Robolectric.buildActivity(SNMainActivity.class).setup();
		// Once the notes are back in internal storage, a new settings screen must stay open.
		moveTo("internal");
		assertFalse(BackupTest.settings().isFinishing());
	}

	/** The device's address book: one contact with a work address. */
	public static class Contacts extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// A query whose path ends in emails gets one work address with no label.
			if (uri.getPath().endsWith("emails")) {
				MatrixCursor cursor = new MatrixCursor(new String[] {Email.DATA, Email.TYPE, Email.LABEL});
				cursor.addRow(new Object[] {"hanako@example.com", Email.TYPE_WORK, null});
				return cursor;
			}
			// Any other query gets the name columns, but only the path /data gets a row, contact
			// 7, so other name queries return empty cursors.
			MatrixCursor cursor = new MatrixCursor(new String[] {StructuredName.CONTACT_ID, StructuredName.GIVEN_NAME,
					StructuredName.FAMILY_NAME, StructuredName.PHONETIC_GIVEN_NAME, StructuredName.PHONETIC_FAMILY_NAME});
			if (uri.getPath().equals("/data")) {
				cursor.addRow(new Object[] {"7", "Hanako", "Yamada", null, null});
			}
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// getType and insert give null, and delete and update report zero rows.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void aContactChosenBecomesTheDefaultMailAddress() {
		Device.ready();
		// Registering under the contacts authority makes the app's contact queries reach this
		// provider.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		ActivityController<SNSettingsActivity> controller = Robolectric.buildActivity(SNSettingsActivity.class).setup();
		SNSettingsActivity settings = controller.get();
		// Until a contact is picked, the entry's title is Not set.
		assertEquals("Not set", title(settings, "default_mail_setting"));
		tap(settings, "default_mail_setting");
		Intent started = shadowOf(settings).getNextStartedActivity();
		ActivityController<SNSettingsSearchContactsActivity> search = Robolectric.buildActivity(SNSettingsSearchContactsActivity.class, started).setup();
		ListView contacts = search.get().findViewById(R.id.contact_listview);
		// The contact sits at position 1 of the list; position 0 is not a contact.
		View row = contacts.getAdapter().getView(1, null, contacts);
		assertEquals("Hanako Yamada", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		contacts.performItemClick(row, 1, 1);
		Intent info = shadowOf(search.get()).getNextStartedActivity();
		SNSettingsContactsInfoActivity addresses = Robolectric.buildActivity(SNSettingsContactsInfoActivity.class, info).setup().get();
		ListView mails = addresses.findViewById(R.id.listView1);
		// Picking the first address ends the address screen with it. Results then go back in
		// order: from the address screen to the contact search, then from the contact search to
		// settings.
		mails.performItemClick(null, 0, 0);
		returned(search, info, addresses);
		returned(controller, started, search.get());
		assertEquals("hanako@example.com", title(settings, "default_mail_setting"));
		assertEquals("hanako@example.com", PreferenceManager.getDefaultSharedPreferences(settings).getString("default_mail_setting", ""));
	}

	@Test
	public void theNotebookChoiceAndNameAreKept() {
		Device.ready();
		ActivityController<SNSettingsActivity> controller = Robolectric.buildActivity(SNSettingsActivity.class).setup();
		SNSettingsActivity settings = controller.get();
		tap(settings, "notebook_specify");
		Intent started = shadowOf(settings).getNextStartedActivity();
		ActivityController<SNSettingsNotebookActivity> notebooks = Robolectric.buildActivity(SNSettingsNotebookActivity.class, started).setup();
		ListView modes = notebooks.get().findViewById(R.id.nb_settings_listview);
		// Row 2 of the notebook modes opens the naming screen.
		modes.performItemClick(null, 2, 2);
		Intent named = shadowOf(notebooks.get()).getNextStartedActivity();
		SNSettingsNotebookSpecifyActivity specify = Robolectric.buildActivity(SNSettingsNotebookSpecifyActivity.class, named).setup().get();
		((SNDataField) specify.findViewById(R.id.notebook_specify_button_select_item)).setText("  Lectures ");
		specify.findViewById(R.id.header_button_return).performClick();
		returned(notebooks, named, specify);
		// The notebook screen is left with a Back key press, and its result is then handed back to
		// settings.
		notebooks.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		returned(controller, started, notebooks.get());
		assertEquals("Specified notebook", settings.findPreference("notebook_specify").getSummary());
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(settings);
		// Mode and name are joined so that one assertion shows both: the mode specified and the
		// trimmed name Lectures.
		assertEquals("specified Lectures", pref.getString("notebook_specify", "") + " " + pref.getString("notebook_specified_name", ""));
	}

	/** Taps the entry and gives the screen it opens. */
	static String opens(SNSettingsActivity settings, String entry) {
		tap(settings, entry);
		Intent started = shadowOf(settings).getNextStartedActivity();
		// Gives null when the tap starts nothing. Otherwise it gives the short class name, which
		// begins with a dot for an activity in the app's package.
		return started == null ? null : started.getComponent().getShortClassName();
	}

	@Test
	public void theAccountAndAboutEntriesOpenTheirScreens() throws Exception {
		Device.ready();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BackupTest.ctx());
		evernoteSignedIn(pref);
		ActivityController<SNSettingsActivity> controller = Robolectric.buildActivity(SNSettingsActivity.class).setup();
		SNSettingsActivity settings = controller.get();
		assertEquals(".SNSettingsEditEvernoteAcountActivity", opens(settings, "edit_acount"));
		assertEquals(".SNCopyrightNoticeViewActivity", opens(settings, "Copyright notices"));
		assertEquals(".SNShowLogActivity", opens(settings, "showlog"));

		// the Twitter row, drawn without an icon, shows one once it is set
		SNPreferenceScreenWithIcon twitter = (SNPreferenceScreenWithIcon) settings.findPreference("edit_twitter_acount");
		View first = twitter.getView(null, settings.getListView());
		View latest = twitter.getView(null, settings.getListView());
		twitter.setImageIcon(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888));
		// Two views are drawn before the icon is set, but only the first is drawn again
		// afterwards. Both must still show the icon, so setting it must also reach a view drawn
		// earlier.
		twitter.getView(first, settings.getListView());
		assertEquals(View.VISIBLE + " " + View.VISIBLE, latest.findViewById(R.id.prefIcon).getVisibility() + " " + first.findViewById(R.id.prefIcon).getVisibility());

		SNSettingsEditEvernoteAcountActivity evernote = Robolectric.buildActivity(SNSettingsEditEvernoteAcountActivity.class).setup().get();
		Button button = evernote.findViewById(R.id.acount_button);
		assertEquals("Sign out", button.getText().toString());
		button.performClick();
		// Signing out clears the account name and turns the button back to Sign in.
		assertEquals("Not set / Sign in", ((TextView) evernote.findViewById(R.id.acount_name)).getText() + " / " + button.getText());
		// Pausing and resuming settings makes its account entry read the signed-out state, shown
		// as Not set.
		controller.pause().resume();
		assertEquals("Not set", settings.findPreference("edit_acount").getSummary());
	}

	/**
	 * The app as started with a stored Evernote login: the stand-in session is made once per
	 * process from the stored token, so the one an earlier test left is dropped.
	 */
	static void evernoteSignedIn(SharedPreferences pref) throws Exception {
		// The stored token is what the session is built from.
		pref.edit().putString("evernote.authToken", "token").commit();
		// set with a null target works only on a static field, so mSession is cleared on the
		// class, and the next use builds a session from the token.
		Field session = SNEvernoteManager.class.getDeclaredField("mSession");
		session.setAccessible(true);
		session.set(null, null);
	}

	@Test
	public void tagsImportedFromTheNoteServiceCanBecomeDefaultTags() throws Exception {
		Device.ready();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BackupTest.ctx());
		evernoteSignedIn(pref);
		File store = new File(BackupTest.ctx().getCacheDir(), "notestore");
		store.mkdirs();
		// The tags file in the folder named by notestore.dir lists two tags, one per line: meeting
		// and Page Notes.
		Files.write(new File(store, "tags").toPath(), "meeting\nPage Notes".getBytes("UTF-8"));
		System.setProperty("notestore.dir", store.getPath());
		try {
			ActivityController<SNSettingsActivity> controller = Robolectric.buildActivity(SNSettingsActivity.class).setup();
			tap(controller.get(), "default_tag_setting");
			Intent started = shadowOf(controller.get()).getNextStartedActivity();
			SNTagViewActivity tags = Robolectric.buildActivity(SNTagViewActivity.class, started).setup().get();
			ListView list = tags.findViewById(R.id.List);
			// The import button sits in the list's row 0, which is built here from the adapter.
			list.getAdapter().getView(0, null, list).findViewById(R.id.button_evernote_import).performClick();
			assertEquals("Tags were imported.", BackupTest.dialogText(R.id.txt_message));
			// Imported tags follow that row, with meeting at position 1.
			assertEquals("meeting", list.getItemAtPosition(1));
			list.performItemClick(null, 1, 1);
			tags.findViewById(R.id.button_return_back).performClick();
			returned(controller, started, tags);
			assertEquals("meeting", title(controller.get(), "default_tag_setting"));
			// The tag table then holds two rows, as many as the tags imported.
			assertEquals(2, UnitOfWork.getInstance().query(new Query(Table.find("tag"), null, null)).size());
		} finally {
			// The property is cleared and the account logged out even when an assertion fails, so
			// later tests start signed out.
			System.clearProperty("notestore.dir");
			new SNEvernoteManager(BackupTest.ctx()).logOut();
		}
	}

	@Test
	public void aFullCardStopsTheBackupAndTheMoveWithTheirMessages() throws Exception {
		Device.ready();
		SNDataManager.initialize(BackupTest.ctx());
		BackupTest.notes("one");
		TreeMap<String, String> notes = BackupTest.snapshot();
		// The card reports 1,048,576 blocks with only 256 free and available, too little for a
		// backup or a move.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 256, 256);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		new File(SNDataManager.BACKUP_DIR).mkdirs();
		// The backup folder's file count is taken before the backup, to show that the failed
		// backup leaves nothing behind.
		int backups = new File(SNDataManager.BACKUP_DIR).list().length;
		SNSettingsActivity settings = BackupTest.settings();
		tap(settings, "backup");
		BackupTest.ok();
		assertEquals("Backup failed.\nNot enough free space on the SD card.", BackupTest.dialogText(R.id.messageTextView));
		assertEquals(backups, new File(SNDataManager.BACKUP_DIR).list().length);
		ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
		tap(settings, "save_location_setting");
		// The dialog is read through the screen's field, not through findPreference as in choose.
		ListView rows = ((AlertDialog) settings.mSaveLocationSetting.getDialog()).getListView();
		// the list hands the row it drew for the first entry back to draw the second
		rows.getAdapter().getView(1, rows.getAdapter().getView(0, null, rows), rows).performClick();
		BackupTest.ok();
		assertEquals("Could not change the save location.\nNot enough free space on the SD card.", BackupTest.dialogText(R.id.messageTextView));
		// The location stays internal and the notes match the snapshot, so the failed move changed
		// nothing.
		assertEquals("internal", SNDataManager.getCurrentSaveLocation(settings));
		assertEquals(notes, BackupTest.snapshot());
	}

	@Test
	public void logScreenListsTheAppsLogSavesAndClearsIt() throws Exception {
		Device.ready();
		Log.d(SNShowLogActivity.TAG, "a line of the log screen");
		// One line goes under the log screen's own tag and one under another tag; the screen shows
		// its own tag's lines in blue and others in black.
		Log.d("Other", "a line of another tag");
		SNShowLogActivity log = Robolectric.buildActivity(SNShowLogActivity.class).setup().get();
		ListView list = log.findViewById(R.id.v_show_log);
		int blue = 0;
		int black = 0;
		for (int i = 0; i < log.m_arrayListLog.size(); i++) {
			int color = ((TextView) log.m_arrayAdapterTextLog.getView(i, null, list)).getCurrentTextColor();
			// A line counts only when both its text and its colour match, so each count of 1
			// checks the colour too.
			blue += log.m_arrayListLog.get(i).endsWith("/SNShowLogActivity: a line of the log screen") && color == Color.BLUE ? 1 : 0;
			black += log.m_arrayListLog.get(i).endsWith("/Other: a line of another tag") && color == Color.BLACK ? 1 : 0;
		}
		assertEquals("1 1", blue + " " + black);

		// a file where the log folder goes: the save fails and says nothing of success
		File folder = new File(SNShowLogActivity.mPathSave);
		new File(folder, SNShowLogActivity.FILE_NAME).delete();
		folder.delete();
		folder.getParentFile().mkdirs();
		// The log file and folder are removed, and then an empty file takes the folder's path, so
		// the save cannot make its folder.
		folder.createNewFile();
		log.findViewById(R.id.v_home_save_setting).performClick();
		// The failed save shows no alert dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		folder.delete();

		log.findViewById(R.id.v_home_save_setting).performClick();
		// With the path free again, the save succeeds and shows a dialog.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		String saved = new String(Files.readAllBytes(new File(SNShowLogActivity.mPathSave, SNShowLogActivity.FILE_NAME).toPath()));
		assertTrue(saved.contains("/SNShowLogActivity: a line of the log screen"));
		int shown = 0;
		for (String line : log.m_arrayListLog) {
			shown += line.endsWith("/SNShowLogActivity: a line of the log screen") ? 1 : 0;
		}
		// Saving does not add the line to the shown log again, so it appears exactly once.
		assertEquals(1, shown);

		log.findViewById(R.id.v_home_clear_log).performClick();
		// Clearing empties the shown list at once.
		assertEquals(0, list.getCount());
		// LOGCAT_FILE names the file behind the captured log, which clearing must empty. The loop
		// polls every 10 ms and fails after five seconds.
		File device = new File(System.getenv("LOGCAT_FILE"));
		for (long end = System.currentTimeMillis() + 5000; device.length() > 0; Thread.sleep(10)) {
			assertTrue(System.currentTimeMillis() < end);
		}
	}
}
