/*
 * Robolectric tests that the display.mode preference switches units across the app. TripJobsTest
 * helpers start a fresh app wired to a StandInDongle whose simulated clock drives the screens. The
 * tests read the trip, fuel and gauge tabs, a saved trip's summary and an acceleration run's
 * results in both modes. tearDown closes the dongle and waits for background tasks so nothing
 * leaks into the next test.
 */
package com.garmin.android.apps.mech;

import static com.garmin.android.apps.mech.TripJobsTest.idle;
import static com.garmin.android.apps.mech.TripJobsTest.tab;
import static com.garmin.android.apps.mech.TripJobsTest.text;
import static com.garmin.android.apps.mech.TripJobsTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.stubs.StandInDongle;
import com.garmin.android.apps.mech.widget.Gauge;
import com.garmin.android.apps.mech.widget.MultiHistogram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Job 10: pref display.mode switches the units shown. */
@RunWith(RobolectricTestRunner.class)
public class UnitsTest {
	private StandInDongle mDongle;

	@Before
	public void setUp() throws Exception {
		mDongle = TripJobsTest.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		mDongle.close();
		// Background writes of this test must not land in the next test's database.
		BackgroundTasks.await();
	}

	@Test
	public void runChartSpeedValuesShowInTheChosenUnit() {
		MechMain main = TripJobsTest.start();
		// The shared formatter for the run chart's speed category. The same input 100 reads "270
		// km/h" in metric and "168 mph" in imperial; 270 / 1.609344 ≈ 167.8, rounded to 168.
		MultiHistogram.Category.Formatter speed = AppConstants.sFormatters.get(AppConstants.CAT_SPEED);
		VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
		assertEquals("270 km/h", speed.formatValue(main, 0, 100));
		VehicleData.languageMode = VehicleData.LanguageMode.IMPERIAL;
		assertEquals("168 mph", speed.formatValue(main, 0, 100));
	}

	@Test
	public void displayModeSwitchesTheUnitsOfTabsGaugesSummaryAndResults() {
		MechMain main = TripJobsTest.start();
		mDongle.connectAndIdle(main);
		// 88 km/h is 54.68 mph (88 / 1.609344).
		mDongle.setSpeed(88);
		Activity gauges = tab(main, "gauges");
		Activity fuel = tab(main, "fuel.economy");
		Activity trip = tab(main, "trip");
		// Recording starts while still in metric, so the trip spans the mode switch.
		main.findViewById(R.id.trip_start_stop).performClick();

		displayMode(main, "imperial");
		// Advancing the simulated clock gives the trip tab time to refresh in the new unit.
		mDongle.advance(Duration.ofSeconds(3));
		assertEquals("54.68 mph", value(trip, R.id.trip_speed));
		assertTrue(value(trip, R.id.trip_distance).endsWith(" mi"));
		// The fuel tab is shown before advancing, and it formats speed with one decimal: "54.7
		// mph" against the trip tab's "54.68 mph".
		tab(main, "fuel.economy");
		mDongle.advance(Duration.ofSeconds(2));
		assertEquals("54.7 mph", value(fuel, R.id.speed));
		assertTrue(text(fuel, R.id.current_econ_text).endsWith(" mpg"));
		assertTrue(value(fuel, R.id.fuel_rate).endsWith(" gal/s"));
		assertTrue(value(fuel, R.id.fuel_used).endsWith(" gal"));
		tab(main, "gauges");
		mDongle.advance(Duration.ofSeconds(1));
		assertEquals("mph", speedGaugeUnit(gauges));

		displayMode(main, "metric");
		mDongle.advance(Duration.ofSeconds(1));
		assertEquals("km/h", speedGaugeUnit(gauges));
		tab(main, "fuel.economy");
		mDongle.advance(Duration.ofSeconds(2));
		assertEquals("88.0 km/h", value(fuel, R.id.speed));
		assertTrue(text(fuel, R.id.current_econ_text).endsWith(" km/L"));
		// Stopping the recording saves the trip that summaryRows opens below.
		main.findViewById(R.id.trip_start_stop).performClick();

		// The saved trip's summary and an acceleration run's results, in both modes.
		AccelRun.Results run = new AccelRun.Results();
		// topSpeed is held in metres per second, so 88 km/h is converted before the results screen
		// formats it.
		run.topSpeed = Convert.kmhToMps(88);
		Map<String, String> summary = summaryRows(main);
		Map<String, String> results = resultRows(run);
		assertEquals("88.00 km/h", summary.get(main.getString(R.string.trip_top_speed)));
		assertTrue(summary.get(main.getString(R.string.trip_total_distance)).endsWith(" km"));
		assertEquals("88.00 km/h", results.get(main.getString(R.string.top_speed)));

		displayMode(main, "imperial");
		// Both screens are rebuilt after the switch, so their rows show the mode now in force.
		summary = summaryRows(main);
		results = resultRows(run);
		assertEquals("54.68 mph", summary.get(main.getString(R.string.trip_top_speed)));
		assertTrue(summary.get(main.getString(R.string.trip_total_distance)).endsWith(" mi"));
		assertEquals("54.68 mph", results.get(main.getString(R.string.top_speed)));
	}

	private static void displayMode(MechMain main, String mode) {
		// commit() writes the preference synchronously before idle(0) runs.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("display.mode", mode).commit();
		idle(0);
	}

	private static String speedGaugeUnit(Activity gauges) {
		// Reads private fields through reflection: mGauges, mDial and mUnit. Renaming any of them
		// breaks this helper.
		List<Gauge> all = ReflectionHelpers.getField(gauges, "mGauges");
		for (Gauge g : all) {
			// 0x0D is the pid these tests pair with speed.
			if (g.getPid() == 0x0D) {
				Object dial = ReflectionHelpers.getField(g, "mDial");
				return ReflectionHelpers.getField(dial, "mUnit");
			}
		}
		throw new AssertionError("no speed gauge");
	}

	/** The summary of the first trip in the trips list (opened from the menu). */
	private static Map<String, String> summaryRows(MechMain main) {
		// The trip list is newest first, so item 0 is the trip just stopped. Its click intent is
		// used to build the summary activity directly.
		TripListActivity list = TripJobsTest.openTrips(main);
		ListView rows = (ListView)list.findViewById(android.R.id.list);
		shadowOf(rows).populateItems();
		shadowOf(rows).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		TripSummaryActivity summary = Robolectric.buildActivity(TripSummaryActivity.class, open).setup().get();
		return rows((ListView)summary.findViewById(android.R.id.list));
	}

	private static Map<String, String> resultRows(AccelRun.Results run) {
		Intent intent = new Intent().putExtra("extra.accel.results", run);
		AccelerationRunResultsActivity results = Robolectric.buildActivity(AccelerationRunResultsActivity.class, intent).setup().get();
		return rows((ListView)results.findViewById(android.R.id.list));
	}

	/**
	 * A null convertView builds each row fresh; the LinkedHashMap keeps list order, and a repeated
	 * title overwrites the earlier row.
	 */
	private static Map<String, String> rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		Map<String, String> rows = new LinkedHashMap<String, String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			rows.put(text(row, android.R.id.text1), text(row, android.R.id.text2));
		}
		return rows;
	}
}
