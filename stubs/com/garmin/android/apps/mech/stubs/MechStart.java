/*
 * The start command (host glue): stands in for launching the app on a phone. Runs MechStartRun
 * under Robolectric with JUnitCore: MechMain with real tabs and the stand-in dongle bonded, connected
 * as a user would, then prints the main screen's and the chosen tab's texts and writes a PNG.
 *   --tab trip|gauges|fuel|vehicles   tab to show (default trip)
 *   --out DIR                          folder for the PNG (default target)
 */
package com.garmin.android.apps.mech.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.util.Arrays;

public final class MechStart {
	private MechStart() {
	}

	public static void main(String[] args) {
		String tab = "trip";
		String out = "target";
		for (int i = 0; i < args.length; i++) {
			if ("--tab".equals(args[i]) && i + 1 < args.length) {
				tab = args[++i];
			} else if ("--out".equals(args[i]) && i + 1 < args.length) {
				out = args[++i];
			} else {
				usage();
			}
		}
		if (!Arrays.asList("trip", "gauges", "fuel", "vehicles").contains(tab)) {
			usage();
		}
		System.setProperty("mech.tab", tab);
		System.setProperty("mech.out", out);
		// Robolectric's native graphics (needed for the PNG) has no Linux Arm build.
		boolean png = !System.getProperty("os.name").startsWith("Linux")
				|| System.getProperty("os.arch").matches("amd64|x86_64");
		System.setProperty("mech.png", Boolean.toString(png));
		System.setProperty("robolectric.graphicsMode", png ? "NATIVE" : "LEGACY");
		Result result = JUnitCore.runClasses(MechStartRun.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static void usage() {
		System.err.println("usage: MechStart [--tab trip|gauges|fuel|vehicles] [--out DIR]");
		System.exit(2);
	}
}
