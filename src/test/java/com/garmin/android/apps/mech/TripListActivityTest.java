/*
 * Robolectric tests of TripListActivity against the app's real database. Each test stores
 * Trip.Stats rows through mDb, sometimes with OBD records or an acceleration run, and opens the
 * activity with an Intent. It then drains the main looper and checks list rows, started intents,
 * dialogs, toasts and stored counts. setUp fixes metric units, waits for background tasks and
 * drops ObdDumpTable's cached statements before any test touches the database. Menu and context
 * actions call the activity's handlers directly with RoboMenuItem items. A confirmation is
 * accepted by clicking its positive button and idling the looper again, so the deletion shows in
 * the list and database.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.ObdDumpTable;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.ObdRecord;
import com.garmin.android.apps.mech.model.UserVehicle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** Job 15: the saved trips list. */
@RunWith(RobolectricTestRunner.class)
public class TripListActivityTest {

    private MechanicDB mDb;

    @Before
    public void setUp() throws Exception {
        // languageMode is static and one test switches it to imperial, so every test resets it;
        // otherwise distance text would depend on test order.
        VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
        mDb = MechanicApp.getInstance().getDb();
        // Runs before the statements are cleared, so pending background work finishes before the
        // cached statements are dropped.
        BackgroundTasks.await();
        forgetCompiledStatements();
    }

    /**
     * The table handlers are static, while Robolectric gives each test a new app and database:
     * drop the statements ObdDumpTable compiled against an earlier test's (closed) database.
     */
    static void forgetCompiledStatements() throws Exception {
        // getTable hands back the shared table handler, and its private fields are changed through
        // reflection. getDeclaredField throws NoSuchFieldException if either name is changed in
        // ObdDumpTable, which fails the setUp of every test here and in TripSummaryActivityTest.
        Object table = MechanicApp.getInstance().getDb().getTable(ObdRecord.class);
        for (String name : new String[] { "mCountByTripIdStatement", "mBulkInsertStatement" }) {
            Field field = ObdDumpTable.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are instance fields, so they are nulled on the table object itself rather
            // than statically.
            field.set(table, null);
        }
    }

    /**
     * Stores a trip lasting ten minutes and returns the result of mDb.insert, whose id the tests
     * use later. Start times of 1000000 and 2000000 make the second trip the newer one.
     */
    private Trip.Stats storeTrip(String name, long vehicleId, float meters, long start) throws Exception {
        Trip.Stats trip = new Trip.Stats();
        trip.name = name;
        trip.vehicleId = vehicleId;
        trip.totalDistanceInMeters = meters;
        trip.startDateTime = start;
        trip.endDateTime = start + 600000;
        return mDb.insert(trip);
    }

    /**
     * setup() runs the activity through create, start and resume. Idling the main looper
     * afterwards makes sure anything posted during setup has run before the list is read.
     */
    private TripListActivity open(Intent intent) {
        TripListActivity activity = Robolectric.buildActivity(TripListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A null convertView makes the adapter build a fresh row each time, so no state carries over
     * from an earlier call.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A context menu item as the list's context menu hands it over, for the row at position. */
    private static MenuItem contextItem(int id, final int position) {
        // Both position and id are set to the row's position and the target view is null, so the
        // handler under test can only use position or id.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /**
     * Counts every stored trip, whatever its vehicle, so it shows what a delete or clear really
     * removed.
     */
    private int storedTrips() {
        return mDb.findAll(Trip.Stats.class).size();
    }

    @Test
    public void listsStoredTripsWithDistanceAndTapOpensTheSummary() throws Exception {
        // Evening starts later (2000000 against 1000000), so newest-first puts it at position 0
        // and Morning at position 1.
        Trip.Stats morning = storeTrip("Morning", 0, 12500, 1000000);
        storeTrip("Evening", 0, 3000, 2000000);

        TripListActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        assertEquals(2, list.getAdapter().getCount());
        // Newest first.
        View first = row(list, 0);
        assertEquals("Evening", text(first, R.id.name));
        // 3000 m shows as "3.00 km" and 12500 m as "12.50 km": kilometres with two decimals.
        assertEquals("3.00 km", text(first, R.id.distance));
        // No ObdRecord was stored for this trip, so the recording mark stays hidden.
        assertEquals(View.GONE, first.findViewById(R.id.recording_present).getVisibility());
        assertEquals("12.50 km", text(row(list, 1), R.id.distance));

        // Clicks position 1, which is Morning, so the started intent must carry morning.id and no
        // recorded data.
        list.performItemClick(null, 1, 1);

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TripSummaryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(morning.id, started.getLongExtra("extra.id", -1));
        assertFalse(started.getBooleanExtra("extra.has.data", true));
    }

    @Test
    public void listsOnlyTheGivenVehiclesTripsInMiles() throws Exception {
        // 16093.44 m is exactly 10 miles (10 × 1609.344 m), so the row must read "10.00 mi".
        VehicleData.languageMode = VehicleData.LanguageMode.IMPERIAL;
        UserVehicle car = VehicleInfoTabTest.add("Wagon");
        storeTrip("Commute", car.getId(), 16093.44f, 1000000);
        // Stored under the next vehicle id, so the extra.id filter must leave it out.
        storeTrip("Other car", car.getId() + 1, 5000, 2000000);

        TripListActivity activity = open(new Intent().putExtra("extra.id", car.getId()));
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Commute", text(row(list, 0), R.id.name));
        assertEquals("10.00 mi", text(row(list, 0), R.id.distance));
        // The title is "Trips: " followed by the vehicle's name.
        assertEquals("Trips: Wagon", activity.getTitle().toString());
    }

    @Test
    public void emptyListShowsTheEmptyView() {
        TripListActivity activity = open(new Intent());
        View empty = activity.findViewById(android.R.id.empty);

        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }

    @Test
    public void deleteRemovesATripWithoutRecordsAtOnce() throws Exception {
        storeTrip("Morning", 0, 12500, 1000000);
        storeTrip("Evening", 0, 3000, 2000000);
        TripListActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Draws row 0 first; as the recorded-trip test notes, drawing is what counts a row's
        // records. With none here, the delete goes through without a dialog.
        row(list, 0);

        // The string resource id R.string.delete doubles as the menu item id the handler checks.
        activity.onContextItemSelected(contextItem(R.string.delete, 0));

        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Morning", text(row(list, 0), R.id.name));
        assertEquals(1, storedTrips());
        // The toast names the deleted trip, so the right row (Evening, position 0) was removed.
        assertEquals("Trip Evening deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteOfARecordedTripAsksFirst() throws Exception {
        Trip.Stats trip = storeTrip("Recorded", 0, 12500, 1000000);
        // A single OBD record (mode 1, pid 0x0D) is enough to make the trip count as recorded.
        mDb.insert(new ObdRecord(trip.id, 1, 0x0D, "speed", "40", "km/h"));
        TripListActivity activity = open(new Intent());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Drawing the row counts its records and shows the recording mark.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.recording_present).getVisibility());

        activity.onContextItemSelected(contextItem(R.string.delete, 0));

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // While the dialog is showing, nothing has been deleted yet; the trip only goes after the
        // positive click and the looper drain.
        assertEquals(1, storedTrips());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, storedTrips());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void deleteConfirmedAfterARotationDeletesTheTrip() throws Exception {
        Trip.Stats trip = storeTrip("Recorded", 0, 12500, 1000000);
        mDb.insert(new ObdRecord(trip.id, 1, 0x0D, "speed", "40", "km/h"));
        // Builds through a controller rather than open() so the same activity can be recreated
        // later.
        ActivityController<TripListActivity> controller =
                Robolectric.buildActivity(TripListActivity.class, new Intent()).setup();
        ListView list = (ListView) controller.get().findViewById(android.R.id.list);
        row(list, 0);
        controller.get().onContextItemSelected(contextItem(R.string.delete, 0));

        // The new instance has drawn no rows and received no context item, yet the confirmation
        // must still delete "Recorded". The choice therefore has to outlive recreation.
        controller.recreate();
        // Android shows the managed dialog again from onCreateDialog; Robolectric's recreate does not.
        controller.get().showDialog(AppConstants.DLG_DELETE_CONFIRM);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, storedTrips());
        // The toast still names the trip, which shows the recreated activity knows which trip was
        // chosen.
        assertEquals("Trip Recorded deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void clearForAVehicleThatIsGoneDeletesOnlyItsTrips() throws Exception {
        // No UserVehicle with id 4242 is stored, so the list is opened for a vehicle that no
        // longer exists.
        storeTrip("Listed", 4242, 12500, 1000000);
        storeTrip("Other car", 0, 3000, 2000000);
        TripListActivity activity = open(new Intent().putExtra("extra.id", 4242L));

        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_clear_trips));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, storedTrips());
        // Only the vehicle 0 trip is left, so clearing was limited to vehicle 4242.
        assertEquals("Other car", ((Trip.Stats) mDb.findAll(Trip.Stats.class).get(0)).name);
    }

    @Test
    public void clearAllDeletesEveryTripAndCloses() throws Exception {
        storeTrip("Morning", 0, 12500, 1000000);
        storeTrip("Evening", 0, 3000, 2000000);
        // A run with one sample, so the check below can show that sample rows in AccelRunSample
        // are cleared as well.
        AccelRun.Results run = new AccelRun.Results();
        run.samples.add(new AccelRun.Sample(10, 1, 5));
        mDb.insert(run);
        TripListActivity activity = open(new Intent());

        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_clear_trips));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, storedTrips());
        // The runs go with the trips, samples included.
        assertEquals(0, DatabaseUtils.queryNumEntries(mDb.getWritableDatabase(), "AccelRunSample"));
        assertEquals("All trips deleted", ShadowToast.getTextOfLatestToast());
        // With no vehicle filter, clearing everything closes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void summarizeSendsTheListedTripsTotals() throws Exception {
        storeTrip("Morning", 0, 12500, 1000000);
        storeTrip("Evening", 0, 3000, 2000000);
        TripListActivity activity = open(new Intent());

        activity.onOptionsItemSelected(new RoboMenuItem(R.string.menu_summarize_trips));

        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Trip.Stats summary = (Trip.Stats) started.getSerializableExtra("extra.ser.data");
        // The summary's distance is the sum of the listed trips: 12500 + 3000 = 15500 m, with a
        // tolerance for float rounding.
        assertEquals(15500f, summary.totalDistanceInMeters, 0.01f);
    }
}
