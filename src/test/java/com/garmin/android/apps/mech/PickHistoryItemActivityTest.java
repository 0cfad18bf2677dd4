/*
 * Drives PickHistoryItemActivity, which lists the history item types available without a device
 * and returns the checked ones by ordinal. The open helper starts the screen with one type
 * preselected through "extra.selections" and forces the list to build its rows. The item helper
 * then reaches each row's CompoundButton by list position. One test checks each row's name, colour
 * and check state, adds a second item and confirms with OK. The other unchecks an item and
 * cancels, which must return RESULT_CANCELED.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.garmin.android.apps.mech.api.trip.HistoryItemType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PickHistoryItemActivityTest {

    @Test
    public void returnsTheCheckedItemsInListOrder() throws Exception {
        BackgroundTasks.await();
        // AVERAGE_SPEED is the only type checked when the screen opens.
        PickHistoryItemActivity activity = open(HistoryItemType.AVERAGE_SPEED);
        ListView list = (ListView) activity.findViewById(R.id.list);

        // Not connected: only the items that need no device, each with its name, colour and check.
        HistoryItemType[] types = HistoryItemType.available(false);
        // The screen must list exactly HistoryItemType.available(false), one row per type and in
        // the same order, since rows are matched to types by index.
        assertEquals(types.length, list.getChildCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(activity.getString(types[i].longNameResId()), item(list, i).getText().toString());
            assertEquals(types[i] == HistoryItemType.AVERAGE_SPEED, item(list, i).isChecked());
            // The colour swatch's background is cast to ColorDrawable, and its colour must be the
            // type's color() value.
            assertEquals(types[i].color(),
                    ((ColorDrawable) list.getChildAt(i).findViewById(R.id.color).getBackground()).getColor());
        }

        // The row for CURRENT_ECON is found by the type's index in the available list; clicking it
        // adds CURRENT_ECON to the checked set.
        item(list, Arrays.asList(types).indexOf(HistoryItemType.CURRENT_ECON)).performClick();
        activity.findViewById(R.id.ok).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // CURRENT_ECON comes first even though it was checked after AVERAGE_SPEED. The result
        // follows the order of the list, not the order of the clicks.
        assertArrayEquals(new int[] { HistoryItemType.CURRENT_ECON.ordinal(), HistoryItemType.AVERAGE_SPEED.ordinal() },
                shadow.getResultIntent().getIntArrayExtra("extra.selections"));
    }

    @Test
    public void cancelReturnsNothing() throws Exception {
        BackgroundTasks.await();
        PickHistoryItemActivity activity = open(HistoryItemType.CURRENT_SPEED);
        // Row 0 is toggled so that there is a change to throw away.
        item((ListView) activity.findViewById(R.id.list), 0).performClick();
        activity.findViewById(R.id.cancel).performClick();

        assertTrue(activity.isFinishing());
        // RESULT_CANCELED is the only thing checked here; the test does not read any result
        // intent.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    /**
     * The preselected type is passed by its ordinal. populateItems makes the ListView create its
     * child rows, so getChildAt works right away.
     */
    private static PickHistoryItemActivity open(HistoryItemType selected) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickHistoryItemActivity.class)
                .putExtra("extra.selections", new ArrayList<Integer>(Arrays.asList(selected.ordinal())));
        PickHistoryItemActivity activity =
                Robolectric.buildActivity(PickHistoryItemActivity.class, intent).setup().get();
        shadowOf((ListView) activity.findViewById(R.id.list)).populateItems();
        return activity;
    }

    /**
     * The row's R.id.item view is a CompoundButton and carries both the item's text and its
     * checked state.
     */
    private static CompoundButton item(ListView list, int position) {
        return (CompoundButton) list.getChildAt(position).findViewById(R.id.item);
    }
}
