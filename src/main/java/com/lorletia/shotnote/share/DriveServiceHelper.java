/*
 * Wraps a Drive client so that folder creation, folder lookup by name, text-file creation and file
 * uploads run off the calling thread and hand back Task results holding a Drive file ID, and
 * sometimes its name. Each Task-returning method submits a Callable to one shared single-thread
 * executor, so requests run one at a time in the order they were submitted. A null parent ID is
 * turned into Drive's "root" alias. isAppFolderExists is the exception: it queries on the caller's
 * thread and reports any failure as false.
 */
package com.lorletia.shotnote.share;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveServiceHelper {
	/**
	 * Supplied by the constructor and used by every request; this class builds no client of its
	 * own.
	 */
	final Drive mDriveService;

	/**
	 * Because there is one worker thread, a folder created by an earlier call finishes before an
	 * upload submitted later starts.
	 */
	private final Executor mExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Drive marks folders with this MIME type; it is used both to create folders and to filter
	 * searches.
	 */
	public static String TYPE_GOOGLE_DRIVE_FOLDER = "application/vnd.google-apps.folder";

	public DriveServiceHelper(Drive mService) {
		this.mDriveService = mService;
	}

	/**
	 * Creates a folder under the given parent (or My Drive root) and returns its file ID.
	 */
	public Task<GoogleDriveFileHolder> createFolder(final String title,
			final String parentId) {
		// Tasks.call runs the Callable on mExecutor; any exception thrown inside fails the
		// returned Task and reaches its failure listeners.
		return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
			@Override
			public GoogleDriveFileHolder call() throws Exception {

				GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();
				List<String> lst;
				if (parentId == null) {
					lst = Collections.singletonList("root");
				} else {
					lst = Collections.singletonList(parentId);
				}

				File metadata = new File().setParents(lst).setMimeType(TYPE_GOOGLE_DRIVE_FOLDER)
						.setName(title);

				// execute() blocks the worker thread until Drive answers; an IOException here
				// fails the Task.
				File googleFile = mDriveService.files().create(metadata).execute();;
				if (googleFile == null) {
					throw new IOException("Null result when requesting file creation.");
				}
				// Only the ID is filled in; the holder's name is left unset here.
				googleDriveFileHolder.setId(googleFile.getId());
				return googleDriveFileHolder;
			}
		});

	}

	/**
	 * Resolves to a holder for the first matching folder, or to a holder with no ID set when
	 * nothing matches; callers detect the no-match case by the missing ID.
	 */
	public Task<GoogleDriveFileHolder> searchFolder(final String folderName) {
		return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
			@Override
			public GoogleDriveFileHolder call() throws Exception {
				// For folderName "SHOT NOTE" the query becomes mimeType =
				// 'application/vnd.google-apps.folder' and name = 'SHOT NOTE' and trashed=false,
				// so trashed folders and non-folders with that name are skipped.
				FileList result = mDriveService.files().list()
						.setQ("mimeType = '" + TYPE_GOOGLE_DRIVE_FOLDER + "' and name = '" + folderName
								+ "' and trashed=false ")
						.setSpaces("drive").execute();
				GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();
				// When several folders share the name, the first one in the returned list is
				// taken.
				if (result.getFiles().size() > 0) {
					googleDriveFileHolder.setId(result.getFiles().get(0).getId());
					googleDriveFileHolder.setName(result.getFiles().get(0).getName());
				}
				return googleDriveFileHolder;
			}
		});

	}

	/**
	 *     kiểm tra có thư mục ShotNote trên google driver hay không
	 */
	public boolean isAppFolderExists(final String folderName) {
		// Blocks the caller rather than returning a Task; because every exception is swallowed,
		// false means either no such folder or that the check itself failed.
		boolean check = false;
		try {
			FileList result = mDriveService.files().list()
					.setQ("mimeType = '" + TYPE_GOOGLE_DRIVE_FOLDER + "' and name = '" + folderName
							+ "' and trashed=false ")
					.setSpaces("drive").execute();

			check = result != null && !result.getFiles().isEmpty();
		} catch (Exception e) {

		}
		return check;
	}

	/**
	 * Creates a text file under the given parent (or My Drive root) and returns its file ID.
	 */
	public Task<GoogleDriveFileHolder> createTextFile(final String title,
			final String content,
			final String parentId) {
		// The content string is sent as a text/plain body built by ByteArrayContent.fromString,
		// and the metadata uses the same MIME type.
		return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
			@Override
			public GoogleDriveFileHolder call() throws Exception {
				List<String> root;
				if (parentId == null) {
					root = Collections.singletonList("root");
				} else {
					root = Collections.singletonList(parentId);
				}
				File metadata = new File().setParents(root).setMimeType("text/plain").setName(title);

				File googleFile = mDriveService.files().create(metadata,
						ByteArrayContent.fromString("text/plain", content)).execute();;
				if (googleFile == null) {
					throw new IOException("Null result when requesting file creation.");
				}

				GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();
				googleDriveFileHolder.setId(googleFile.getId());
				return googleDriveFileHolder;
			}
		});

	}

	/**
	 * upload File
	 */
	public Task<GoogleDriveFileHolder> uploadFile(final java.io.File uploadFileData,
			final String title, final String mineType,
			final String parentId) {

		// The local file is streamed as the request body; the same MIME type is used for the
		// metadata and the content, and both ID and name are returned.
		return Tasks.call(mExecutor, new Callable<GoogleDriveFileHolder>() {
			@Override
			public GoogleDriveFileHolder call() throws Exception {
				List<String> root;
				if (parentId == null) {
					root = Collections.singletonList("root");
				} else {
					root = Collections.singletonList(parentId);
				}
				File metadata = new File().setParents(root).setMimeType(mineType).setName(title);

				FileContent mediaContent = new FileContent(mineType, uploadFileData);
				File googleFile =
						mDriveService.files().create(metadata, mediaContent)
								.execute();;

				GoogleDriveFileHolder googleDriveFileHolder = new GoogleDriveFileHolder();
				googleDriveFileHolder.setId(googleFile.getId());
				googleDriveFileHolder.setName(googleFile.getName());
				return googleDriveFileHolder;
			}
		});
	}
}
