/*
 * Exercises the vehicles tab inside MechMain from end to end. setUp builds a fresh app through
 * TripJobsTest.freshApp, stores Coupe and Wagon, makes Coupe current, starts MechMain and finds
 * the VehicleInfoTab and its populated list. Tests act on the rows by tapping the star checkbox or
 * by long-pressing and picking a menu entry. They then check the current vehicle, the main title,
 * the toast, the started intents and the database. tearDown closes the object freshApp returned
 * and waits on BackgroundTasks, so work from one test does not run into the next.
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
import android.widget.CheckBox;
import android.widget.ListView;

import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;
import com.garmin.android.apps.mech.stubs.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the vehicles tab in MechMain: set current, trips of a vehicle, delete. */
@RunWith(RobolectricTestRunner.class)
public class VehicleJobsTest {
	/**
	 * Returned by TripJobsTest.freshApp and closed in tearDown.
	 */
	private StandInDongle mDongle;
	private UserVehicle mCoupe;
	private UserVehicle mWagon;
	private MechMain mMain;
	private VehicleInfoTab mTab;
	private ListView mList;

	@Before
	public void setUp() throws Exception {
		mDongle = TripJobsTest.freshApp();
		mCoupe = VehicleInfoTabTest.add("Coupe");
		mWagon = VehicleInfoTabTest.add("Wagon");
		// Coupe is made current before MechMain starts, so the star in row 0 starts checked.
		MechanicApp.getInstance().setVehicle(mCoupe);
		mMain = TripJobsTest.start();
		// The tab is looked up under the key vehicle.info through the TripJobsTest helper.
		mTab = (VehicleInfoTab)TripJobsTest.tab(mMain, "vehicle.info");
		mList = (ListView)mTab.findViewById(android.R.id.list);
		// Rows must be built before star() can reach them.
		shadowOf(mList).populateItems();
	}

	@After
	public void tearDown() throws Exception {
		mDongle.close();
		BackgroundTasks.await();
	}

	@Test
	public void starOrMenuSetsTheCurrentVehicleAndTheTitleFollows() {
		assertTrue(star(0).isChecked());
		// Row widgets must leave item clicks to the list.
		assertFalse(star(0).isFocusable());
		// Tapping the star in row 1 makes Wagon current; the main thread is then idled before the
		// new state is read.
		star(1).performClick();
		TripJobsTest.idle(0);
		assertEquals(mWagon.getId(), MechanicApp.getInstance().getVehicle().getId());
		assertEquals("Mechanic: Wagon", TripJobsTest.text(mMain, R.id.title));
		assertEquals(mTab.getString(R.string.set_vehicle_toast, "Wagon"), ShadowToast.getTextOfLatestToast());
		// Rows are rebuilt so the checks see the stars as redrawn after the change.
		shadowOf(mList).populateItems();
		assertFalse(star(0).isChecked());
		assertTrue(star(1).isChecked());

		// The set-current entry of the context menu is the second way to pick a vehicle; here it
		// switches back to Coupe.
		AccelerationRunJobsTest.longPressAndPick(mList, 0, mTab.getString(R.string.set_current_vehicle));
		assertEquals(mCoupe.getId(), MechanicApp.getInstance().getVehicle().getId());
		assertEquals("Mechanic: Coupe", TripJobsTest.text(mMain, R.id.title));
	}

	@Test
	public void menuOpensTheVehiclesTripsAndDeleteRemovesItWithItsTripsAndRuns() throws Exception {
		// Seeds one trip and one acceleration run with a sample for Coupe, and one trip for Wagon,
		// so the delete can be shown to remove only Coupe's data.
		MechanicDB db = MechanicApp.getInstance().getDb();
		Trip.Stats trip = new Trip.Stats();
		trip.name = "Commute";
		trip.vehicleId = mCoupe.getId();
		db.insert(trip);
		AccelRun.Results run = new AccelRun.Results();
		run.vehicleId = mCoupe.getId();
		run.samples.add(new AccelRun.Sample(10, 1, 5));
		db.insert(run);
		Trip.Stats wagonTrip = new Trip.Stats();
		wagonTrip.vehicleId = mWagon.getId();
		db.insert(wagonTrip);

		// The trips entry starts an activity with Coupe's id under extra.id; TripListActivity
		// built from that intent lists only Coupe's one trip, not Wagon's.
		AccelerationRunJobsTest.longPressAndPick(mList, 0, mTab.getString(R.string.menu_trips));
		Intent trips = shadowOf(mTab).getNextStartedActivity();
		assertEquals(mCoupe.getId(), trips.getLongExtra("extra.id", -1));
		TripListActivity list = Robolectric.buildActivity(TripListActivity.class, trips).setup().get();
		assertEquals(1, ((ListView)list.findViewById(android.R.id.list)).getAdapter().getCount());

		AccelerationRunJobsTest.longPressAndPick(mList, 0, mTab.getString(R.string.delete));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mTab.getString(R.string.delete_vehicle_confirm_title), shadowOf(confirm).getTitle().toString());
		// Confirming deletes Coupe, which is also the current vehicle.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TripJobsTest.idle(0);

		assertEquals(1, UserVehicleStorage.all().size());
		// The other vehicle keeps its trip.
		assertEquals(mWagon.getId(), ((Trip.Stats)db.findAll(Trip.Stats.class).get(0)).vehicleId);
		assertEquals(1, db.findAll(Trip.Stats.class).size());
		assertTrue(db.findAll(AccelRun.Results.class).isEmpty());
		// Samples live in their own AccelRunSample table, so they are counted apart from the
		// AccelRun.Results rows.
		assertEquals(0, DatabaseUtils.queryNumEntries(db.getWritableDatabase(), "AccelRunSample"));
		// Wagon, then the add row.
		assertEquals(2, mList.getAdapter().getCount());
		// The current vehicle is gone: the default one takes its place in the title.
		assertEquals(mMain.getString(R.string.app_name_vehicle_format, UserVehicle.DEFAULT.getName()),
				TripJobsTest.text(mMain, R.id.title));
	}

	/**
	 * Reads the star checkbox of a built row; callers must populate the list first.
	 */
	private CheckBox star(int row) {
		return (CheckBox)mList.getChildAt(row).findViewById(R.id.star);
	}

}
