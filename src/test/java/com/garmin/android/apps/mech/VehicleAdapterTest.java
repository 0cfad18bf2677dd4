package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Vehicles tab: the star on a vehicle row makes that vehicle the current one. */
@RunWith(RobolectricTestRunner.class)
public class VehicleAdapterTest {

    private static UserVehicle add(String name) throws Exception {
        UserVehicle vehicle = new UserVehicle();
        vehicle.setName(name);
        vehicle.setFuelType(FuelType.Gasoline);
        return UserVehicleStorage.add(vehicle);
    }

    private static CheckBox star(ListView list, int position) {
        return (CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.star);
    }

    @Test
    public void starMakesTheVehicleCurrent() throws Exception {
        BackgroundTasks.await();
        add("Wagon");
        UserVehicle pickup = add("Pickup");
        VehicleInfoTab activity = Robolectric.buildActivity(VehicleInfoTab.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertFalse(star(list, 0).isChecked());
        assertFalse(star(list, 1).isChecked());
        // Row widgets must leave item clicks to the list.
        assertFalse(star(list, 0).isFocusable());

        star(list, 1).performClick();

        assertEquals(pickup.getId(), MechanicApp.getInstance().getVehicle().getId());
        assertFalse(star(list, 0).isChecked());
        assertTrue(star(list, 1).isChecked());
        assertEquals(activity.getString(R.string.set_vehicle_toast, "Pickup"),
                ShadowToast.getTextOfLatestToast());
    }
}
