/*
 * Drives the vehicle list screen under Robolectric. The shared add helper puts vehicles into
 * UserVehicleStorage, the VehicleInfoTab activity is built, and its ListView rows are created with
 * populateItems. Clicks and context-menu picks are then checked against the intents they start and
 * what is left in storage. Each test first waits on BackgroundTasks, so that app-start work is
 * done before rows are added. VehicleJobsTest reuses the add helper.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VehicleInfoTabTest {

    @Test
    public void listsTheVehiclesAndOpensTheTappedOne() throws Exception {
        // Lets pending background work finish first, so the inserts below do not interleave with
        // it.
        BackgroundTasks.await();
        UserVehicle car = add("Wagon");
        add("Pickup");

        VehicleInfoTab activity = Robolectric.buildActivity(VehicleInfoTab.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Robolectric does not build list rows on its own; populateItems creates the child views
        // so getChildAt can reach them.
        shadowOf(list).populateItems();

        // Two vehicles, then the "add" row.
        assertEquals(3, list.getChildCount());
        assertEquals("Wagon", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        assertEquals("Pickup", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        // The add row reports item id -1; clicking it below starts the details screen with no id
        // at all.
        assertEquals(-1L, list.getItemIdAtPosition(2));

        // A vehicle row opens UserVehicleDetails with that vehicle's id under extra.id; the -1
        // default of getLongExtra would show up if the extra were missing.
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserVehicleDetails.class.getName(), edit.getComponent().getClassName());
        assertEquals(car.getId(), edit.getLongExtra("extra.id", -1));

        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent addNew = shadowOf(activity).getNextStartedActivity();
        assertEquals(UserVehicleDetails.class.getName(), addNew.getComponent().getClassName());
        assertFalse(addNew.hasExtra("extra.id"));
    }

    @Test
    public void deleteConfirmedAfterARotationDeletesTheVehicle() throws Exception {
        BackgroundTasks.await();
        add("Wagon");
        ActivityController<VehicleInfoTab> controller = Robolectric.buildActivity(VehicleInfoTab.class).setup();
        // Overriding getMenuInfo hands the activity an AdapterContextMenuInfo for position 0, the
        // Wagon row, as a long press on the list would.
        controller.get().onContextItemSelected(new RoboMenuItem(R.string.delete) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
            }
        });

        // The delete choice must survive this recreation, because the new activity instance is the
        // one whose dialog confirms the delete.
        controller.recreate();
        // Android shows the managed dialog again from onCreateDialog; Robolectric's recreate does not.
        controller.get().showDialog(AppConstants.DLG_DELETE_CONFIRM);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted before storage is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(UserVehicleStorage.all().isEmpty());
    }

    /**
     * Stores a vehicle with fixed weight 1500, displacement 2000, redline 6000 and gasoline fuel,
     * so rows differ only by name; the tests read getId from the returned vehicle.
     */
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
