/*
 * Robolectric tests of UserVehicleDetails. An Intent without extra.id adds a vehicle, and one with
 * extra.id edits that vehicle. Each test types into fields, sets spinners and presses save, then
 * checks whether the screen finished, the result intent and what UserVehicleStorage holds. setUp
 * forces metric after remembering the static languageMode, and tearDown restores it so the mode
 * does not leak between tests.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Vehicles tab: the details screen adds a vehicle and edits one. */
@RunWith(RobolectricTestRunner.class)
public class UserVehicleDetailsTest {

    private VehicleData.LanguageMode mMode;

    @Before
    public void setUp() throws Exception {
        // Waits for background work from earlier tests before this test starts.
        BackgroundTasks.await();
        mMode = VehicleData.languageMode;
        VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
    }

    @After
    public void tearDown() {
        VehicleData.languageMode = mMode;
    }

    private static UserVehicleDetails open(Intent intent) {
        return Robolectric.buildActivity(UserVehicleDetails.class, intent).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static Spinner spinner(Activity activity, int id) {
        return (Spinner) activity.findViewById(id);
    }

    /**
     * Maps a value to its spinner position through the int-array resource, which assumes the
     * spinner lists entries in the same order as that array. Throws if the value is not offered,
     * so a resource change fails loudly.
     */
    private static int indexOf(Activity activity, int arrayId, int value) {
        int[] values = activity.getResources().getIntArray(arrayId);
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value) {
                return i;
            }
        }
        throw new AssertionError(value + " not offered");
    }

    @Test
    public void addsAVehicle() throws Exception {
        UserVehicleDetails activity = open(new Intent());
        type(activity, R.id.name, "Roadster");
        type(activity, R.id.weight, "1100");
        spinner(activity, R.id.displacement).setSelection(indexOf(activity, R.array.displacement_values, 1800));
        spinner(activity, R.id.redline).setSelection(indexOf(activity, R.array.redline_values, 7500));
        // The fuel type spinner position equals the FuelType ordinal.
        spinner(activity, R.id.fuel_type).setSelection(FuelType.Diesel.ordinal());

        activity.findViewById(R.id.save).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // extra.new.item is true only when a vehicle was added.
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("extra.new.item", false));
        ArrayList<UserVehicle> all = UserVehicleStorage.all();
        // Exactly one vehicle means the save stored one new vehicle and the storage was empty at
        // the start.
        assertEquals(1, all.size());
        UserVehicle saved = all.get(0);
        assertEquals("Roadster", saved.getName());
        assertEquals(1100f, saved.getWeight(), 0.01f);
        assertEquals(1800, saved.getEngineDisplacement());
        assertEquals(7500, saved.getRedline());
        assertEquals(FuelType.Diesel, saved.getFuelType());
    }

    @Test
    public void editsAVehicleWithItsWeightInPounds() throws Exception {
        // Imperial mode is set before the vehicle is added and the screen opened, so the weight
        // field shows pounds.
        VehicleData.languageMode = VehicleData.LanguageMode.IMPERIAL;
        UserVehicle car = VehicleInfoTabTest.add("Wagon");

        UserVehicleDetails activity = open(new Intent().putExtra("extra.id", car.getId()));

        assertEquals("Wagon", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        // The weight appears in whole pounds.
        assertEquals("3307", ((EditText) activity.findViewById(R.id.weight)).getText().toString());
        assertEquals(indexOf(activity, R.array.displacement_values, 2000),
                spinner(activity, R.id.displacement).getSelectedItemPosition());
        assertEquals(indexOf(activity, R.array.redline_values, 6000),
                spinner(activity, R.id.redline).getSelectedItemPosition());
        assertEquals(FuelType.Gasoline.ordinal(), spinner(activity, R.id.fuel_type).getSelectedItemPosition());

        type(activity, R.id.name, "Estate");
        // 2000 lb is stored as kilograms: 2000 × 0.45359 ≈ 907.18, within the 0.1 tolerance of
        // 907.2.
        type(activity, R.id.weight, "2000");
        activity.findViewById(R.id.save).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // An edit returns the vehicle's id with extra.new.item false.
        assertEquals(car.getId(), result.getLongExtra("extra.id", -1L));
        assertFalse(result.getBooleanExtra("extra.new.item", false));
        UserVehicle saved = UserVehicleStorage.findById(car.getId());
        assertEquals("Estate", saved.getName());
        assertEquals(907.2f, saved.getWeight(), 0.1f);
        assertEquals(2000, saved.getEngineDisplacement());
        // Still one vehicle, so saving an edit updated the vehicle instead of adding another.
        assertEquals(1, UserVehicleStorage.all().size());
    }

    @Test
    public void missingWeightIsReportedAndNothingIsSaved() throws Exception {
        UserVehicleDetails activity = open(new Intent());
        // No weight is typed, so the save is refused: the screen stays open, the error toast shows
        // and storage stays empty.
        type(activity, R.id.name, "Roadster");

        activity.findViewById(R.id.save).performClick();

        assertFalse(activity.isFinishing());
        assertEquals(activity.getString(R.string.error_saving_vehicle), ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserVehicleStorage.all().size());
    }
}
