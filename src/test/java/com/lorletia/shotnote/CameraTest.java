/*
 * Drives the camera flow on Robolectric with native graphics. openCamera taps the main list's
 * camera button, and shoot fakes the preview surface, the focus answers and the shutter, with the
 * picture taken from ShadowPictureCamera.nextPicture. waitForStart polls until the processing
 * started the next activity, and next() moves the activity lifecycles as the system would. Tests
 * cover a shot becoming a note, a retake, a full disk, a camera held elsewhere and the marker
 * error dialog. ShadowBusyCamera makes Camera.open throw while busy is set, and
 * ShadowNoPageTransformer overrides the transform result.
 */
package com.lorletia.shotnote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ListView;

import com.orm.core.Row;
import com.orm.core.Table;
import com.orm.core.Query;
import com.orm.core.UnitOfWork;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import android.os.Environment;

@RunWith(GLTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPictureCamera.class)
public class CameraTest {

	static byte[] page() {
		// A plain white 160 x 120 page compressed to JPEG at quality 90 serves as the camera's
		// picture.
		Bitmap bitmap = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.WHITE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// runs the main looper until the activity has started another one (the transform runs on the GL thread)
	static Intent waitForStart(Activity activity) throws InterruptedException {
		// Up to 200 rounds of 50 ms, about ten seconds, before giving up.
		for (int i = 0; i < 200; i++) {
			idle();
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		throw new AssertionError("nothing started by " + activity);
	}

	// the host moves on: the shown activity goes to the back (and away once finished), the started one comes up
	static <T extends Activity> ActivityController<T> next(ActivityController<?> from, Class<T> cls, Intent intent) {
		// Checks that the intent targets the expected class before building that activity from it.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		from.pause().stop();
		// The old activity is paused and stopped, and destroyed only if it is finishing, so a list
		// left behind can be resumed later, as the first test does.
		if (from.get().isFinishing()) from.destroy();
		return Robolectric.buildActivity(cls, intent).setup();
	}

	// the person opens the camera from the main list
	static ActivityController<SNCameraViewPortraitActivity> openCamera(ActivityController<SNMainListActivity> list) {
		// The permission is granted first, so the tap opens the camera without asking.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		list.get().findViewById(R.id.main_cameraButton).performClick();
		return next(list, SNCameraViewPortraitActivity.class, shadowOf(list.get()).getNextStartedActivity());
	}

	// the device makes the preview surface and answers focus; the person presses the shutter
	static void shoot(SNCameraViewPortraitActivity camera, byte[] jpeg) {
		// A static field is used because the shadow camera reads it when the picture is taken, so
		// it must be set before the shutter.
		ShadowPictureCamera.nextPicture = jpeg;
		SurfaceView preview = (SurfaceView) camera.findViewById(R.id.preview);
		SurfaceHolder holder = preview.getHolder();
		// The callbacks are copied first, so a callback that changes the holder's list does not
		// disturb the loop; each gets a created surface and a 480 x 640 size.
		for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, ImageFormat.NV21, 480, 640);
		}
		shadowOf(SNCameraViewActivity.mCamera).invokeAutoFocusCallback(true, SNCameraViewActivity.mCamera);
		camera.findViewById(R.id.button_shutter).performClick();
		shadowOf(SNCameraViewActivity.mCamera).invokeAutoFocusCallback(true, SNCameraViewActivity.mCamera);
		// Advances the main looper's clock by 200 ms, so delayed posts from the shot run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static ArrayList<Row> notes() {
		return UnitOfWork.getInstance().query(new Query(Table.find("note"), null, null));
	}

	@Test
	public void photoFromTheMainListBecomesANote() throws Exception {
		Device.ready();
		ActivityController<SNMainListActivity> listController = Robolectric.buildActivity(SNMainListActivity.class).setup();
		SNMainListActivity list = listController.get();
		ActivityController<SNCameraViewPortraitActivity> camera = openCamera(listController);
		shoot(camera.get(), page());
		assertEquals(ImageFormat.NV21, SNCameraViewActivity.mCamera.getParameters().getPictureFormat());

		ActivityController<SNDetailAndEditViewActivity> detailController =
				next(camera, SNDetailAndEditViewActivity.class, waitForStart(camera.get()));
		SNDetailAndEditViewActivity detail = detailController.get();
		detail.findViewById(R.id.detail_edit_button_save).performClick();
		idle();
		assertTrue(detail.isFinishing());

		ArrayList<Row> notes = notes();
		assertEquals(1, notes.size());
		Row note = notes.get(0);
		int id = note.getInteger("id");
		// A new note gets the resource default title, and a take date of 19 characters, the length
		// of "2026/01/02 10:00:00".
		assertEquals(list.getString(R.string.default_self_title), note.getString("title"));
		assertEquals(19, note.getString("take_date").length());
		// The original is checked as "<id>.jpg" in the files directory, beside the custom and
		// thumbnail files; each must be non-empty.
		for (File file : new File[] {new File(SNDataManager.filesDirectoryPath(list), id + ".jpg"),
				SNDataManager.customFile(list, note), SNDataManager.thumbnailFile(list, note)}) {
			assertTrue(file.getPath(), file.length() > 0);
		}
		// The list is still stopped and shows nothing; it shows the note only after restart and
		// resume.
		assertEquals(0, ((ListView) list.findViewById(R.id.main_list)).getAdapter().getCount());
		detailController.pause().stop().destroy();
		listController.restart().resume();
		assertTrue(((ListView) list.findViewById(R.id.main_list)).getAdapter().getCount() > 0);
		Device.keep();
	}

	@Test
	public void retakeDropsTheShotAndReturnsToTheCamera() throws Exception {
		Device.ready();
		ActivityController<SNCameraViewPortraitActivity> camera = openCamera(Robolectric.buildActivity(SNMainListActivity.class).setup());
		shoot(camera.get(), page());
		ActivityController<SNDetailAndEditViewActivity> detail = next(camera, SNDetailAndEditViewActivity.class, waitForStart(camera.get()));
		// Retake finishes the detail screen and starts the camera again; the second shot is left
		// unsaved, so no note exists.
		detail.get().findViewById(R.id.detail_edit_button_retake).performClick();
		assertTrue(detail.get().isFinishing());
		camera = next(detail, SNCameraViewPortraitActivity.class, shadowOf(detail.get()).getNextStartedActivity());
		shoot(camera.get(), page());
		camera.pause().stop().destroy();
		assertEquals(0, notes().size());
	}

	@Test
	public void noSpaceForAPhotoShowsTheAlert() {
		Device.ready();
		SNMainListActivity list = Robolectric.buildActivity(SNMainListActivity.class).setup().get();
		// Registers the data directory with 1 << 20 blocks in all and none free or available, so
		// the app finds no room.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 0, 0);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		list.findViewById(R.id.main_cameraButton).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(alert);
		assertEquals(list.getString(R.string.ST_Error_Message_InternalStrageFull), shadowOf(alert).getMessage().toString());
		// The alert stops the flow: no camera activity is started.
		assertEquals(null, shadowOf(list).getNextStartedActivity());
	}

	// another app holds the camera while the shot's marker error shows: Cancel keeps the camera screen with its alert
	@Test
	@Config(shadows = {ShadowBusyCamera.class, ShadowNoPageTransformer.class})
	public void cameraHeldElsewhereAfterAFailedShot() throws Exception {
		Device.ready();
		ActivityController<SNCameraViewPortraitActivity> camera = openCamera(Robolectric.buildActivity(SNMainListActivity.class).setup());
		shoot(camera.get(), page());
		AlertDialog marker = null;
		// Waits up to about ten seconds for the marker error alert, which follows the transform.
		for (int i = 0; i < 200 && marker == null; i++) {
			idle();
			marker = ShadowAlertDialog.getLatestAlertDialog();
			Thread.sleep(50);
		}
		assertEquals(camera.get().getString(R.string.title_marker_error), shadowOf(marker).getTitle().toString());
		camera.pause().stop();
		ShadowBusyCamera.busy = true;
		try {
			// With the camera held elsewhere, reopening on resume fails before Cancel is pressed
			// on the marker alert.
			camera.restart().resume();
			marker.findViewById(R.id.btnClose).performClick();
			idle();
		} finally {
			// busy is static, so it is reset even on failure to keep later tests able to open the
			// camera.
			ShadowBusyCamera.busy = false;
		}
		assertEquals(SNCameraViewActivity.STATE_INVALID, SNCameraViewActivity.mCameraState);
		assertEquals(camera.get().getString(R.string.alert_cannot_connect_to_camera),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Implements(Camera.class)
	public static class ShadowBusyCamera extends ShadowPictureCamera {
		static boolean busy;

		@Implementation
		protected static Camera open() {
			if (busy) throw new RuntimeException("Fail to connect to camera service");
			// When not busy, opening falls through to the picture camera's shadow.
			return ShadowPictureCamera.open();
		}
	}

	// the transform finds no page
	@Implements(className = "com.lorletia.shotnote.SNPhotoTransformer")
	public static class ShadowNoPageTransformer extends ShadowSNPhotoTransformer {
		@Implementation
		@Override
		protected int transform(SNBitmap in, SNBitmap out, int targetSize, boolean isOCR, byte[] vsh, byte[] fsh) {
			// The real transform still fills the output, but its result is replaced by 3.
			super.transform(in, out, targetSize, isOCR, vsh, fsh);
			return 3;
		}
	}

	// a shot without page markers: OK keeps it for the detail screen, Cancel goes back to the camera
	@Test
	public void markerErrorDialogKeepsOrDropsThePhoto() throws Exception {
		Device.ready();
		for (int button : new int[] {R.id.btnExec, R.id.btnClose}) {
			// The preview bitmap and a null JPEG are set as statics before the activity is built,
			// since it reads them at start.
			SNCameraProcessingActivity.setPreview(Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888));
			SNCameraProcessingActivity.setJPEGData(null);
			SNCameraProcessingActivity processing = Robolectric.buildActivity(SNCameraProcessingActivity.class).setup().get();
			idle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(processing.getString(R.string.title_marker_error), shadowOf(dialog).getTitle().toString());
			dialog.findViewById(button).performClick();
			idle();
			Intent next = shadowOf(processing).getNextStartedActivity();
			assertEquals(button == R.id.btnExec ? SNDetailAndEditViewActivity.class.getName() : SNCameraViewActivity.class.getName(),
					next.getComponent().getClassName());
			// OK also passes a start kind of 2 to the detail screen.
			if (button == R.id.btnExec) assertEquals(2, next.getIntExtra("DETAIL_AND_EDIT_VIEW_START_KIND", -1));
		}
	}
}
