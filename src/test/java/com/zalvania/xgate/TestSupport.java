package com.zalvania.xgate;

import com.zalvania.xgate.util.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;

/**
 * Shared by the tests: the app's folders live on the real file system under /data/data, so each
 * test starts from empty folders and the shipped ini.
 */
public class TestSupport {

	/** Empties every app folder, keeps the folders, and reloads the shipped ini. */
	public static void resetFiles() {
		for (String dir : new String[] { Config.TOP_MAIL_DIR, Config.INI_FILE_DIR, Config.TMP_STORAGE_DIR, Config.POP_MAIL_DIR,
				Config.BIGMAIL_IN_DIR, Config.BIGMAIL_OUT_DIR, Config.TOP_WEATHER_DIR }) {
			empty(new File(dir));
		}
		Config.loadRouters();
	}

	private static void empty(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				empty(f);
			} else {
				f.delete();
			}
		}
	}

	/** Writes the local ini from the shipped one with each from→to replacement, then reloads it. */
	public static void writeIni(String... fromTo) throws IOException {
		InputStream in = XGateApplication.CONTEXT.getAssets().open(Config.getIniFileName());
		String ini = new String(in.readAllBytes(), "UTF-8");
		in.close();
		for (int i = 0; i + 1 < fromTo.length; i += 2) {
			ini = ini.replace(fromTo[i], fromTo[i + 1]);
		}
		OutputStream out = new FileOutputStream(Config.getIniFilePath());
		out.write(ini.getBytes("UTF-8"));
		out.close();
		Config.loadRouters();
	}

	/** Interrupts each thread of the named class started since before, and waits for it as threadsEnd does. */
	public static boolean endThreads(Set<Thread> before, String className) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getClass().getName().equals(className)) {
				t.interrupt();
			}
		}
		return threadsEnd(before, className);
	}

	/** Whether each thread of the named class started since before has ended, waiting up to 5 s for each. */
	public static boolean threadsEnd(Set<Thread> before, String className) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getClass().getName().equals(className)) {
				t.join(5000);
				if (t.isAlive()) {
					return false;
				}
			}
		}
		return true;
	}
}
