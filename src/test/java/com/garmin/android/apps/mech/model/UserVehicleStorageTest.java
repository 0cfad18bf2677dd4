package com.garmin.android.apps.mech.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.garmin.android.apps.mech.BackgroundTasks;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.db.AccelRunTable;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.TripTable;
import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.api.trip.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Vehicles: add, find, update and delete a stored vehicle with its trips and runs. */
@RunWith(RobolectricTestRunner.class)
public class UserVehicleStorageTest {

    private MechanicDB mDb;

    @Before
    public void setUp() throws Exception {
        BackgroundTasks.await();
        mDb = MechanicApp.getInstance().getDb();
    }

    private static UserVehicle newVehicle(String name) {
        UserVehicle vehicle = new UserVehicle();
        vehicle.setName(name);
        vehicle.setWeight(1450f);
        vehicle.setEngineDisplacement(1800);
        vehicle.setRedline(6500);
        vehicle.setFuelType(FuelType.Diesel);
        return vehicle;
    }

    private void addTripAndRun(long vehicleId) throws Exception {
        Trip.Stats trip = new Trip.Stats();
        trip.vehicleId = vehicleId;
        mDb.insert(trip);
        AccelRun.Results run = new AccelRun.Results();
        run.vehicleId = vehicleId;
        mDb.insert(run);
    }

    @Test
    public void vehicleIsAddedFoundUpdatedAndDeletedWithItsTripsAndRuns() throws Exception {
        UserVehicle car = UserVehicleStorage.add(newVehicle("Wagon"));
        UserVehicle other = UserVehicleStorage.add(newVehicle("Pickup"));
        addTripAndRun(car.getId());
        addTripAndRun(other.getId());

        UserVehicle found = UserVehicleStorage.findById(car.getId());
        assertEquals("Wagon", found.getName());
        assertEquals(1450f, found.getWeight(), 0.001f);
        assertEquals(1800, found.getEngineDisplacement());
        assertEquals(6500, found.getRedline());
        assertEquals(FuelType.Diesel, found.getFuelType());
        assertNull(found.getImageUri());

        found.setName("Estate");
        found.setRedline(7000);
        UserVehicleStorage.update(found);
        assertEquals("Estate", UserVehicleStorage.findById(car.getId()).getName());
        assertEquals(7000, UserVehicleStorage.findById(car.getId()).getRedline());
        assertEquals(2, UserVehicleStorage.all().size());

        UserVehicleStorage.delete(found);

        assertNull(UserVehicleStorage.findById(car.getId()));
        TripTable trips = mDb.getTable(Trip.Stats.class);
        AccelRunTable runs = mDb.getTable(AccelRun.Results.class);
        assertEquals(0, trips.findByVehicleId(car.getId()).size());
        assertEquals(0, runs.findByVehicleId(car.getId()).size());
        // The other vehicle keeps its trip and run.
        assertEquals(1, UserVehicleStorage.all().size());
        assertEquals(1, trips.findByVehicleId(other.getId()).size());
        assertEquals(1, runs.findByVehicleId(other.getId()).size());
    }

    @Test
    public void deletingTheCurrentVehicleFallsBackToTheDefault() throws Exception {
        MechanicApp app = MechanicApp.getInstance();
        UserVehicle car = UserVehicleStorage.add(newVehicle("Wagon"));
        app.setVehicle(car);
        assertEquals(car.getId(), app.getPreferences().getLong("current.vehicle", -1L));

        UserVehicleStorage.delete(car);

        assertSame(UserVehicle.DEFAULT, app.getVehicle());
        assertFalse(app.getPreferences().contains("current.vehicle"));
    }
}
