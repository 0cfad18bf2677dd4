package com.garmin.android.apps.mech.api.db;

import static org.junit.Assert.assertEquals;

import com.garmin.android.apps.mech.BackgroundTasks;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.trip.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** Trips: a finished trip's Stats are saved and listed newest first. */
@RunWith(RobolectricTestRunner.class)
public class TripTableTest {

    private MechanicDB mDb;

    @Before
    public void setUp() throws Exception {
        BackgroundTasks.await();
        mDb = MechanicApp.getInstance().getDb();
    }

    private Trip.Stats trip(String name, long start) {
        Trip.Stats stats = new Trip.Stats();
        stats.vehicleId = 7;
        stats.name = name;
        stats.startDateTime = start;
        stats.endDateTime = start + 1800000;
        stats.timeStopped = 120000;
        stats.totalDistanceInMeters = 25000;
        stats.averageKph = 50;
        stats.topSpeedKph = 110;
        stats.averageEngineRpm = 2100;
        stats.maxEngineRpm = 4800;
        stats.averageFuelEconomy = 14.5f;
        stats.bestFuelEconomy = 22.25f;
        stats.averageFuelRate = 0.0009f;
        stats.maxFuelRate = 0.0125f;
        stats.fuelUsed = 1.75f;
        return stats;
    }

    @Test
    public void savedTripsAreListedNewestFirst() throws Exception {
        Trip.Stats middle = mDb.insert(trip("Middle", 2000000));
        mDb.insert(trip("Newest", 3000000));
        mDb.insert(trip("Oldest", 1000000));

        ArrayList<Trip.Stats> all = mDb.findAll(Trip.Stats.class);

        assertEquals(3, all.size());
        assertEquals("Newest", all.get(0).name);
        assertEquals("Middle", all.get(1).name);
        assertEquals("Oldest", all.get(2).name);

        Trip.Stats read = all.get(1);
        assertEquals(middle.id, read.id);
        assertEquals(7, read.vehicleId);
        assertEquals(2000000, read.startDateTime);
        assertEquals(3800000, read.endDateTime);
        assertEquals(120000, read.timeStopped);
        assertEquals(25000, read.totalDistanceInMeters, 0.001f);
        assertEquals(50, read.averageKph, 0.001f);
        assertEquals(110, read.topSpeedKph, 0.001f);
        assertEquals(2100, read.averageEngineRpm);
        assertEquals(4800, read.maxEngineRpm);
        assertEquals(14.5f, read.averageFuelEconomy, 0.0001f);
        assertEquals(22.25f, read.bestFuelEconomy, 0.0001f);
        assertEquals(0.0009f, read.averageFuelRate, 0.000001f);
        assertEquals(0.0125f, read.maxFuelRate, 0.000001f);
        assertEquals(1.75f, read.fuelUsed, 0.0001f);
    }

    @Test
    public void tripWithoutNameOrStartTimeIsSavedAsNoName() throws Exception {
        Trip.Stats stats = trip(null, 0);

        mDb.insert(stats);

        assertEquals("No name", ((Trip.Stats) mDb.findById(Trip.Stats.class, stats.id)).name);
    }
}
