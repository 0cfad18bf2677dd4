/*
 * Host side of the `logcat` stand-in (stubs/bin/logcat): stands in for the device's log buffer.
 * record() streams Robolectric's ShadowLog (the app's android.util.Log lines) to the file that
 * the logcat script prints with -d: $MECH_LOGCAT, or target/logcat.txt in the working directory.
 * It also writes the host's build properties beside it (getprop.txt) for the getprop script.
 */
package com.garmin.android.apps.mech.stubs;

import android.os.Build;

import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public final class HostLogcat {
	private HostLogcat() {
	}

	public static File file() {
		String path = System.getenv("MECH_LOGCAT");
		return new File(path != null ? path : "target/logcat.txt").getAbsoluteFile();
	}

	/** Starts a fresh log file and sends the app's log lines to it from now on. */
	public static File record() throws IOException {
		File f = file();
		f.getParentFile().mkdirs();
		PrintStream props = new PrintStream(new FileOutputStream(new File(f.getParentFile(), "getprop.txt"), false));
		String[][] values = {
			{ "ro.build.version.release", Build.VERSION.RELEASE },
			{ "ro.build.version.sdk", Integer.toString(Build.VERSION.SDK_INT) },
			{ "ro.build.fingerprint", Build.FINGERPRINT },
			{ "ro.product.manufacturer", Build.MANUFACTURER },
			{ "ro.product.model", Build.MODEL },
			{ "ro.product.device", Build.DEVICE },
			{ "ro.build.type", Build.TYPE } };
		for (String[] v : values) {
			props.println("[" + v[0] + "]: [" + v[1] + "]");
		}
		props.close();
		ShadowLog.stream = new PrintStream(new FileOutputStream(f, false), true);
		return f;
	}

	/** Stops recording (the file stays for the logcat script). */
	public static void stop() {
		PrintStream s = ShadowLog.stream;
		ShadowLog.stream = null;
		if (s != null) {
			s.close();
		}
	}
}
