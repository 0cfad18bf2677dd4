package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VehicleInfoTabTest {

    @Test
    public void listsTheVehiclesAndOpensTheTappedOne() throws Exception {
        BackgroundTasks.await();
        UserVehicle car = add("Wagon");
        add("Pickup");

        VehicleInfoTab activity = Robolectric.buildActivity(VehicleInfoTab.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();

        // Two vehicles, then the "add" row.
        assertEquals(3, list.getChildCount());
        assertEquals("Wagon", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Pickup", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals(-1L, list.getItemIdAtPosition(2));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserVehicleDetails.class.getName(), edit.getComponent().getClassName());
        assertEquals(car.getId(), edit.getLongExtra("extra.id", -1));

        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent addNew = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserVehicleDetails.class.getName(), addNew.getComponent().getClassName());
        assertFalse(addNew.hasExtra("extra.id"));
    }

    static UserVehicle add(String name) throws Exception {
        UserVehicle vehicle = new UserVehicle();
        vehicle.setName(name);
        vehicle.setWeight(1500);
        vehicle.setEngineDisplacement(2000);
        vehicle.setRedline(6000);
        vehicle.setFuelType(FuelType.Gasoline);
        return UserVehicleStorage.add(vehicle);
    }
}
