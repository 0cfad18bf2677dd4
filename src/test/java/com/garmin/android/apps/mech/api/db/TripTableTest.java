package com.garmin.android.apps.mech.api.db;

import static org.junit.Assert.assertEquals;

import com.garmin.android.apps.mech.BackgroundTasks;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.trip.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Trips: a finished trip's Stats are saved under a name. */
@RunWith(RobolectricTestRunner.class)
public class TripTableTest {

    private MechanicDB mDb;

    @Before
    public void setUp() throws Exception {
        BackgroundTasks.await();
        mDb = MechanicApp.getInstance().getDb();
    }

    @Test
    public void tripWithoutNameOrStartTimeIsSavedAsNoName() throws Exception {
        Trip.Stats stats = new Trip.Stats();
        stats.startDateTime = 0;

        mDb.insert(stats);

        assertEquals("No name", ((Trip.Stats) mDb.findById(Trip.Stats.class, stats.id)).name);
    }
}
