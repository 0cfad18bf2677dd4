package com.garmin.android.apps.mech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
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
        BackgroundTasks.await();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickGaugeActivity.class)
                .putExtra("extra.selections", new ArrayList<Integer>(Arrays.asList(0x0C)));
        PickGaugeActivity activity = Robolectric.buildActivity(PickGaugeActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(activity.getString(R.string.pick_gauges_label),
                ((TextView) activity.findViewById(R.id.pick_gauge_label)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(list).populateItems();
        assertEquals(VehicleData.supportedVehicleData().size(), list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            VehicleData vd = (VehicleData) list.getItemAtPosition(i);
            assertEquals(vd.getPid() == 0x0C, item(list, vd.getPid()).isChecked());
        }

        // Unchecking the only gauge disables OK; checking two enables it again.
        item(list, 0x0C).performClick();
        assertFalse(activity.findViewById(R.id.ok).isEnabled());
        item(list, 0x0C).performClick();
        item(list, 0x0D).performClick();
        assertTrue(activity.findViewById(R.id.ok).isEnabled());
        activity.findViewById(R.id.ok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        int[] pids = shadow.getResultIntent().getIntArrayExtra("extra.selected.gauge.pids");
        Arrays.sort(pids);
        assertArrayEquals(new int[] { 0x0C, 0x0D }, pids);
    }

    @Test
    public void singleModeReturnsTheTappedPidAtOnce() throws Exception {
        BackgroundTasks.await();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickGaugeActivity.class)
                .putExtra("extra.gauge.id", 2)
                .putExtra("extra.old.pid", 0x0C);
        PickGaugeActivity activity = Robolectric.buildActivity(PickGaugeActivity.class, intent).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.buttonLayout).getVisibility());
        assertEquals(activity.getString(R.string.pick_gauge_label),
                ((TextView) activity.findViewById(R.id.pick_gauge_label)).getText().toString());
        ListView list = (ListView) activity.findViewById(R.id.list);
        shadowOf(list).populateItems();

        item(list, 0x05).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(0x05, shadow.getResultIntent().getIntExtra("extra.new.pid", -1));
        assertEquals(2, shadow.getResultIntent().getIntExtra("extra.gauge.id", -1));
    }

    /** The checkable row item of the gauge with the given pid. */
    private static CompoundButton item(ListView list, int pid) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((VehicleData) list.getItemAtPosition(i)).getPid() == pid) {
                return (CompoundButton) list.getChildAt(i).findViewById(R.id.item);
            }
        }
        throw new AssertionError("no row for pid " + pid);
    }
}
