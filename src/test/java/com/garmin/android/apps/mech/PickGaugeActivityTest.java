/*
 * Drives PickGaugeActivity in its multi-select mode, started with the gauge for PID 0x0C already
 * chosen through "extra.selections". The test checks that every supported vehicle data row is
 * listed and that only the preselected one is checked. It then checks that OK is enabled only
 * while something is checked, and that OK finishes the screen with RESULT_OK and the checked PIDs
 * in "extra.selected.gauge.pids". Rows are looked up with GaugesJobsTest.row.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.device.vehicle.VehicleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PickGaugeActivityTest {

    @Test
    public void multiModeReturnsTheCheckedPids() throws Exception {
        // Background work left by earlier setup must finish before the screen reads its data.
        BackgroundTasks.await();
        // The ArrayList of Integer is the selection extra, here a single PID, 0x0C.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickGaugeActivity.class)
                .putExtra("extra.selections", new ArrayList<Integer>(Arrays.asList(0x0C)));
        PickGaugeActivity activity = Robolectric.buildActivity(PickGaugeActivity.class, intent).setup().get();

        // The button bar is shown in this mode; its visibility is what the test takes as the sign
        // of multi-select.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(activity.getString(R.string.pick_gauges_label),
                ((TextView) activity.findViewById(R.id.pick_gauge_label)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.list);
        // Without populateItems the ListView creates no child rows, and getChildCount would be 0.
        shadowOf(list).populateItems();
        // One row per entry of VehicleData.supportedVehicleData().
        assertEquals(VehicleData.supportedVehicleData().size(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            VehicleData vd = (VehicleData) list.getItemAtPosition(i);
            // Only the row whose PID is 0x0C may be checked; every other row must start unchecked.
            assertEquals(vd.getPid() == 0x0C, GaugesJobsTest.row(activity, vd.getPid()).isChecked());
        }

        // Unchecking the only gauge disables OK; checking two enables it again.
        GaugesJobsTest.row(activity, 0x0C).performClick();
        // With the only checked row cleared, zero gauges are chosen and OK turns off.
        assertFalse(activity.findViewById(R.id.ok).isEnabled());
        GaugesJobsTest.row(activity, 0x0C).performClick();
        GaugesJobsTest.row(activity, 0x0D).performClick();
        assertTrue(activity.findViewById(R.id.ok).isEnabled());
        // OK is clicked with 0x0C and 0x0D checked.
        activity.findViewById(R.id.ok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        int[] pids = shadow.getResultIntent().getIntArrayExtra("extra.selected.gauge.pids");
        // The returned order is not part of what is checked, so the array is sorted before it is
        // compared.
        Arrays.sort(pids);
        assertArrayEquals(new int[] { 0x0C, 0x0D }, pids);
    }
}
