/*
 * Feeds timed readings to FuelEconomy and FuelMileage through their update methods and collects
 * what their sample listeners emit. It checks that a gap shorter than a full interval still counts
 * fuel and distance by its fraction of a second.
 */
package com.garmin.android.apps.mech.api.mlg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Fuel economy over time: samples closer than a second, or a second and a half, apart. */
public class FuelEconomyTest {

    /** 1 mL/s at 10 m/s (36 km/h): 10 km/L. */
    @Test
    public void fuelAndDistanceCountTheFractionOfASecond() {
        FuelEconomy economy = new FuelEconomy();
        final List<FuelEconomy.Sample> samples = new ArrayList<FuelEconomy.Sample>();
        economy.setSampleListener(samples::add);
        economy.updateFuelRate(0, 0.001f, 10);
        economy.updateFuelRate(1500, 0.001f, 10);
        // Readings at 0, 1500 and 2000 ms give two samples. By the second, 2 s at 0.001 per second
        // totals 0.002, and 20 m over 2 mL comes to 10.
        economy.updateFuelRate(2000, 0.001f, 10);
        assertEquals(2, samples.size());
        assertEquals(0.002f, samples.get(1).totalFuelUsage, 0.000001f);
        assertEquals(10f, samples.get(1).instantFuelEconomy, 0.01f);
        assertEquals(10f, economy.getTripAverageFuelEconomy(), 0.01f);

        FuelMileage mileage = new FuelMileage();
        final List<FuelMileage.Sample> mileages = new ArrayList<FuelMileage.Sample>();
        mileage.setSampleListener(mileages::add);
        mileage.updateObdData(0, 0.001f, 10);
        // FuelMileage emits a sample after half a second, still at 10 km/L, because fuel and
        // distance both scale by the same 0.5 s.
        mileage.updateObdData(500, 0.001f, 10);
        assertEquals(1, mileages.size());
        assertEquals(10f, mileages.get(0).fuelEconomy, 0.01f);
    }
}
