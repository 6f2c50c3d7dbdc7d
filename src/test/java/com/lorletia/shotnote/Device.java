package com.lorletia.shotnote;

import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.stream.Stream;

import com.orm.core.Database;
import com.orm.core.DatabaseManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's part under Robolectric: free internal and external storage, a mounted SD card, a
 * clock at this machine's time, a device log in the file that the logcat stand-in (stubs/bin) reads,
 * a network on which only the Dropbox and Google Drive stand-ins (stubs/host) answer, and no notes
 * left from an earlier test (the app keeps its database connection in statics). Like a
 * real device's, its storage can outlive a run: keep() puts it under target/device, and restore()
 * brings it back in a later run (the start command does), so the notes a test made show there.
 */
public final class Device {
	private Device() {
	}

	public static void ready() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
		CloudServers.register();
		String log = System.getenv("LOGCAT_FILE");
		if (ShadowLog.stream == null && log != null) {
			try {
				ShadowLog.stream = new PrintStream(new FileOutputStream(log, true), true);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		if (Database.getInstance().isInitialized()) {
			for (String table : new String[] {"resolve", "tag", "note"}) {
				DatabaseManager.getInstance().execute("DELETE FROM " + table, new Object[0]);
			}
		}
	}

	private static final File KEPT = new File("target/device");

	public static void keep() throws IOException {
		copy(new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir), new File(KEPT, "data"));
		// The app's database stays open where the first test of the run made it.
		File databases = new File(KEPT, "data/databases");
		databases.mkdirs();
		DatabaseManager.getInstance().backup(databases.getPath());
		copy(Environment.getExternalStorageDirectory(), new File(KEPT, "sdcard"));
	}

	public static void restore() throws IOException {
		copy(new File(KEPT, "data"), new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir));
		copy(new File(KEPT, "sdcard"), Environment.getExternalStorageDirectory());
	}

	private static void copy(File from, File to) throws IOException {
		if (!from.exists()) {
			return;
		}
		try (Stream<Path> paths = Files.walk(from.toPath())) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.toPath().resolve(from.toPath().relativize(path));
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
