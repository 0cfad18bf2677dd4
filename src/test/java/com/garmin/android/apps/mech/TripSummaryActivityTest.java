/*
 * Robolectric tests of TripSummaryActivity. Each stores one fully populated Trip.Stats, sometimes
 * adds ObdRecord rows, and opens the summary with extra.id and extra.has.data. The list is read
 * back as title-to-value pairs. The tests cover row formatting in metric and imperial, the clear
 * and export buttons, the exported CSV, a write failure on full storage, and an unknown trip id.
 * setUp matches TripListActivityTest and reuses its cleanup of ObdDumpTable's cached statements.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.ObdDumpTable;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.ObdRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Job 16: the summary of one stored trip. */
@RunWith(RobolectricTestRunner.class)
public class TripSummaryActivityTest {

    private MechanicDB mDb;

    @Before
    public void setUp() throws Exception {
        VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
        mDb = MechanicApp.getInstance().getDb();
        BackgroundTasks.await();
        // Without this, the table could reuse statements compiled against an earlier test's closed
        // database.
        TripListActivityTest.forgetCompiledStatements();
    }

    private Trip.Stats storeTrip() throws Exception {
        Trip.Stats trip = new Trip.Stats();
        trip.name = "Morning";
        // The trip spans 600000 ms with 120000 ms stopped. That gives "10:00" total, "08:00"
        // moving (480000 ms) and "02:00" stopped.
        trip.startDateTime = 1000000;
        trip.endDateTime = trip.startDateTime + 600000;
        trip.timeStopped = 120000;
        // 12506.7 m rounds to "12.51 km" at two decimals, which shows the fraction survives
        // storage.
        trip.totalDistanceInMeters = 12506.7f;
        trip.averageKph = 45.42f;
        trip.topSpeedKph = 88.6f;
        // No maximum RPM is set on this trip; the summary shows that row as "Unavailable".
        trip.averageEngineRpm = 2100;
        trip.fuelUsed = 1.5f;
        // In metric this shows as "0.0012" L/s. In imperial, 0.0012 L × 0.264172 ≈ 0.00032 gal,
        // shown as "0.0003".
        trip.averageFuelRate = 0.0012f;
        return mDb.insert(trip);
    }

    private TripSummaryActivity open(Trip.Stats trip, boolean hasData) {
        // hasData decides whether the export and clear buttons are shown.
        Intent intent = new Intent().putExtra("extra.id", trip.id).putExtra("extra.has.data", hasData);
        TripSummaryActivity activity = Robolectric.buildActivity(TripSummaryActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Row title to row value, in the list's order. */
    private static Map<String, String> rows(TripSummaryActivity activity) {
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // LinkedHashMap keeps the list's order; a repeated title would overwrite an earlier row,
        // so the count of 16 also means the titles are distinct.
        Map<String, String> rows = new LinkedHashMap<String, String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.put(((TextView) row.findViewById(android.R.id.text1)).getText().toString(),
                    ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        }
        return rows;
    }

    @Test
    public void showsTheStoredTripsRows() throws Exception {
        TripSummaryActivity activity = open(storeTrip(), false);

        Map<String, String> rows = rows(activity);
        assertEquals(16, rows.size());
        // No vehicleId was set, so the default vehicle name is shown.
        assertEquals(activity.getString(R.string.default_vehicle_name), rows.get("Vehicle"));
        assertEquals("10:00", rows.get("Total time"));
        assertEquals("08:00", rows.get("Time moving"));
        assertEquals("02:00", rows.get("Time stopped"));
        // Distance and speeds are stored as REAL and read back with their fractions.
        assertEquals("12.51 km", rows.get("Total distance"));
        assertEquals("45.42 km/h", rows.get("Average speed"));
        assertEquals("88.60 km/h", rows.get("Top speed"));
        assertEquals("1.50 " + activity.getString(R.string.unit_liters), rows.get("Fuel used"));
        assertEquals("2100", rows.get("Average RPM"));
        assertEquals("Unavailable", rows.get("Maximum RPM"));
        assertEquals("0.0012 " + activity.getString(R.string.unit_liter_per_sec),
                rows.get(activity.getString(R.string.trip_fuel_rate_average)));

        VehicleData.languageMode = VehicleData.LanguageMode.IMPERIAL;
        // A fresh trip and activity are opened in imperial, because the first activity's rows were
        // already drawn in metric.
        rows = rows(open(storeTrip(), false));
        assertEquals("0.0003 " + activity.getString(R.string.unit_gal_per_sec),
                rows.get(activity.getString(R.string.trip_fuel_rate_average)));
        // Metric is restored; the button check below still uses the first activity, opened with
        // hasData false.
        VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
        // A trip without recorded OBD data offers no export or clear.
        assertEquals(View.GONE, activity.findViewById(R.id.buttonLayout).getVisibility());
    }

    @Test
    public void clearDeletesTheTripsRecordsAndDisablesClear() throws Exception {
        Trip.Stats trip = storeTrip();
        mDb.insert(new ObdRecord(trip.id, 1, 0x0D, "speed", "40", "km/h"));
        // With a record stored and hasData true, the export and clear buttons are shown.
        TripSummaryActivity activity = open(trip, true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());

        activity.findViewById(R.id.clear).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ObdDumpTable dumps = (ObdDumpTable) mDb.getTable(ObdRecord.class);
        // No records remain for the trip. Clear is disabled since there is nothing left, while
        // export stays enabled.
        assertEquals(0, dumps.countByTripId(activity, trip.id));
        assertFalse(activity.findViewById(R.id.clear).isEnabled());
        assertTrue(activity.findViewById(R.id.export).isEnabled());
    }

    @Test
    public void exportWritesTheTripsRecordsToCsv() throws Exception {
        Trip.Stats trip = storeTrip();
        ObdRecord first = new ObdRecord(trip.id, 1, 0x0D, "speed", "40", "km/h");
        // Times 5000 and 5250 become 0 and 250 in the CSV. The pids are written in decimal: 0x0D
        // as 13 and 0x0C as 12.
        first.setTime(5000);
        ObdRecord second = new ObdRecord(trip.id, 1, 0x0C, "rpm", "2100", "rpm");
        second.setTime(5250);
        mDb.insert(first);
        mDb.insert(second);
        TripSummaryActivity activity = open(trip, true);
        // The path the confirmation names and the export writes to.
        File csv = new File(AppConstants.OBD_EXPORT_DIR, "Trip-" + trip.id + ".csv");

        activity.findViewById(R.id.export).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Export the recorded OBD data to " + csv + "?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The export runs as a background task, so the test waits for it before reading the file.
        BackgroundTasks.await();

        // Times are relative to the first record.
        assertEquals(Arrays.asList("name,timeInMs,mode,pid,value,unit", "speed,0,1,13,40,km/h", "rpm,250,1,12,2100,rpm"),
                Files.readAllLines(csv.toPath()));
        assertEquals("2 records exported", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportOnAFullStorageShowsTheError() throws Exception {
        Trip.Stats trip = storeTrip();
        // 1000 records, so the write exceeds buffering and fails while running, not only when the
        // file is closed.
        for (int i = 0; i < 1000; i++) {
            mDb.insert(new ObdRecord(trip.id, 1, 0x0D, "speed", "40", "km/h"));
        }
        TripSummaryActivity activity = open(trip, true);
        // The CSV goes to a device that is always full; the records fill more than its buffers.
        File csv = new File(AppConstants.OBD_EXPORT_DIR, "Trip-" + trip.id + ".csv");
        // Creates the export directory and removes any earlier file so the symbolic link can be
        // made. Writes through /dev/full fail with ENOSPC on Linux, whose message is "No space
        // left on device".
        csv.getParentFile().mkdirs();
        csv.delete();
        Files.createSymbolicLink(csv.toPath(), Paths.get("/dev/full"));
        try {
            activity.findViewById(R.id.export).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            BackgroundTasks.await();

            assertEquals("No space left on device", ShadowToast.getTextOfLatestToast());
        } finally {
            // Removes the link even if an assertion fails, so no later export writes into
            // /dev/full.
            csv.delete();
        }
    }

    @Test
    public void unknownTripClosesTheScreen() {
        Trip.Stats missing = new Trip.Stats();
        // This id was never inserted, so the activity finds no trip and finishes.
        missing.id = 4242;

        assertTrue(open(missing, false).isFinishing());
    }
}
