/*
 * Checks backup and import of notes end to end on Robolectric. notes() stores note rows and writes
 * three image files for each note, and snapshot() turns every note into a title-keyed string of
 * its column values, tags and file contents, so tests compare snapshots taken before and after.
 * Backups are made either through the settings screen or through SNDataManager.createBackup, then
 * moved by movedBackupsToThisTestsStorage into the folder the import screen scans. The app's work
 * runs on its own threads, so await polls a condition while running the main looper. A listener
 * whose needCancel counts its calls stops imports part way, so the tests can check what the next
 * settings start leaves behind.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.orm.core.Query;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * The note columns compared by snapshot(); notes() fills each one that is still null with the
	 * note's index, so the notes differ in every column.
	 */
	static final String[] COLUMNS = {"date", "number", "take_date", "rotation", "trimming_x_offset",
			"trimming_y_offset", "trimming_width", "trimming_height", "brightness", "binalized"};

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds; the app's tasks work on their own threads. */
	static void await(Callable<Boolean> done) throws Exception {
		// Polls every 10 ms for at most 20 seconds, and each round runs the main looper so
		// callbacks posted from worker threads get delivered; the failing assert ends the test
		// with "timed out".
		for (long end = System.currentTimeMillis() + 20000; !done.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	static String dialogText(int id) throws Exception {
		// The dialog can appear only after background work ends, so this waits until the latest
		// dialog is showing and holds the view before reading its text.
		await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	static void ok() {
		// The latest dialog must be an AlertDialog; its positive button is pressed, and the looper
		// is run so the click's effects happen before the caller goes on.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Notes as the detail screen makes them, with their three image files where the app keeps them. */
	static void notes(String... titles) throws Exception {
		ArrayList<Row> rows = new ArrayList<>();
		for (int i = 0; i < titles.length; i++) {
			// For index 0 the take date is "2026/01/01 10:00:00"; each note gets the tag "tag"
			// plus its index and a second tag built from its title.
			Row row = DataTest.note(titles[i], "2026/01/0" + (i + 1) + " 10:00:00", "tag" + i, "タグ" + titles[i]);
			for (String column : COLUMNS) {
				if (row.getValue(column) == null) row.setValue(column, i);
			}
			rows.add(row);
		}
		// Rows are saved before their files are written, because the path helpers are given the
		// row.
		UnitOfWork.getInstance().save();
		for (Row row : rows) {
			String[] paths = paths(row);
			for (int i = 0; i < 3; i++) {
				// Each file holds its index followed by the title, e.g. "0first", "1first" and
				// "2first", so snapshot() can tell the three files apart and see when one is
				// swapped.
				Files.write(new File(paths[i]).toPath(), (i + row.getString("title")).getBytes("UTF-8"));
			}
		}
	}

	static String[] paths(Row row) {
		// The order is original, custom, then thumbnail; index 0 is the original image, which the
		// rollback test relies on.
		return new String[] {SNDataManager.originalFilePath(ctx(), row), SNDataManager.customFilePath(ctx(), row),
				SNDataManager.thumbnailFilePath(ctx(), row)};
	}

	/** Every note by title: its values, its tags and the contents of its image files. */
	static TreeMap<String, String> snapshot() throws Exception {
		TreeMap<String, String> notes = new TreeMap<>();
		// A query with no where clause and no order returns every note row.
		for (Row row : UnitOfWork.getInstance().query(new Query(Table.find("note"), null, null))) {
			// Tags go through a TreeSet, so their stored order does not affect the comparison.
			StringBuilder text = new StringBuilder(new TreeSet<>(row.getList("tag")).toString());
			for (String column : COLUMNS) text.append('|').append(row.getValue(column));
			for (String path : paths(row)) {
				// A missing file is recorded as "-", so a lost image makes the snapshot differ.
				text.append('|').append(new File(path).exists() ? new String(Files.readAllBytes(new File(path).toPath()), "UTF-8") : "-");
			}
			// Keyed by title and sorted, so equals() ignores the query's row order; two notes with
			// the same title would leave only the later one.
			notes.put(row.getString("title"), text.toString());
		}
		return notes;
	}

	static SNSettingsActivity settings() {
		return Robolectric.buildActivity(SNSettingsActivity.class).setup().get();
	}

	@Test
	public void backupOfSeveralNotesImportsBackTheSameNotesTagsAndImages() throws Exception {
		Device.ready();
		SNDataManager.initialize(ctx());
		StringBuilder longTitle = new StringBuilder("x");
		// A title of "x" plus 200 'ノ' characters checks that long multi-byte titles survive the
		// round trip.
		for (int i = 0; i < 200; i++) longTitle.append('ノ');
		notes("first", longTitle.toString(), "third");
		TreeMap<String, String> before = snapshot();

		SNSettingsActivity settings = settings();
		SettingsTest.tap(settings, "backup");
		ok();
		// Robolectric shows no permission prompt, so the permission is granted on the shadow
		// application and the result is delivered to the activity directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		settings.onRequestPermissionsResult(SNSettingsActivity.MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Backup created.", dialogText(R.id.messageTextView));
		movedBackupsToThisTestsStorage();

		// This note is not in the backup; the final assert expects it to be gone after the import.
		notes("added after the backup");
		SettingsTest.tap(settings, "import");
		Intent started = shadowOf(settings).getNextStartedActivity();
		// The import screen is built from the intent the settings screen started, as the system
		// would do.
		SNSettingsImportBackupActivity imp = Robolectric.buildActivity(SNSettingsImportBackupActivity.class, started).setup().get();
		ListView list = imp.findViewById(R.id.sub_activity_list);
		// The adapter is replaced by a BackupFileAdapter only once the scan for backups has
		// finished.
		await(() -> list.getAdapter() instanceof SNSettingsImportBackupActivity.BackupFileAdapter);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("3", ((TextView) row.findViewById(R.id.imp_listitem_notenum)).getText().toString());
		list.performItemClick(row, 0, 0);
		// Two confirmations are needed before the import starts.
		ok();
		ok();
		assertEquals("Import completed.", dialogText(R.id.short_note_look_title));
		ShadowDialog.getLatestDialog().findViewById(R.id.short_note_look_positive_button).performClick();
		assertTrue(imp.isFinishing());
		assertEquals(before, snapshot());
	}

	/** Backs up the notes through the app's task and returns the backup as the import screen lists it. */
	static SNDataManager.BackupFileInfo backup() throws Exception {
		// One-element arrays let the anonymous listener report back; null means onFinish has not
		// been called yet.
		final SNDataManager.BackupError[] error = {null};
		SNDataManager.createBackup(ctx(), new SNDataManager.CreateBackupListener() {
			public void onStart() {
			}

			public void onFinish(SNDataManager.BackupError e) {
				error[0] = e;
			}

			public boolean needCancel() {
				return false;
			}
		});
		await(() -> error[0] != null);
		assertEquals(SNDataManager.BackupError.NO_ERROR, error[0]);
		movedBackupsToThisTestsStorage();
		final ArrayList<SNDataManager.BackupFileInfo> found = new ArrayList<>();
		SNDataManager.scanBackupFile(new SNDataManager.ScanBakupFileListener() {
			public void onStart() {
			}

			public void onFinish(ArrayList<SNDataManager.BackupFileInfo> list) {
				found.addAll(list);
				// A null is appended after the results, so await ends even when the scan finds
				// nothing; get(0) then returns null.
				found.add(null);
			}
		});
		await(() -> !found.isEmpty());
		return found.get(0);
	}

	/** Imports the backup, leaving the screen (cancel) after the given number of steps. */
	static SNDataManager.ImportError importBackup(SNDataManager.BackupFileInfo info, final int steps) throws Exception {
		final SNDataManager.ImportError[] error = {null};
		// needCancel answers true once it has been called more than steps times: with steps 2,
		// calls 1 and 2 return false and call 3 returns true; with steps 0 the first check
		// cancels.
		final int[] calls = {0};
		SNDataManager.importBackupFile(ctx(), info, new SNDataManager.ImportBackupFileListener() {
			public void onStart() {
			}

			public void onProgressUpdate(int progress, int max) {
			}

			public void onFinish(SNDataManager.ImportError e) {
				error[0] = e;
			}

			public boolean needCancel() {
				return ++calls[0] > steps;
			}
		});
		await(() -> error[0] != null);
		return error[0];
	}

	@Test
	public void importCutShortInEachStateRecoversOnTheNextStart() throws Exception {
		Device.ready();
		SNDataManager.initialize(ctx());
		notes("backed up");
		TreeMap<String, String> backedUp = snapshot();
		SNDataManager.BackupFileInfo info = backup();
		for (int steps = 0;; steps++) {
			Device.ready();
			notes("old");
			TreeMap<String, String> old = snapshot();
			assertEquals("[old]", old.keySet().toString());
			SNDataManager.ImportError error = importBackup(info, steps);
			// Starting the settings screen is the next start after which recovery is checked.
			settings();
			if (error == SNDataManager.ImportError.NO_ERROR) {
				assertEquals(10, steps);
				break;
			}
			assertEquals("after " + steps + " steps", steps < 9 ? old : backedUp, snapshot());
			assertTrue(!new File(ctx().getApplicationInfo().dataDir, "import_backup").exists());
		}
		assertEquals(backedUp, snapshot());
	}

	@Test
	public void rollbackKeepsTheOldImagesItCouldNotMoveBack() throws Exception {
		Device.ready();
		SNDataManager.initialize(ctx());
		notes("backed up");
		SNDataManager.BackupFileInfo info = backup();
		Device.ready();
		notes("old");
		TreeMap<String, String> old = snapshot();
		// Index 0 of paths() is the original image of the only note, "old".
		File original = new File(paths(UnitOfWork.getInstance().query(new Query(Table.find("note"), null, null)).get(0))[0]);
		// The import is stopped after one step, then a folder is created at the original image's
		// path so the first recovery cannot put that file back.
		importBackup(info, 1);
		File blocker = new File(original, "in the way");
		blocker.mkdirs();
		settings();
		blocker.delete();
		// With the blocking folder removed, a second start must bring the old notes back whole.
		original.delete();
		settings();
		assertEquals(old, snapshot());
	}

	@Test
	public void damagedBackupFilesGiveTheirErrorAndKeepTheNotes() throws Exception {
		Device.ready();
		SNDataManager.initialize(ctx());
		notes("backed up", "also backed up");
		File file = new File(backup().filePath);
		byte[] bytes = Files.readAllBytes(file.toPath());
		// Overwrites 64 bytes from the middle of the backup with 0x55; this needs a backup at
		// least 128 bytes long.
		for (int i = bytes.length / 2; i < bytes.length / 2 + 64; i++) bytes[i] = 0x55;
		Files.write(file.toPath(), bytes);
		// a second backup holds both notes under one number
		SNDataManager$BackupFile twice = new SNDataManager$BackupFile(1, 2, "device");
		// The writer calls go in the order signature, header, start of data, entries, finish.
		try (FileOutputStream os = new FileOutputStream(new File(file.getParent(), "twice" + SNDataManager$BackupFile.FILE_EXTENTION))) {
			twice.writeSignature(os);
			twice.writeHeader(os);
			twice.startWriteData(os);
			String name = "/1/metadata.json";
			for (Row row : UnitOfWork.getInstance().query(new Query(Table.find("note"), null, null))) {
				twice.writeFileEntry(name, new ByteArrayInputStream(SNDataManager.MetaData.note2Json(row).toString().getBytes()));
				// After the first entry the name changes, so the two metadata entries differ in
				// text.
				name = "/01/metadata.json";
			}
			twice.finishWriteData();
		}
		Device.ready();
		notes("old");
		TreeMap<String, String> old = snapshot();

		SNSettingsImportBackupActivity imp = Robolectric.buildActivity(SNSettingsImportBackupActivity.class).setup().get();
		ListView list = imp.findViewById(R.id.sub_activity_list);
		await(() -> list.getAdapter() instanceof SNSettingsImportBackupActivity.BackupFileAdapter);
		for (int i = 0; i < 2; i++) {
			// Both backups are tried, at positions 0 and 1, and each must fail with the same
			// message and leave the notes as they were.
			list.performItemClick(null, i, i);
			ok();
			ok();
			assertEquals("Import failed.\nThe backup file is invalid.", dialogText(R.id.short_note_look_title));
			ShadowDialog.getLatestDialog().findViewById(R.id.short_note_look_positive_button).performClick();
			assertEquals(old, snapshot());
		}
	}

	/**
	 * The app fixes its backup folder when it first loads, and Robolectric gives each test a new
	 * external storage: the user moves the backups to this one, where the import screen looks.
	 */
	static void movedBackupsToThisTestsStorage() throws Exception {
		// If the app's backup folder is already this storage's "SHOT NOTE" folder nothing is
		// moved; otherwise every file is moved there by name.
		File dir = new File(Environment.getExternalStorageDirectory(), "SHOT NOTE");
		if (!dir.getPath().equals(SNDataManager.BACKUP_DIR)) {
			dir.mkdirs();
			for (File file : new File(SNDataManager.BACKUP_DIR).listFiles()) {
				Files.move(file.toPath(), new File(dir, file.getName()).toPath());
			}
		}
	}
}
