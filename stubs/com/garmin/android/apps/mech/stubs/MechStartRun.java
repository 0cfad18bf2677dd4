/*
 * The start command's Robolectric run (host glue, started by MechStart; not a test): stands in
 * for a phone running the app. Launches the manifest's launcher activity (MechMain) with the real
 * tabs and the stand-in dongle bonded, answers the startup warning, connects, shows the tab
 * given by -Dmech.tab, starts a trip, prints the texts of the main screen and of the tab with live values and
 * writes <mech.out>/screen-<tab>.png.
 */
package com.garmin.android.apps.mech.stubs;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.garmin.android.apps.mech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MechStartRun {

	@Test
	public void run() throws Exception {
		String tab = System.getProperty("mech.tab", "trip");
		File outDir = new File(System.getProperty("mech.out", "target"));

		StandInDongle dongle = StandInDongle.install();
		dongle.setRpm(2400);
		dongle.setSpeed(88);
		dongle.setThrottle(22);
		dongle.setLoad(35);
		dongle.setMaf(12.5f);

		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		TabActivity main = (TabActivity)Robolectric.buildActivity(launcher, launch).setup().get();

		dongle.connectAndIdle(main);
		// Start a trip, as a driver would, so the trip and fuel tabs show live values too.
		main.findViewById(R.id.trip_start_stop).performClick();
		String tag = "fuel".equals(tab) ? "fuel.economy" : "vehicles".equals(tab) ? "vehicle.info" : tab;
		main.getTabHost().setCurrentTabByTag(tag);
		dongle.advance(Duration.ofSeconds(5));

		System.out.println("== main screen ==");
		for (String line : ScreenDump.visibleTexts(main.getWindow().getDecorView(), android.R.id.tabcontent)) {
			System.out.println(line);
		}
		System.out.println("== tab " + tag + " ==");
		Activity current = main.getLocalActivityManager().getCurrentActivity();
		for (String line : ScreenDump.visibleTexts(current.getWindow().getDecorView(), 0)) {
			System.out.println(line);
		}
		if (Boolean.getBoolean("mech.png")) {
			View decor = main.getWindow().getDecorView();
			File png = ScreenDump.savePng(decor, new File(outDir, "screen-" + tab + ".png"));
			System.out.println("== picture: " + png.getAbsolutePath());
		} else {
			System.out.println("== no picture: Robolectric draws natively only on x86-64 Linux and on macOS");
		}
		dongle.close();
	}
}
