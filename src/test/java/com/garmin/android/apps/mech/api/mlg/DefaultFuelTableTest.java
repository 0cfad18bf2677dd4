/*
 * Checks DefaultFuelTable.getFuelRate against rules about shape rather than exact cells. The
 * speed-squared term is subtracted from each answer so that only the table lookup is compared.
 * Idle must match one known value, and readings outside the table must equal those at its nearest
 * edge.
 */
package com.garmin.android.apps.mech.api.mlg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fuel rate estimate: the default table, loaded at app start, answers getFuelRate. */
@RunWith(RobolectricTestRunner.class)
public class DefaultFuelTableTest {

    /** The speed-squared term DefaultFuelTable adds to the table value. */
    private static float extra(float speed) {
        // At speed 50 this is 0.000001525 × 50 × 50 = 0.0038125, and at 100 it is 0.01525;
        // subtracting it leaves only the table part.
        return 0.000001525f * speed * speed;
    }

    @Test
    public void defaultTableAnswersFuelRates() {
        DefaultFuelTable table = DefaultFuelTable.getInstance();

        float idle = table.getFuelRate(0, 0);
        // At speed 0 the speed-squared term is 0, so nothing is subtracted from idle.
        assertEquals(0.00025f, idle, 0.000001f);
        float cruise = table.getFuelRate(50, 0) - extra(50);
        float accelerating = table.getFuelRate(50, 4) - extra(50);
        float fast = table.getFuelRate(100, 0) - extra(100);
        assertTrue(idle < cruise);
        assertTrue(cruise < accelerating);
        assertTrue(cruise < fast);
        // Accelerations between steps round to the nearest one.
        assertEquals(table.getAccelIndex(1), table.getAccelIndex(0.7f));
        // Strong deceleration falls back to about idle.
        assertTrue(table.getFuelRate(50, -12) - extra(50) < cruise);
    }

    @Test
    public void lookupsOutsideTheTableUseItsEdges() {
        DefaultFuelTable table = DefaultFuelTable.getInstance();

        // Speeds above the last row (160 km/h) and accelerations beyond either end are clamped.
        assertEquals(table.getFuelRate(160, 0) - extra(160), table.getFuelRate(300, 0) - extra(300), 0.000001f);
        assertEquals(table.getFuelRate(80, 28) - extra(80), table.getFuelRate(80, 100) - extra(80), 0.000001f);
        assertEquals(table.getFuelRate(80, -12) - extra(80), table.getFuelRate(80, -100) - extra(80), 0.000001f);
        // Speed and acceleration both clamp here, so this is the table's top-corner cell, which
        // must stay within FuelTable.MDB_RTE_HIGHEST_FUEL_RATE.
        float max = table.getFuelRate(300, 100) - extra(300);
        assertTrue(max <= FuelTable.MDB_RTE_HIGHEST_FUEL_RATE);
        assertTrue(max > 0.02f);
    }
}
