/*
 * Runs the share actions of the multiple-selection screen end to end under Robolectric. Each test
 * saves notes with JPEG images through select, opens the action dialog with menu, taps one service
 * and waits in idle for the background task, then reads the result dialog's text through shown.
 * The files that reach mail, the gallery, Evernote, Twitter, Dropbox or Google Drive are compared
 * byte for byte with the note's own image, read through image. Every test shares the process-wide
 * data manager and unit of work. The account settings that tests set (Twitter user, Google
 * account, Dropbox result, Evernote sign-in) are undone in finally blocks, so later tests start
 * with no account.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.core.android.AuthActivity;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Notebook;
import com.lorletia.shotnote.share.SNGoogleDrive;
import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.UnitOfWork;
import com.twitter.sdk.android.tweetcomposer.ComposerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import oauth.signpost.http.HttpParameters;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// n notes titled title, each with its image; then the multiple selection screen with the
	// first `checked` of them checked
	static SNMultipleSelectViewActivity select(int n, int checked, String title, String... tags) throws Exception {
		Device.ready();
		SNDataManager.initialize(RuntimeEnvironment.getApplication());
		for (int i = 0; i < n; i++) {
			Row row = new Row(Table.find("note"), UnitOfWork.getInstance());
			row.setValue("title", title);
			// The last digit of the seconds is i, so i = 1 gives "2026/01/02 10:00:01", which the
			// Dropbox and Drive tests expect as "a_2026-01-02 10_00_01.jpg". From n = 11 on the
			// time would read "10:00:010", so n must stay at 10 or below.
			row.setValue("take_date", "2026/01/02 10:00:0" + i);
			row.setValue("date", "2026/01/02");
			row.setValue("number", "7");
			row.getList("tag").addAll(Arrays.asList(tags));
			UnitOfWork.getInstance().save();
			Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
			// Adding i changes the blue channel, so i = 1 gives 0xff3366cd: each note's image
			// differs, and the byte comparisons can tell the notes apart.
			bitmap.eraseColor(0xff3366cc + i);
			try (FileOutputStream out = new FileOutputStream(SNDataManager.customFilePath(RuntimeEnvironment.getApplication(), row))) {
				// Saved as JPEG, which the gallery test checks by the second byte of the JPEG
				// start marker.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		}
		// The screen is built only after every note is saved, so its list shows all of them.
		SNMultipleSelectViewActivity act = Robolectric.buildActivity(SNMultipleSelectViewActivity.class).setup().get();
		ListView list = act.findViewById(R.id.list_multiple_select);
		for (int i = 0; i < checked; i++) {
			// Checks positions 0 to checked-1. Later, image(act, i) reads the note at the same
			// list position, so the list order ties each sent file to its note.
			list.performItemClick(null, i, i);
		}
		return act;
	}

	// taps the footer's action button and gives the action dialog's view
	static View menu(Activity act) {
		// Runs up to a second of pending main-looper work, so that a dialog dismissed just before
		// has closed when the footer button is tapped.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		act.findViewById(R.id.button_action).performClick();
		// Takes the root view of the latest dialog, which must be the action dialog, so callers
		// can find any action button by its id.
		return ShadowDialog.getLatestDialog().findViewById(R.id.post_action_mail).getRootView();
	}

	// runs the main looper until the screen's background task has ended (at most 10 s)
	static void idle(Activity act) throws InterruptedException {
		View progress = act.findViewById(R.id.ll_progress_indicator);
		// Polls every 10 ms of real time, each time advancing the looper by 100 ms, and returns
		// once the progress indicator is no longer visible. After 10 s it returns without failing,
		// so a task that never ends shows up in the caller's next assertion.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (progress.getVisibility() != View.VISIBLE) {
				return;
			}
		}
	}

	static String shown() {
		// Reads the latest shown dialog, so it must be called right after the result dialog
		// appears and before any other dialog opens.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_content)).getText().toString();
	}

	static byte[] image(Activity act, int index) throws Exception {
		// The row is taken by list position, so index counts in the same order that select used to
		// check the notes.
		Row row = (Row) ((ListView) act.findViewById(R.id.list_multiple_select)).getItemAtPosition(index);
		return Files.readAllBytes(SNDataManager.customFile(act, row).toPath());
	}

	// taps Mail, confirms the five notes and gives the intent started once they are ready
	static Intent mail(Activity act) throws InterruptedException {
		menu(act).findViewById(R.id.post_action_mail).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// With five notes checked, a confirmation about the time the work takes comes first. The
		// share starts only after its positive button is tapped.
		assertEquals(act.getString(R.string.summary_nof_notes_that_take_time), shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(act);
		// getNextStartedActivity takes the intent off the queue, so a second call to mail sees
		// only the second intent.
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void mailAttachesEachChosenNoteAfterConfirmingFive() throws Exception {
		// Six notes with five checked: only the five checked ones may be sent. The colon in the
		// title does not appear in the attachment names below, which start with "ab".
		SNMultipleSelectViewActivity act = select(6, 5, "a:b");
		// This address is expected back in EXTRA_EMAIL.
		PreferenceManager.getDefaultSharedPreferences(act).edit().putString("default_mail_setting", "me@example.com").commit();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "image/jpeg");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The only app that takes the send intent has no "mail" in its name: a chooser offers it.
		ComponentName share = new ComponentName("com.example.share", "com.example.share.Send");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(share);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(share, filter);
		Intent chooser = mail(act);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent offered = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(5, offered.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(act.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(act.getPackageManager()).addIntentFilterForActivity(mail, filter);
		// Now an app whose names contain "mail" also matches the filter, so the intent is expected
		// to be addressed to it directly and not through a chooser.
		Intent sent = mail(act);
		assertEquals(mail, sent.getComponent());
		assertArrayEquals(new String[] {"me@example.com"}, sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
		ArrayList<Uri> uris = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(5, uris.size());
		for (int i = 0; i < 5; i++) {
			// Same-titled notes are told apart by a number from 2 on: i = 0 gives "ab.jpg", i = 1
			// gives "ab2.jpg" and i = 4 gives "ab5.jpg".
			assertEquals("ab" + (i == 0 ? "" : i + 1) + ".jpg", uris.get(i).getPathSegments().get(0));
			try (InputStream in = act.getContentResolver().openInputStream(uris.get(i))) {
				assertArrayEquals(image(act, i), in.readAllBytes());
			}
		}
		// A query on the second URI must report the file's name and its true byte size, so a
		// receiving app sees the real length.
		try (Cursor c = act.getContentResolver().query(uris.get(1), null, null, null, null)) {
			c.moveToFirst();
			assertEquals("ab2.jpg", c.getString(c.getColumnIndex("_display_name")));
			assertEquals(image(act, 1).length, c.getLong(c.getColumnIndex("_size")));
		}
	}

	@Test
	public void galleryAsksPermissionThenSavesEachImage() throws Exception {
		SNMultipleSelectViewActivity act = select(2, 2, "a");
		ShadowContentResolver resolver = shadowOf(act.getContentResolver());
		// Inserts get database ids counting from 1, so the first image saved lands at
		// EXTERNAL_CONTENT_URI/1, where the registered stream captures its bytes.
		resolver.setNextDatabaseIdForInserts(1);
		ByteArrayOutputStream first = new ByteArrayOutputStream();
		resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), first);

		View menu = menu(act);
		menu.findViewById(R.id.post_action_cameraroll).performClick();
		// Without the permission, the tap only asks for it, and nothing is inserted yet.
		assertEquals(SNActionDialog.MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE, shadowOf(act).getLastRequestedPermission().requestCode);
		assertEquals(0, resolver.getInsertStatements().size());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Robolectric does not answer the request on its own, so the grant is delivered by hand.
		// The save then starts from this callback.
		act.onRequestPermissionsResult(SNActionDialog.MY_WRITE_EXTERNAL_STORAGE_REQUEST_CODE,
				new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		idle(act);
		assertEquals(act.getString(R.string.message_save_cameraroll_succeeded), shown());
		assertEquals(2, resolver.getInsertStatements().size());
		// The second byte of a JPEG file is 0xd8.
		assertEquals(0xd8, first.toByteArray()[1] & 0xff); // a JPEG

		ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
		// With the storage removed, the tap shows the no-storage message at once, with no
		// permission request.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		menu(act).findViewById(R.id.post_action_cameraroll).performClick();
		assertEquals(act.getString(R.string.message_detail_edit_no_external_storage), shown());
	}

	@Test
	public void evernoteCreatesTheNoteInTheChosenNotebook() throws Exception {
		SNMultipleSelectViewActivity act = select(1, 1, "a", "work", "home");
		File store = tmp.newFolder();
		// Points the note store at a temporary folder; the assertions below read the created note
		// from there.
		System.setProperty("notestore.dir", store.getPath());
		Notebook work = new Notebook();
		work.setName("Work");
		NoteStore.Client account = new NoteStore.Client(store);
		// Asked first, so that the account holds a default notebook besides Work. The picker below
		// is expected to list exactly these two.
		account.getDefaultNotebook("token");
		work = account.createNotebook("token", work);
		// the account as the sign-in leaves it
		SNEvernoteManager evernote = new SNEvernoteManager(act);
		// An inner-class instance needs the manager. Its consumer and provider are filled as the
		// OAuth flow would leave them, then completeAuthentication saves the account, which logOut
		// in the finally block removes.
		SNEvernoteManager.OAuthContext signIn = evernote.new OAuthContext();
		signIn.consumer.setTokenWithSecret("token", "secret");
		HttpParameters answer = new HttpParameters();
		answer.put("edam_noteStoreUrl", "store");
		answer.put("edam_webApiUrlPrefix", "web");
		answer.put("edam_userId", "1");
		signIn.provider.setResponseParameters(answer);
		evernote.completeAuthentication(signIn);
		try {
			// "each_time" makes the post open the notebook picker first, instead of sending at
			// once.
			PreferenceManager.getDefaultSharedPreferences(act).edit().putString("notebook_specify", "each_time").commit();
			menu(act).findViewById(R.id.post_action_evernote).performClick();
			idle(act);
			Intent pick = shadowOf(act).getNextStartedActivity();
			SNNotebookSelectViewActivity picker = Robolectric.buildActivity(SNNotebookSelectViewActivity.class, pick).setup().get();
			ListView notebooks = picker.findViewById(R.id.list_select_notebook);
			assertEquals(2, notebooks.getCount());
			int chosen = ((ArrayAdapter<String>) notebooks.getAdapter()).getPosition("Work");
			notebooks.performItemClick(null, chosen, chosen);
			picker.findViewById(R.id.button_send).performClick();
			// Robolectric does not deliver the picker's result by itself, so it is handed back to
			// the screen, which then posts the note.
			shadowOf(act).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
			idle(act);
			assertEquals(act.getString(R.string.message_post_evernote_succeeded), shown());
			// The note is the only folder under the chosen notebook's guid folder, which shows it
			// was created in Work.
			File note = new File(store, work.getGuid()).listFiles(File::isDirectory)[0];
			assertEquals("a", new String(Files.readAllBytes(new File(note, "title").toPath())));
			// Tags are expected one per line, in the order that select gave them.
			assertEquals("work\nhome", new String(Files.readAllBytes(new File(note, "tags").toPath())));
			// The image resource is the file named by 32 lowercase hex digits.
			File resource = note.listFiles((dir, name) -> name.matches("[0-9a-f]{32}"))[0];
			assertArrayEquals(image(act, 0), Files.readAllBytes(resource.toPath()));

			// a named notebook with spaces around it: made once, then found
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			// The name has spaces around it, and the count at the end expects exactly one notebook
			// named "Trip" with no spaces, so the name is trimmed.
			PreferenceManager.getDefaultSharedPreferences(act).edit().putString("notebook_specify", "specified")
					.putString("notebook_specified_name", " Trip ").commit();
			// Two posts: the first must create the notebook, and the second must find it and not
			// make another.
			for (int i = 0; i < 2; i++) {
				menu(act).findViewById(R.id.post_action_evernote).performClick();
				idle(act);
				assertEquals(act.getString(R.string.message_post_evernote_succeeded), shown());
			}
			assertEquals(1, account.listNotebooks("token").stream().filter(n -> n.getName().equals("Trip")).count());

			// the note's image is gone: the post fails
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			PreferenceManager.getDefaultSharedPreferences(act).edit().putString("notebook_specify", "default").commit();
			// Deleting the note's image file makes the next post fail, even with the default
			// notebook.
			SNDataManager.customFile(act, (Row) ((ListView) act.findViewById(R.id.list_multiple_select)).getItemAtPosition(0)).delete();
			menu(act).findViewById(R.id.post_action_evernote).performClick();
			idle(act);
			assertEquals(act.getString(R.string.message_post_evernote_failed), shown());
		} finally {
			// Signs out even when an assertion fails, so later tests see no Evernote account.
			evernote.logOut();
		}
	}

	@Test
	public void withoutAccountsTheServicesHideAndATweetGivesOneResult() throws Exception {
		SNMultipleSelectViewActivity act = select(1, 1, "a");
		View menu = menu(act);
		for (int id : new int[] {R.id.post_action_evernote, R.id.post_action_dropbox, R.id.post_action_twitter,
				R.id.post_action_googledrive, R.id.post_action_delete}) {
			// With no account set, each service button and Delete are expected to be gone from the
			// menu.
			assertEquals(View.GONE, menu.findViewById(id).getVisibility());
		}
		// Closes this menu so that the next call to menu opens a fresh one.
		menu.findViewById(R.id.post_action_cancel).performClick();

		// with a Twitter session (the stand-in's twitter.user) the settings name its user and the
		// menu shows Twitter, whose tap opens the composer
		System.setProperty("tweets.dir", tmp.getRoot().getPath());
		System.setProperty("twitter.user", "page_writer");
		try {
			SNSettingsActivity settings = Robolectric.buildActivity(SNSettingsActivity.class).setup().get();
			// The settings entry title is expected to show the signed-in user's name.
			assertEquals("page_writer", settings.findPreference("edit_twitter_acount").getTitle());
			View twitter = menu(act).findViewById(R.id.post_action_twitter);
			assertEquals(View.VISIBLE, twitter.getVisibility());
			twitter.performClick();
		} finally {
			// Cleared even on failure, so later tests see no Twitter session.
			System.clearProperty("twitter.user");
		}
		// Runs the composer from the intent that the tap started; its result reaches the screen
		// only once the composer has run.
		Robolectric.buildActivity(ComposerActivity.class, shadowOf(act).getNextStartedActivity()).setup();
		idle(act);
		int results = 0;
		// Counts every shown dialog with the success text, so a result reported twice would give 2
		// and fail.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView text = d.findViewById(R.id.dialog_content);
			results += text != null && text.getText().equals(act.getString(R.string.message_post_twitter_succeeded)) ? 1 : 0;
		}
		assertEquals(1, results);
		// The only folder in the root is the tweet, which holds its text and the note's image.
		File tweet = tmp.getRoot().listFiles(File::isDirectory)[0];
		assertTrue(new File(tweet, "tweet.txt").length() > 0);
		assertArrayEquals(image(act, 0), Files.readAllBytes(new File(tweet, "image").toPath()));
	}

	@Test
	public void dropboxLinksTheAccountThenUploadsEachNoteOnce() throws Exception {
		// Dropbox uploads are written under the temporary root, so the app's "SHOT NOTE" folder
		// appears there.
		System.setProperty("dropbox.dir", tmp.getRoot().getPath());
		SNMultipleSelectViewActivity act = select(2, 2, "a");
		ActivityController<SNSettingsActivity> controller = Robolectric.buildActivity(SNSettingsActivity.class).setup();
		SNSettingsActivity settings = controller.get();
		Preference entry = settings.findPreference("edit_dropbox_acount");
		// The Dropbox account lookup answers with the JVM's user name as the display name, so the
		// linked entry's title equals it.
		String user = System.getProperty("user.name");
		try {
			// the entry starts the SDK's sign-in; the user's approval hands the token back as the SDK does
			assertEquals("com.dropbox.core.android.AuthActivity", SettingsTest.opens(settings, "edit_dropbox_acount"));
			Intent approved = new Intent();
			approved.putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:");
			approved.putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "approved");
			approved.putExtra(AuthActivity.EXTRA_UID, "1");
			AuthActivity.result = approved;
			// Pausing and resuming the settings screen lets it pick up the sign-in result on
			// resume.
			controller.pause().resume();
			// The title changes only after the account lookup answers, so the test waits for it.
			DetailTest.idleUntil(() -> user.equals(entry.getTitle()));

			File folder = new File(tmp.getRoot(), "SHOT NOTE");
			// Both notes are sent twice. Uploads overwrite at their path, so the folder still
			// holds exactly two files afterwards.
			for (int i = 0; i < 2; i++) {
				menu(act).findViewById(R.id.post_action_dropbox).performClick();
				idle(act);
				assertEquals(act.getString(R.string.message_post_dropbox_succeeded), shown());
				ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			}
			String[] names = folder.list();
			Arrays.sort(names);
			// Names join the title and the take date, with "/" turned into "-" and ":" into "_":
			// "2026/01/02 10:00:01" gives "a_2026-01-02 10_00_01.jpg".
			assertArrayEquals(new String[] {"a_2026-01-02 10_00_00.jpg", "a_2026-01-02 10_00_01.jpg"}, names);
			assertArrayEquals(image(act, 1), Files.readAllBytes(new File(folder, names[1]).toPath()));

			// the entry now opens the account screen, whose Sign out leaves the entry not set
			assertEquals(".SNSettingsEditDropboxAcountActivity", SettingsTest.opens(settings, "edit_dropbox_acount"));
			SNSettingsEditDropboxAcountActivity account = Robolectric.buildActivity(SNSettingsEditDropboxAcountActivity.class).setup().get();
			assertEquals(user, ((TextView) account.findViewById(R.id.acount_name)).getText().toString());
			account.findViewById(R.id.acount_button).performClick();
			controller.pause().resume();
			DetailTest.idleUntil(() -> "Not set".equals(entry.getTitle()));
			// signed out, nothing can be sent
			assertEquals(SNDropboxManager.ErrorKind.FAILED, new SNDropboxManager(act).sendFiles(CameraTest.notes()));
		} finally {
			// Cleared so that a later sign-in in another test is not approved at once.
			AuthActivity.result = null;
		}
	}

	@Test
	public void googleDriveSignsInThenUploadsIntoOneAppFolder() throws Exception {
		System.setProperty("drive.dir", tmp.getRoot().getPath());
		SNMultipleSelectViewActivity act = select(2, 2, "a");
		// The device account that the Google sign-in is expected to find.
		System.setProperty("google.account", "writer@example.com");
		try {
			SNSettingsActivity settings = Robolectric.buildActivity(SNSettingsActivity.class).setup().get();
			SettingsTest.tap(settings, "edit_google_drive_acount");
			Intent opened = shadowOf(settings).getNextStartedActivity();
			SNSettingsEditGoogleDriveAcountActivity account = Robolectric.buildActivity(SNSettingsEditGoogleDriveAcountActivity.class, opened).setup().get();
			Button button = account.findViewById(R.id.acount_button);
			button.performClick();
			// Answers the sign-in request that the button started with success, which completes
			// the sign-in.
			shadowOf(account).receiveResult(shadowOf(account).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
			// The button reads "Sign out" only once the sign-in has finished in the background.
			DetailTest.idleUntil(() -> button.getText().toString().equals("Sign out"));
			assertEquals("writer@example.com", ((TextView) account.findViewById(R.id.acount_name)).getText().toString());

			// the first share makes the app's folder, the second finds it; both times each image lands in it
			File folder = new File(tmp.getRoot(), "SHOT NOTE");
			String id = null;
			for (int i = 0; i < 2; i++) {
				menu(act).findViewById(R.id.post_action_googledrive).performClick();
				idle(act);
				assertEquals(act.getString(R.string.message_post_googledrive_succeeded), shown());
				ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
				// Uploads may still be landing when the result dialog shows, so the test waits
				// until both files exist. Each file appears whole at once, so it can be compared
				// as soon as it exists.
				DetailTest.idleUntil(() -> new File(folder, "a_2026-01-02 10_00_01.jpg").exists()
						&& new File(folder, "a_2026-01-02 10_00_00.jpg").exists());
				String folderId = new String(Files.readAllBytes(new File(folder, ".id").toPath()));
				// The folder's .id must stay the same in the second round, which shows that the
				// folder was found and not made again.
				assertEquals(i == 0 ? folderId : id, folderId);
				id = folderId;
				assertArrayEquals(image(act, 0), Files.readAllBytes(new File(folder, "a_2026-01-02 10_00_00.jpg").toPath()));
				// Both uploads are removed, so that the next round's wait sees only new files.
				new File(folder, "a_2026-01-02 10_00_00.jpg").delete();
				new File(folder, "a_2026-01-02 10_00_01.jpg").delete();
			}
			// The root holds only the "SHOT NOTE" folder, so no second folder was made.
			assertEquals(1, tmp.getRoot().list().length);

			// the server fails the folder search: the share fails
			System.setProperty("drive.dir", new File(tmp.newFile(), "drive").getPath());
			menu(act).findViewById(R.id.post_action_googledrive).performClick();
			idle(act);
			assertEquals(act.getString(R.string.message_post_googledrive_failed), shown());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();
			// the account is signed out on the device, its email still saved: sign in again
			System.clearProperty("google.account");
			menu(act).findViewById(R.id.post_action_googledrive).performClick();
			idle(act);
			assertEquals(act.getString(R.string.message_post_googledrive_failed_credential), shown());
			ShadowDialog.getLatestDialog().findViewById(R.id.btn_ok).performClick();

			// Signing out clears both the screen and the saved email.
			button.performClick();
			assertEquals("Not set / Sign in", ((TextView) account.findViewById(R.id.acount_name)).getText() + " / " + button.getText());
			assertEquals(null, PreferenceManager.getDefaultSharedPreferences(act).getString(SNGoogleDrive.KEY_GOOGLE_EMAIL, null));
		} finally {
			System.clearProperty("google.account");
		}
	}
}
