package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.db.ObdDumpTable;
import com.garmin.android.apps.mech.api.trip.HistoryItemType;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.model.ObdRecord;
import com.garmin.android.apps.mech.stubs.StandInDongle;
import com.garmin.android.apps.mech.widget.MultiHistogram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Jobs 6 (trip start/stop), 9 (exit), 11 (trip tab) and 13 (fuel economy tab) through MechMain
 * with its real tabs, GPS fixes from Robolectric's location manager and the stand-in dongle.
 */
@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
	/**
	 * Installed fresh for every test by freshApp and closed in tearDown.
	 */
	private StandInDongle mDongle;
	/**
	 * Shadow of the system location manager: fixes are injected through it, and its listener list
	 * shows whether a trip still listens for GPS.
	 */
	private ShadowLocationManager mGps;
	/**
	 * Fix clock in milliseconds. fix() stamps each fix with it and derives the latitude from how
	 * far it has moved past this starting value, so a test that adds to it moves the track as well
	 * as the time.
	 */
	private long mFixTime = 1000000L;

	@Before
	public void setUp() throws Exception {
		mDongle = freshApp();
		mGps = shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE));
		// GPS is enabled by default so trips can start; the no-GPS test turns it off again before
		// building the activity.
		mGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/**
	 * Metric units, no startup warning, tips or automatic search; the stand-in dongle bonded.
	 */
	static StandInDongle freshApp() throws Exception {
		// Awaiting background tasks first keeps work left by a previous test from running against
		// the fresh state set up below.
		BackgroundTasks.await();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Metric mode fixes the km/h, km and km/L strings the assertions compare; with
		// auto.connect off, tests connect the dongle explicitly through connectAndIdle.
		prefs.edit().putBoolean("show.warning", false).putBoolean("show.tips", false)
				.putBoolean("auto.connect", false).putString("display.mode", "metric").commit();
		StandInDongle dongle = StandInDongle.install();
		TripListActivityTest.forgetCompiledStatements();
		return dongle;
	}

	@After
	public void tearDown() throws Exception {
		mDongle.close();
		// Background writes of this test must not land in the next test's database.
		BackgroundTasks.await();
	}

	// ------------------------------------------------------------------
	// Job 6: trip start/stop
	// ------------------------------------------------------------------

	@Test
	public void gpsTripRunsOnFixesAndStopSavesItForTheTripsList() throws Exception {
		MechMain main = start();
		Button trip = (Button)main.findViewById(R.id.trip_start_stop);
		trip.performClick();
		// Clicking start only puts the trip into its starting state and disables the button until
		// fixes arrive.
		assertTrue(MechanicApp.getInstance().getCurrentTrip().isStarting());
		assertFalse(trip.isEnabled());

		// Five fixes one second apart, each 0.0002 degrees (about 22.24 m) further north: four
		// intervals give about 88.96 m, shown as 0.09 km, and 22.24 m/s shows as about 80 km/h.
		drive(5);
		assertTrue(MechanicApp.getInstance().isTripActive());
		assertEquals(main.getString(R.string.trip_stop_button), trip.getText().toString());
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertEquals("80.08 km/h", value(tab, R.id.trip_speed));
		assertEquals("0.09 km", value(tab, R.id.trip_distance));

		trip.performClick();
		assertFalse(MechanicApp.getInstance().isTripActive());
		assertEquals(main.getString(R.string.trip_start_button), trip.getText().toString());
		// Stopping a GPS trip leaves no location listener registered.
		assertTrue(mGps.getLocationUpdateListeners().isEmpty());

		// The saved trip is read back through the trips list opened from the menu.
		TripListActivity list = openTrips(main);
		ListView rows = (ListView)list.findViewById(android.R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		View row = rows.getAdapter().getView(0, null, rows);
		assertEquals("0.09 km", ((TextView)row.findViewById(R.id.distance)).getText().toString());
		// This GPS trip recorded no vehicle data, so its row hides the recording mark.
		assertEquals(View.GONE, row.findViewById(R.id.recording_present).getVisibility());
	}

	@Test
	public void nextGpsTripAddsNoDistanceFromWhereTheLastOneEnded() throws Exception {
		MechMain main = start();
		Button trip = (Button)main.findViewById(R.id.trip_start_stop);
		trip.performClick();
		drive(3);
		trip.performClick();
		// Ten minutes (and about 13 km) later, the next trip.
		mFixTime += 600000L;
		trip.performClick();
		drive(3);
		trip.performClick();

		Trip.Stats second = MechanicApp.getInstance().getCurrentTrip().getStats();
		// Three fixes give two intervals of about 22.24 m; the roughly 13 km jump from where the
		// first trip ended to the second trip's first fix must not be added.
		assertEquals(2 * 22.24f, second.totalDistanceInMeters, 0.1f);
	}

	@Test
	public void gpsFixFarOffTheLastSpeedIsIgnored() throws Exception {
		MechMain main = start();
		main.findViewById(R.id.trip_start_stop).performClick();
		drive(2);
		// A fix some 90 m too far north: about 110 m/s against the last 22.
		fix(0.0008);
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertEquals("80.08 km/h", value(tab, R.id.trip_speed));
		// Had the outlier counted, 110 m/s would have pushed the top speed to about 396 km/h
		// instead of staying at 80.08.
		assertEquals(80.08f, MechanicApp.getInstance().getCurrentTrip().getStats().topSpeedKph, 0.01f);
	}

	@Test
	public void withoutGpsTheTripAsksToTurnItOn() {
		// GPS is disabled before MechMain is built and before the trip is started.
		mGps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MechMain main = start();
		Button trip = (Button)main.findViewById(R.id.trip_start_stop);
		trip.performClick();
		// The 100 ms idle runs the work posted by the click, including the GPS prompt.
		idle(100);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.dlg_gps_enable_title), shadowOf(dialog).getTitle().toString());
		// While the prompt shows, the button stays enabled and no start is pending.
		assertTrue(trip.isEnabled());
		assertFalse(MechanicApp.getInstance().getCurrentTrip().isStarting());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// The positive button starts the location source settings screen for a result; its request
		// code is checked as a fixed value.
		ShadowActivity.IntentForResult settings = shadowOf((Activity)main).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
		assertEquals(1002, settings.requestCode);
	}

	@Test
	public void backDuringTheStartAbortsIt() {
		MechMain main = start();
		Button trip = (Button)main.findViewById(R.id.trip_start_stop);
		trip.performClick();
		// Back while the trip is starting aborts the start; the 300 ms idle lets the abort finish,
		// and no exit confirmation appears, unlike back when nothing is starting.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle(300);

		Trip current = MechanicApp.getInstance().getCurrentTrip();
		assertFalse(current.isStarting());
		assertTrue(trip.isEnabled());
		assertTrue(mGps.getLocationUpdateListeners().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Fixes sent after the abort must not bring the trip to life, which shows no listener was
		// left behind.
		drive(2);
		assertFalse(current.isActive());
	}

	@Test
	public void connectedTripRunsOnTheDonglesSpeed() throws Exception {
		MechMain main = connected();
		Button trip = (Button)main.findViewById(R.id.trip_start_stop);
		// Speed 0 at the start, so the first seconds of the trip are spent stopped.
		mDongle.setSpeed(0);
		trip.performClick();
		// Direct airflow mode, before the first airflow reading: the vehicle's table estimate,
		// and a maximum from the engine's size.
		Trip current = MechanicApp.getInstance().getCurrentTrip();
		assertTrue(current.getFuelConsumption().getFuelRate(MechanicApp.getInstance().getVehicle(), 0, 0) > 0);
		assertTrue(current.getMaxVehicleFuelRate() > 0);
		// After three dongle seconds the trip is active with no GPS listener: a connected trip
		// takes its speed from the dongle.
		mDongle.advance(Duration.ofSeconds(3));
		assertTrue(MechanicApp.getInstance().isTripActive());
		assertTrue(mGps.getLocationUpdateListeners().isEmpty());

		mDongle.setSpeed(90);
		mDongle.advance(Duration.ofSeconds(4));
		Activity tab = main.getLocalActivityManager().getCurrentActivity();
		assertEquals("90.00 km/h", value(tab, R.id.trip_speed));
		// 25 m/s for about 4 s: the three stopped seconds before count for nothing.
		Trip.Stats stats = MechanicApp.getInstance().getCurrentTrip().getStats();
		// 90 km/h is 25 m/s, and four seconds give 100 m, checked here with 20 m of slack.
		assertEquals(100f, stats.totalDistanceInMeters, 20f);
		assertEquals(90f, stats.topSpeedKph, 0.01f);
		// Fuel figures come from the dongle's airflow: no estimate mark.
		Activity fuel = tab(main, "fuel.economy");
		// Two more dongle seconds give the fuel tab, just switched to, a reading to show.
		mDongle.advance(Duration.ofSeconds(2));
		String econ = text(fuel, R.id.current_econ_text);
		// The reading must end right at the unit, without the estimate suffix a GPS trip shows on
		// this tab.
		assertTrue(econ, econ.endsWith(" " + main.getString(R.string.unit_econ_metric)));

		trip.performClick();
		assertFalse(MechanicApp.getInstance().isTripActive());
		assertEquals(main.getString(R.string.trip_start_button), trip.getText().toString());
	}

	// ------------------------------------------------------------------
	// Job 11: the trip tab
	// ------------------------------------------------------------------

	@Test
	public void tripTabShowsTheRunningTripAndKeepsItsChartItems() throws Exception {
		MechMain main = connected();
		// The trip tab is the one shown at start, so it was created before the dongle connected.
		TripStatsTab tab = (TripStatsTab)tab(main, "trip");
		mDongle.setSpeed(30);
		main.findViewById(R.id.trip_start_stop).performClick();
		mDongle.advance(Duration.ofSeconds(2));
		assertEquals("30.00 km/h", value(tab, R.id.trip_speed));
		assertTrue(value(tab, R.id.trip_distance).endsWith(" km"));

		mDongle.setSpeed(60);
		// Each 1100 ms step spans at least one reading a second: 30 to 60 km/h is about 8.3 m/s
		// gained, which lights the acceleration bar; 60 to 40 km/h loses about 5.6 m/s and lights
		// braking instead.
		mDongle.advance(Duration.ofMillis(1100));
		assertTrue(lit(tab, R.id.slider_accel) > 0);
		assertEquals(0, lit(tab, R.id.slider_braking));
		mDongle.setSpeed(40);
		mDongle.advance(Duration.ofMillis(1100));
		assertEquals(0, lit(tab, R.id.slider_accel));
		assertTrue(lit(tab, R.id.slider_braking) > 0);
		// The speed bar stays lit at 40 km/h.
		assertTrue(lit(tab, R.id.slider_speed) > 0);
		// Readings beyond 10 m/s² either way are erroneous: both bars go dark.
		mDongle.setSpeed(130);
		// 40 to 130 km/h is 25 m/s in about a second, past the 10 m/s² limit; dropping from 130
		// back to 40 is the same the other way.
		mDongle.advance(Duration.ofMillis(1100));
		assertEquals(0, lit(tab, R.id.slider_accel));
		mDongle.setSpeed(40);
		mDongle.advance(Duration.ofMillis(1100));
		assertEquals(0, lit(tab, R.id.slider_braking));

		// The total clock counts wall-clock seconds.
		Thread.sleep(1100);
		mDongle.setSpeed(0);
		mDongle.advance(Duration.ofSeconds(3));
		// Both clocks must have moved on from 00:00 after the real second slept and three stopped
		// dongle seconds.
		assertNotEquals("00:00", value(tab, R.id.trip_total_clock));
		assertNotEquals("00:00", value(tab, R.id.trip_stopped_clock));
		// One title and value pair, inflated once.
		assertEquals(1, ((android.view.ViewGroup) tab.findViewById(R.id.trip_total_clock)).getChildCount());

		MultiHistogram chart = (MultiHistogram)tab.findViewById(R.id.history);
		// The tab was first shown before the dongle connected: the speed items only.
		assertEquals(new HashSet<String>(Arrays.asList("speed", "avgSpeed")), chart.getCategories().keySet());
		assertFalse(chart.getCategories().get("speed").values.isEmpty());
		assertFalse(chart.getCategories().get("avgSpeed").values.isEmpty());

		// Add the throttle through the picker.
		chart.performClick();
		// Clicking the chart starts the picker for a result; the picker is built from that same
		// intent, and its result is handed back to the tab by hand through receiveResult.
		ShadowActivity.IntentForResult pick = shadowOf(tab).getNextStartedActivityForResult();
		PickHistoryItemActivity picker = Robolectric.buildActivity(PickHistoryItemActivity.class, pick.intent).setup().get();
		ListView items = (ListView)picker.findViewById(R.id.list);
		// populateItems lays out the list rows so getChildAt can reach them.
		shadowOf(items).populateItems();
		// The picker rows follow the order of HistoryItemType.available(true), so indexOf on that
		// array finds the throttle row.
		List<HistoryItemType> offered = Arrays.asList(HistoryItemType.available(true));
		((CompoundButton)items.getChildAt(offered.indexOf(HistoryItemType.THROTTLE)).findViewById(R.id.item)).performClick();
		picker.findViewById(R.id.ok).performClick();
		shadowOf(tab).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		// The choice is saved as a comma list under trip.history.items: the two speed items stay
		// and the throttle makes three entries.
		assertEquals("4,5,6", PreferenceManager.getDefaultSharedPreferences(tab).getString("trip.history.items", null));
		assertTrue(chart.getCategories().containsKey("throttle"));
		mDongle.setSpeed(20);
		mDongle.advance(Duration.ofSeconds(2));
		// Readings taken after the pick reach the newly added throttle line.
		assertFalse(chart.getCategories().get("throttle").values.isEmpty());
	}

	@Test
	public void tripTabChartItemsSavedBeforeARestartFollowTheDongle() {
		chartThrottleFollowsTheDongle("trip", "trip.history.items");
	}

	@Test
	public void tripTabChartHasRoomAtTheDefaultScreen() {
		Activity trip = tab(start(), "trip");
		int chart = trip.findViewById(R.id.history).getHeight();
		int screen = trip.getWindow().getDecorView().getHeight();
		// The chart must fill at least a quarter of the window's decor view height.
		assertTrue(chart + " of " + screen, chart >= screen / 4);
	}

	@Test
	public void recordedTripIsExportedFromItsSummaryAndCleared() throws Exception {
		MechMain main = connected();
		TripStatsTab tab = (TripStatsTab)tab(main, "trip");
		CompoundButton record = (CompoundButton)tab.findViewById(R.id.record_button);
		// With the dongle connected the record button is enabled; turning it on before the trip
		// makes the trip keep vehicle data, shown by a toast and the lit recording light.
		assertTrue(record.isEnabled());
		record.performClick();
		assertTrue(MechanicApp.getInstance().getCurrentTrip().isRecordingVehicleData());
		assertEquals(main.getString(R.string.recording_enabled_msg), ShadowToast.getTextOfLatestToast());
		ImageView light = (ImageView)main.findViewById(R.id.recording_light);
		assertEquals(R.drawable.rec_light_on, shadowOf(light.getDrawable()).getCreatedFromResId());

		mDongle.setSpeed(50);
		main.findViewById(R.id.trip_start_stop).performClick();
		mDongle.advance(Duration.ofSeconds(3));
		main.findViewById(R.id.trip_start_stop).performClick();
		// Awaiting background tasks lets the stop's save write the dump rows before they are
		// counted.
		BackgroundTasks.await();
		long tripId = MechanicApp.getInstance().getCurrentTrip().getStats().id;
		ObdDumpTable dumps = (ObdDumpTable)MechanicApp.getInstance().getDb().getTable(ObdRecord.class);
		long recorded = dumps.countByTripId(main, tripId);
		assertTrue(recorded > 0);

		TripListActivity list = openTrips(main);
		ListView rows = (ListView)list.findViewById(android.R.id.list);
		// The recorded trip's row shows the recording mark, unlike the GPS trip's row.
		assertEquals(View.VISIBLE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.recording_present).getVisibility());
		shadowOf(rows).populateItems();
		// Clicking the first row starts the trip summary, which is built here from the started
		// intent.
		shadowOf(rows).performItemClick(0);
		Intent open = shadowOf(list).getNextStartedActivity();
		TripSummaryActivity summary = Robolectric.buildActivity(TripSummaryActivity.class, open).setup().get();
		// 500 ms lets the summary finish loading the trip.
		idle(500);

		File csv = new File(AppConstants.APP_DIR, "export/Trip-" + tripId + ".csv");
		// Deleting any earlier export means the line count below belongs to this export only.
		csv.delete();
		summary.findViewById(R.id.export).performClick();
		// Export and clear each ask for confirmation; the positive button carries them out.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		BackgroundTasks.await();
		// The file holds one line per recorded row plus one more line.
		assertEquals(recorded + 1, lines(csv));

		summary.findViewById(R.id.clear).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// Clearing deletes every dump row of the trip.
		assertEquals(0, dumps.countByTripId(main, tripId));
	}

	@Test
	public void stopTiesTheRowsFlushedEarlierToTheTrip() throws Exception {
		MechMain main = connected();
		tab(main, "trip").findViewById(R.id.record_button).performClick();
		mDongle.setSpeed(50);
		main.findViewById(R.id.trip_start_stop).performClick();
		mDongle.advance(Duration.ofSeconds(2));
		// Stop right after the cache of 100 records was flushed, with nothing left in it.
		Trip trip = MechanicApp.getInstance().getCurrentTrip();
		// The reflected field is the trip's own list, so the loop below sees it empty when the
		// cache is flushed.
		List<?> cache = ReflectionHelpers.getField(trip, "mDumpRecords");
		ObdDumpTable dumps = (ObdDumpTable)MechanicApp.getInstance().getDb().getTable(ObdRecord.class);
		// Steps the dongle one reading at a time until a flush has just happened: the cache is
		// empty and the table holds rows still under Trip.INVALID_TRIP_ID. The 500 steps bound the
		// loop, and the assertion after it fails if that state never came.
		for (int i = 0; i < 500 && !(cache.isEmpty() && dumps.countByTripId(main, Trip.INVALID_TRIP_ID) > 0); i++) {
			mDongle.step();
		}
		assertTrue(cache.isEmpty());
		// Stopping now leaves no cached rows to write, so the assertions show that the stop itself
		// assigns the already flushed rows to the trip.
		main.findViewById(R.id.trip_start_stop).performClick();
		BackgroundTasks.await();

		// Exactly the 100 flushed rows end up under the saved trip's id, and none stay unassigned.
		assertEquals(100, dumps.countByTripId(main, trip.getStats().id));
		assertEquals(0, dumps.countByTripId(main, Trip.INVALID_TRIP_ID));
	}

	@Test
	public void nextTripStartedBeforeTheSaveRunsLeavesTheRowsWithTheStoppedTrip() throws Exception {
		MechMain main = connected();
		tab(main, "trip").findViewById(R.id.record_button).performClick();
		mDongle.setSpeed(50);
		View button = main.findViewById(R.id.trip_start_stop);
		button.performClick();
		mDongle.advance(Duration.ofSeconds(2));
		Trip trip = MechanicApp.getInstance().getCurrentTrip();
		// The background save waits until the next trip has started.
		final CountDownLatch hold = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs one task at a time, so this blocking task holds back every task
		// queued after it until hold.countDown.
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			public void run() {
				try {
					hold.await();
				} catch (InterruptedException e) {
				}
			}
		});
		// The stop queues its save behind the blocker; the id is read right after the stop, before
		// the next trip takes over.
		button.performClick();
		long stopped = trip.getStats().id;
		// The next trip starts while the save is still waiting.
		button.performClick();
		// Releasing the blocker lets the save run, and BackgroundTasks.await waits for it to
		// finish.
		hold.countDown();
		BackgroundTasks.await();

		ObdDumpTable dumps = (ObdDumpTable)MechanicApp.getInstance().getDb().getTable(ObdRecord.class);
		assertTrue(dumps.countByTripId(main, stopped) > 0);
		// The rows stay with the stopped trip's id, and none end up under id 0.
		assertEquals(0, dumps.countByTripId(main, 0));
	}

	// ------------------------------------------------------------------
	// Job 13: the fuel economy tab
	// ------------------------------------------------------------------

	@Test
	public void fuelTabShowsTheRunningTripsEstimatesAndKeepsItsChartItems() {
		MechMain main = start();
		Activity fuel = tab(main, "fuel.economy");
		// A GPS trip with no dongle, so every fuel figure is an estimate.
		main.findViewById(R.id.trip_start_stop).performClick();
		drive(4);

		String est = "(" + main.getString(R.string.est_suffix) + ")";
		String econ = text(fuel, R.id.current_econ_text);
		// Current economy is one decimal in km/L followed by the estimate suffix in parentheses;
		// the speed below is the same 22.24 m/s rounded to one place, 80.1 km/h.
		assertTrue(econ, econ.matches("\\d+\\.\\d km/L \\Q" + est + "\\E"));
		assertTrue(value(fuel, R.id.avg_econ).matches("\\d+\\.\\d\\d km/L"));
		assertEquals("80.1 km/h", value(fuel, R.id.speed));
		assertTrue(value(fuel, R.id.fuel_rate).matches("0\\.00\\d\\d L/s"));
		assertTrue(value(fuel, R.id.fuel_used).matches("0\\.0\\d L"));
		MultiHistogram chart = (MultiHistogram)fuel.findViewById(R.id.history);
		assertFalse(chart.getCategories().get("instant.econ").values.isEmpty());
		assertFalse(chart.getCategories().get("average.econ").values.isEmpty());

		chart.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(fuel).getNextStartedActivityForResult();
		PickHistoryItemActivity picker = Robolectric.buildActivity(PickHistoryItemActivity.class, pick.intent).setup().get();
		ListView items = (ListView)picker.findViewById(R.id.list);
		shadowOf(items).populateItems();
		// Rows here follow available(false); the two clicks drop average economy and add current
		// speed, as the stored list and categories below show.
		List<HistoryItemType> offered = Arrays.asList(HistoryItemType.available(false));
		((CompoundButton)items.getChildAt(offered.indexOf(HistoryItemType.AVERAGE_ECON)).findViewById(R.id.item)).performClick();
		((CompoundButton)items.getChildAt(offered.indexOf(HistoryItemType.CURRENT_SPEED)).findViewById(R.id.item)).performClick();
		picker.findViewById(R.id.ok).performClick();
		shadowOf(fuel).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

		// Two entries are stored, and the chart's lines switch at once to instant economy and
		// speed.
		assertEquals("2,4", PreferenceManager.getDefaultSharedPreferences(fuel).getString(AppConstants.PREF_ECON_HISTORY_ITEMS, null));
		assertEquals(new HashSet<String>(Arrays.asList("instant.econ", "speed")), chart.getCategories().keySet());
		// Two more fixes fill the newly added speed line.
		drive(2);
		assertFalse(chart.getCategories().get("speed").values.isEmpty());
	}

	@Test
	public void fuelTabChartItemsSavedBeforeARestartFollowTheDongle() {
		chartThrottleFollowsTheDongle("fuel.economy", AppConstants.PREF_ECON_HISTORY_ITEMS);
	}

	@Test
	public void fuelAndTripChartsTakeTheLandscapeLengthTurnedEitherWay() {
		// Rotation is set before MechMain is built, so both tabs lay out for landscape from the
		// start.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
		MechMain main = start();
		MultiHistogram chart = (MultiHistogram)tab(main, "trip").findViewById(R.id.history);
		// Each line keeps a limit of 30 entries in this orientation, on both tabs.
		assertEquals(30, chart.getCategories().get("speed").limit);
		chart = (MultiHistogram)tab(main, "fuel.economy").findViewById(R.id.history);
		assertEquals(30, chart.getCategories().get("instant.econ").limit);
	}

	/**
	 * Throttle and load saved as a tab's chart items; the tab shows while the dongle connects,
	 * whose fuel-rate mode pick replaces the polling list, and again after the gauges tab set its
	 * own: each time the throttle line follows the dongle.
	 */
	private void chartThrottleFollowsTheDongle(String tag, String itemsPref) {
		// Stores the ordinals of THROTTLE and LOAD as a comma list, the format the picker writes,
		// before the activity starts and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(itemsPref, HistoryItemType.THROTTLE.ordinal() + "," + HistoryItemType.LOAD.ordinal()).commit();
		MechMain main = start();
		Activity tab = tab(main, tag);
		MultiHistogram chart = (MultiHistogram)tab.findViewById(R.id.history);
		// The tab is already showing when the dongle connects, so its chart must carry over into
		// the connected dongle's readings.
		mDongle.connectAndIdle(main);
		mDongle.setSpeed(30);
		mDongle.setThrottle(30);
		main.findViewById(R.id.trip_start_stop).performClick();
		mDongle.advance(Duration.ofSeconds(3));
		// The newest throttle value must be 30 within 1, and the load line must have values too.
		assertEquals(30f, last(chart, "throttle"), 1f);
		assertFalse(chart.getCategories().get("engine.load").values.isEmpty());

		// Showing the gauges tab lets it set its own polling list; coming back to this tab must
		// bring the chart's throttle back.
		tab(main, "gauges");
		tab(main, tag);
		// The dongle takes a new polling list at the end of its cycle.
		mDongle.advance(Duration.ofSeconds(1));
		mDongle.setThrottle(60);
		mDongle.advance(Duration.ofSeconds(2));
		// After the new cycle the throttle line follows the change to 60.
		assertEquals(60f, last(chart, "throttle"), 1f);
	}

	// ------------------------------------------------------------------
	// Job 9: exit
	// ------------------------------------------------------------------

	@Test
	public void backAsksToExitAndYesDisconnectsAndCloses() {
		MechMain main = connected();
		// Back when no trip is starting brings up the exit confirmation.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.dlg_exit_confirm_title), shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		// One dongle second lets the disconnect finish before the checks.
		mDongle.advance(Duration.ofSeconds(1));
		assertTrue(main.isFinishing());
		assertFalse(EcoRouteDevice.getInstance().isConnected());
		// Leaving on purpose flashes no connection loss.
		assertEquals("", ((TextView)main.findViewById(R.id.errorBarText)).getText().toString());
	}

	// ------------------------------------------------------------------

	static MechMain start() {
		// setup() takes the activity through create, start and resume; the 200 ms idle then runs
		// what it posted, such as the startup dialogs.
		MechMain main = Robolectric.buildActivity(MechMain.class).setup().get();
		idle(200);
		return main;
	}

	private MechMain connected() {
		MechMain main = start();
		mDongle.connectAndIdle(main);
		return main;
	}

	static Activity tab(MechMain main, String tag) {
		// idle(0) lets the tab host create or resume the tab's activity before it is returned.
		main.getTabHost().setCurrentTabByTag(tag);
		idle(0);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	static TripListActivity openTrips(MechMain main) {
		// The trips menu item must start TripListActivity, which is then built from that same
		// intent.
		assertTrue(shadowOf((Activity)main).clickMenuItem(R.string.menu_trips));
		Intent intent = shadowOf((Activity)main).getNextStartedActivity();
		assertEquals(TripListActivity.class.getName(), intent.getComponent().getClassName());
		TripListActivity list = Robolectric.buildActivity(TripListActivity.class, intent).setup().get();
		idle(0);
		return list;
	}

	/** One GPS fix a second, about 22 m north of the last (80 km/h). */
	private void drive(int fixes) {
		for (int i = 0; i < fixes; i++) {
			fix(0);
		}
	}

	/** The next fix, a second later, the given degrees north of the track. */
	private void fix(double north) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		// The latitude uses mFixTime before this call's += 1000, and the long division counts
		// whole seconds: the first fix sits at 50.0, the next at 50.0002, then 50.0004, each step
		// about 22.24 m.
		l.setLatitude(50.0 + (mFixTime - 1000000L) / 1000 * 0.0002 + north);
		l.setLongitude(10.0);
		l.setTime(mFixTime += 1000);
		// Elapsed realtime comes from SystemClock, which Robolectric moves on with the looper, so
		// idle(1000) below advances it one second per fix.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		mGps.simulateLocation(l);
		idle(1000);
	}

	static void idle(long ms) {
		// Moves the paused main looper's clock forward by ms and runs everything due by then; 0
		// runs only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The value line of a TitledTextView (or TripClock). */
	static String value(Activity a, int id) {
		// Reads the child with id value inside the view found by the given id.
		return text(a.findViewById(id), R.id.value);
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static String text(View v, int id) {
		return ((TextView)v.findViewById(id)).getText().toString();
	}

	private static float last(MultiHistogram chart, String tag) {
		List<? extends Number> values = chart.getCategories().get(tag).values;
		// An empty line fails with the tag as the message; otherwise the newest value is returned.
		assertFalse(tag, values.isEmpty());
		return values.get(values.size() - 1).floatValue();
	}

	/** Lit segments of an LED bar. */
	private static int lit(Activity a, int id) {
		ViewGroup slider = (ViewGroup)a.findViewById(id).findViewById(R.id.slider);
		int off = a.getResources().getColor(R.color.led_slider_background);
		int n = 0;
		for (int i = 0; i < slider.getChildCount(); i++) {
			// A segment counts as lit when its background color differs from the off color; every
			// segment needs a ColorDrawable background, or the cast throws.
			if (((ColorDrawable)slider.getChildAt(i).getBackground()).getColor() != off) {
				n++;
			}
		}
		return n;
	}

	private static long lines(File f) throws Exception {
		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			long n = 0;
			while (r.readLine() != null) {
				n++;
			}
			return n;
		} finally {
			// The reader is closed in finally, even when reading fails.
			r.close();
		}
	}
}
