/*
 * Drives the acceleration-run screen, its results screen and the list of saved runs end to end
 * under Robolectric, while StandInDongle feeds speed, rpm and throttle as simulated time passes.
 * Each test starts from a metric app that connects only when asked, with a new vehicle "Coupe"
 * chosen and the dongle connected. A test opens the run screen from the main menu, picks options
 * through the spinners and drives the dongle until the run starts the results screen. The results
 * are read from that intent and then from the screens built from it. close disconnects and waits
 * for background work, so every test starts from the same state.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.stubs.StandInDongle;
import com.garmin.android.apps.mech.util.Strings;
import com.garmin.android.apps.mech.widget.MultiHistogram;
import com.garmin.android.apps.mech.widget.MultiScrollableHistogram;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

/** Jobs 17, 18, 19: acceleration run, its results, the saved runs; the dongle stand-in drives. */
@RunWith(RobolectricTestRunner.class)
public class AccelerationRunJobsTest {

    private StandInDongle mDongle;
    private MechMain mMain;
    private UserVehicle mCar;
    /**
     * Kept so a test can pause or destroy the run screen itself and check what happens when it
     * leaves.
     */
    private ActivityController<AccelerationRunActivity> mRunController;

    @Before
    public void connect() throws Exception {
        BackgroundTasks.await();
        // Metric mode makes the km/h text the asserts expect. With auto.connect off, the dongle
        // connects only through connectAndIdle. commit writes the values at once, before any
        // activity reads them.
        MechanicApp.getInstance().getPreferences().edit().putString("display.mode", "metric")
                .putBoolean("auto.connect", false).commit();
        // The new vehicle's id is later compared with the vehicle id stored in the results.
        mCar = VehicleInfoTabTest.add("Coupe");
        MechanicApp.getInstance().setVehicle(mCar);
        mDongle = StandInDongle.install();
        mMain = Robolectric.buildActivity(MechMain.class).setup().get();
        mDongle.connectAndIdle(mMain);
    }

    @After
    public void close() throws Exception {
        // Disconnect (HD button) before the dongle powers off.
        mMain.findViewById(R.id.hd_button).performClick();
        // Runs the disconnect the click queued on the main looper before the dongle goes away.
        shadowOf(Looper.getMainLooper()).idle();
        mDongle.close();
        // Background writes of this test must not land in the next test's database.
        BackgroundTasks.await();
    }

    @Test
    public void runCountsDownRecordsTheRisingSpeedAndStopsAfterTheChosenTime() {
        AccelerationRunActivity run = openRun();
        // Engine idling and the car at rest. 300 ms gives the screen one report to show.
        mDongle.setRpm(900);
        mDongle.advance(Duration.ofMillis(300));
        assertEquals("0 km/h", text(run.findViewById(R.id.speed_view).findViewById(R.id.value)));
        // The screen asks the dongle for speed, rpm and throttle while it shows.
        assertTrue(EcoRouteDevice.getInstance().isReportingPID(17));

        // Options: 3 s countdown, stop after 10 s, shift at 4000 rpm; kept for the next visit.
        run.findViewById(R.id.shift_light).performClick();
        assertTrue(run.findViewById(R.id.optionLayout).isShown());
        // Spinner positions map to values, as the asserts below show: start index 1 is a 3 s
        // countdown, stop index 6 is 10 s, and shift index 0 is 4000 rpm.
        select(run, R.id.accel_start_type, 1);
        select(run, R.id.accel_stop_type, 6);
        select(run, R.id.shift_point, 0);
        run.findViewById(R.id.options_save).performClick();
        assertFalse(run.findViewById(R.id.optionLayout).isShown());
        // A second instance is only created, not shown, so the values below must come from what
        // the first instance stored.
        AccelerationRunActivity again = Robolectric.buildActivity(AccelerationRunActivity.class).create().get();
        assertEquals(3, again.mStartType);
        assertEquals(10, again.mStopType);
        assertEquals(4000, again.mShiftPointRpm);

        Button start = (Button) run.findViewById(R.id.accel_start_stop);
        start.performClick();
        // Each pass idles first so the pending label update runs, checks the label, then moves one
        // second on: 3, 2, 1 over three seconds.
        for (String shown : new String[] { "3", "2", "1" }) {
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(shown, text(start));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // After the countdown the button offers stop, so recording has begun.
        assertEquals(run.getString(R.string.accel_stop_button), text(start));

        // Starting at 0 km/h and adding 5 km/h each half second, a 10 s stop ends the run after
        // about 20 steps.
        AccelRun.Results results = driveUntilResults(run, 0);
        assertEquals(run.getString(R.string.accel_start_button), text(start));
        // Ten seconds as chosen, with up to 1.5 s allowed for the timing of the checks.
        assertTrue(results.totalTime >= 10000 && results.totalTime < 11500);
        assertTrue(text(run.findViewById(R.id.accel_timer)).matches("00:(09|10):\\d\\d"));
        assertTrue(results.topSpeed > results.startSpeed);
        assertEquals(mCar.getId(), results.vehicleId);
        assertTrue(results.samples.size() > 10);
        assertFalse(chart(run, R.id.accel_history).getCategories().get("speed").values.isEmpty());
        // In driveUntilResults rpm is 1500 + 200 per step, so it passes the 4000 rpm shift point
        // at step 13, about 6.5 s in, before the 10 s stop. The light is therefore left on.
        assertSame(run.mShiftLightOn, run.findViewById(R.id.shift_light).getBackground());
        // Leaving for the results puts back the main screen's PIDs.
        mRunController.pause();
        assertFalse(EcoRouteDevice.getInstance().isReportingPID(17));
        assertTrue(EcoRouteDevice.getInstance().isReportingPID(16));
        // Each of them as often as before: the fuel-rate mode's airflow once.
        assertEquals(1, VehicleData.getReferenceCountFor(16));
    }

    @Test
    public void resultsShowRowsAndChartSaveAndExportEverySample() throws Exception {
        Intent ended = recordRun();
        AccelRun.Results run = results(ended);
        // 96 km/h at most: 60 mph never reached.
        assertEquals(-1, run.timeTo60);
        AccelerationRunResultsActivity results = openResults(ended);

        ListView rows = (ListView) results.findViewById(android.R.id.list);
        // Rows are built through the adapter, so rows that would sit off screen are counted too.
        assertTrue(rows.getAdapter().getCount() >= 8);
        // Total time is shown in whole seconds by integer division; 8200 ms, for example, shows as
        // "8 s".
        assertEquals(results.getString(R.string.accel_run_total_time) + "=" + (run.totalTime / 1000) + " s", row(rows, 0));
        // Top speed is kept in m/s and shown in km/h with two decimals.
        assertEquals(results.getString(R.string.top_speed) + "=" + String.format("%.2f km/h",
                Convert.mpsToKmh(run.topSpeed)), row(rows, 4));
        MultiHistogram chart = chart(results, R.id.run_history);
        assertFalse(chart.getCategories().get("torque").values.isEmpty());

        // The chart opens full screen with every value, 20 at a time.
        chart.performClick();
        HistogramActivity full = Robolectric.buildActivity(HistogramActivity.class,
                shadowOf(results).getNextStartedActivity()).setup().get();
        assertFalse(full.isFinishing());
        MultiScrollableHistogram fullChart = (MultiScrollableHistogram) chart(full, R.id.histogram);
        // Five series in the full-screen chart. The visible window holds 20 speed values, while
        // getAllCategories holds one torque value for each recorded sample.
        assertEquals(5, fullChart.getCategories().size());
        assertEquals(20, fullChart.getCategories().get("speed").values.size());
        assertEquals(run.samples.size(), fullChart.getAllCategories().get("torque").values.size());

        // Saving shows a toast and disables the button, so the same run cannot be stored twice.
        // The database then holds exactly one run.
        results.findViewById(R.id.ok).performClick();
        assertEquals(results.getString(R.string.accel_results_saved), ShadowToast.getTextOfLatestToast());
        assertFalse(results.findViewById(R.id.ok).isEnabled());
        assertEquals(1, MechanicApp.getInstance().getDb().findAll(AccelRun.Results.class).size());

        // Export asks first. The confirm listener runs on the main looper and starts the export as
        // background work, so the looper is idled and then the background work is awaited before
        // the file is read.
        results.findViewById(R.id.export).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BackgroundTasks.await();
        File[] files = AppConstants.EXPORT_DIR.listFiles((dir, name) -> name.startsWith("accel-") && name.endsWith(".csv"));
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        // A title row, then one row a sample, the last one included.
        assertEquals("time,speed,accel,distance,rpm,power,torque", lines.get(0));
        // One title row plus one row for each sample.
        assertEquals(run.samples.size() + 1, lines.size());
        AccelRun.Sample last = run.samples.get(run.samples.size() - 1);
        assertTrue(lines.get(lines.size() - 1).startsWith(last.time + "," + last.speed + ","));
        // The closing toast reports the number of sample rows written.
        assertEquals(results.getString(R.string.export_obd_record_count, run.samples.size()),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedRunOpensFromTheVehiclesTabWithItsTorqueChartAndDeletes() throws Exception {
        Intent ended = recordRun();
        // Kept so the finally block can put the default locale back even if saving throws;
        // otherwise later tests would format numbers with Arabic-Indic digits.
        Locale locale = Locale.getDefault();
        // Saved where numbers are written with Arabic-Indic digits.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            openResults(ended).findViewById(R.id.ok).performClick();
        } finally {
            Locale.setDefault(locale);
        }

        // Switches tabs by tag. The idle lets the tab's activity start before it is read.
        mMain.getTabHost().setCurrentTabByTag("vehicle.info");
        shadowOf(Looper.getMainLooper()).idle();
        VehicleInfoTab vehicles = (VehicleInfoTab) mMain.getLocalActivityManager().getCurrentActivity();
        ListView vehicleList = (ListView) vehicles.findViewById(android.R.id.list);
        // Makes the list build its rows, so getChildAt and the long press have a view to act on.
        shadowOf(vehicleList).populateItems();
        longPressAndPick(vehicleList, 0, vehicles.getString(R.string.menu_accel_history));
        AccelRunResultsListActivity list = Robolectric.buildActivity(AccelRunResultsListActivity.class,
                shadowOf(vehicles).getNextStartedActivity()).setup().get();
        // The list title is formatted with the vehicle's name.
        assertEquals(list.getString(R.string.accel_run_list_label_fmt, "Coupe"), list.getTitle().toString());
        ListView runs = (ListView) list.findViewById(android.R.id.list);
        shadowOf(runs).populateItems();
        assertEquals(1, runs.getAdapter().getCount());
        // The row shows the run's total time in the format of Strings.formatMillis.
        assertEquals(Strings.formatMillis(results(ended).totalTime), text(runs.getChildAt(0).findViewById(R.id.time)));

        // The saved run reopens with its histories, torque included, and cannot be saved again.
        runs.performItemClick(runs.getChildAt(0), 0, 0);
        AccelerationRunResultsActivity reopened = openResults(shadowOf(list).getNextStartedActivity());
        // A run reopened from storage hides the save button.
        assertFalse(reopened.findViewById(R.id.ok).isShown());
        MultiHistogram chart = chart(reopened, R.id.run_history);
        assertFalse(chart.getCategories().get("torque").values.isEmpty());
        // At least one positive torque value shows that numbers saved under the Arabic-Indic
        // locale did not read back as all zeros.
        assertTrue(chart.getCategories().get("torque").values.stream().anyMatch(v -> v > 0));

        longPressAndPick(runs, 0, list.getString(R.string.delete));
        // Delete asks for confirmation first. The positive button removes the run, and the idle
        // lets the list and the toast update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getString(R.string.run_deleted_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(0, runs.getAdapter().getCount());
        assertTrue(MechanicApp.getInstance().getDb().findAll(AccelRun.Results.class).isEmpty());
    }

    @Test
    public void launchStartWaitsForTheLaunchButton() {
        AccelerationRunActivity run = openRun();
        // Start index 0 waits for the launch button, as this test shows.
        select(run, R.id.accel_start_type, 0);
        select(run, R.id.accel_stop_type, 6); // 10 s

        // Moving before the launch button starts nothing.
        mDongle.setSpeed(30);
        mDongle.advance(Duration.ofSeconds(1));
        assertEquals(AccelerationRunActivity.State.Stopped, run.mState);

        // Back to a standstill before the start button is pressed.
        mDongle.setSpeed(0);
        mDongle.advance(Duration.ofSeconds(1));
        run.findViewById(R.id.accel_start_stop).performClick();
        assertEquals(run.getString(R.string.accel_launch_button), text(run.findViewById(R.id.accel_start_stop)));
        mDongle.advance(Duration.ofSeconds(1));
        // Still at 0 km/h after a second, so the screen keeps waiting.
        assertEquals(AccelerationRunActivity.State.AwaitingLaunch, run.mState);
        mDongle.setSpeed(10);
        mDongle.advance(Duration.ofSeconds(1));
        // Any movement, here 10 km/h, begins recording.
        assertEquals(AccelerationRunActivity.State.Recording, run.mState);

        // Leaving the screen mid-run ends it: its ticks stop and no results open later.
        mRunController.pause().stop().destroy();
        // Twelve seconds is longer than the chosen 10 s stop. If the run's timers were still
        // going, a results intent would appear by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        assertNull(shadowOf(run).getNextStartedActivity());
    }

    @Test
    public void distanceStopEndsTheRunOnceTheDistanceIsCovered() {
        AccelerationRunActivity run = openRun();
        select(run, R.id.accel_start_type, 1);
        select(run, R.id.accel_stop_type, 2); // 1/8 mile
        run.findViewById(R.id.accel_start_stop).performClick();
        // Four seconds covers the 3 s countdown chosen at index 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        // Speed starts at 60 km/h and rises 5 km/h each half second.
        AccelRun.Results results = driveUntilResults(run, 60);
        float eighthMile = Convert.milesToMeters(0.125f);
        assertTrue(run.mCurrentDistance >= eighthMile);
        // Checked once a second: the run ends within a second's travel past the mark.
        assertTrue(results.totalDistance >= eighthMile * 0.95f && results.totalDistance < eighthMile + 80);
    }

    // ---- helpers ----

    private AccelerationRunActivity openRun() {
        // The menu click only records the intent. The run activity is built from that intent here,
        // and its controller is kept in mRunController.
        shadowOf((Activity) mMain).clickMenuItem(R.string.menu_accel_run);
        Intent intent = shadowOf((Activity) mMain).getNextStartedActivity();
        mRunController = Robolectric.buildActivity(AccelerationRunActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mRunController.get();
    }

    /** A launch run from standstill, stopped with the stop button after about 8 s: the results screen's intent. */
    private Intent recordRun() {
        // Start index 0 waits for launch. Stop index 0 leaves the run going until the button is
        // pressed again below.
        AccelerationRunActivity run = openRun();
        select(run, R.id.accel_start_type, 0);
        select(run, R.id.accel_stop_type, 0);
        run.findViewById(R.id.accel_start_stop).performClick();
        // Sixteen half-second steps make 8 s: speed 6 to 96 km/h in 6 km/h steps, rpm 1750 to
        // 5500, and throttle held at 85.
        for (int i = 1; i <= 16; i++) {
            mDongle.setSpeed(i * 6);
            mDongle.setRpm(1500 + i * 250);
            mDongle.setThrottle(85);
            mDongle.advance(Duration.ofMillis(500));
        }
        // The second press stops the run, which starts the results screen.
        run.findViewById(R.id.accel_start_stop).performClick();
        Intent intent = shadowOf(run).getNextStartedActivity();
        // Called only for its assert that the intent targets the results screen.
        results(intent);
        return intent;
    }

    /** Speed rises 5 km/h, rpm 200 each half second, until the run opens its results. */
    private AccelRun.Results driveUntilResults(AccelerationRunActivity run, int fromKmh) {
        // At most 60 half-second steps, which is 30 s. The loop checks after every step so it
        // returns on the first results intent.
        for (int i = 0; i < 60; i++) {
            mDongle.setSpeed(fromKmh + i * 5);
            mDongle.setRpm(1500 + i * 200);
            mDongle.setThrottle(90);
            mDongle.advance(Duration.ofMillis(500));
            Intent intent = shadowOf(run).getNextStartedActivity();
            if (intent != null) {
                return results(intent);
            }
        }
        // fail throws, so the return below never runs.
        fail("the run did not end");
        return null;
    }

    /**
     * Checks the intent opens the results screen, then reads the run serialized under
     * "extra.accel.results".
     */
    private static AccelRun.Results results(Intent intent) {
        assertEquals(AccelerationRunResultsActivity.class.getName(), intent.getComponent().getClassName());
        return (AccelRun.Results) intent.getSerializableExtra("extra.accel.results");
    }

    private static AccelerationRunResultsActivity openResults(Intent intent) {
        // Builds the results screen from the intent by hand, as the test has no real activity
        // launch, and idles so its posted work has run.
        AccelerationRunResultsActivity results = Robolectric.buildActivity(AccelerationRunResultsActivity.class,
                intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return results;
    }

    /** Picks a spinner entry as the user does; the screen stores it when the selection lands. */
    private static void select(Activity activity, int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // The selection reaches the screen's listener only after the looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = MechanicApp.getInstance().getPreferences();
        // Each spinner stores its value under its own key: start.type.idx, stop.type.idx, or
        // shift.point.rpm for any other id.
        String key = spinnerId == R.id.accel_start_type ? "start.type.idx"
                : spinnerId == R.id.accel_stop_type ? "stop.type.idx" : "shift.point.rpm";
        assertEquals(position, prefs.getInt(key, -1));
    }

    /** Long-presses a list row and picks the labelled entry of the context menu that shows. */
    static void longPressAndPick(ListView list, int position, String label) {
        // Clears earlier dialogs, so the dialog read below can only be the menu this long press
        // opened.
        ShadowDialog.reset();
        assertTrue(list.getChildAt(position).performLongClick());
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by their text label, not their position.
            if (label.equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no entry has the label.
        fail("no menu entry " + label);
    }

    private static MultiHistogram chart(Activity activity, int id) {
        return (MultiHistogram) activity.findViewById(id);
    }

    private static String text(Object view) {
        return ((TextView) view).getText().toString();
    }

    private static String row(ListView list, int position) {
        // With a null convertView the adapter builds a new row, so any position can be read
        // whether or not it is on screen. The row reads as "label=value".
        android.view.View row = list.getAdapter().getView(position, null, list);
        return text(row.findViewById(android.R.id.text1)) + "=" + text(row.findViewById(android.R.id.text2));
    }
}
