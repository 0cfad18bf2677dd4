/*
 * Compares the load-based airflow estimate of FuelConsumption with its volumetric-efficiency
 * estimate for the same Snapshot of rpm, map, iat and load. The FuelConsumption is built with two
 * nulls, and the two methods must still answer.
 */
package com.garmin.android.apps.mech.api.mlg;

import static org.junit.Assert.assertEquals;

import com.garmin.android.apps.mech.model.UserVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Fuel rate from the engine's readings when the car reports no airflow. */
@RunWith(RobolectricTestRunner.class)
public class FuelConsumptionTest {

    @Test
    public void loadStandsInForTheVolumetricEfficiencyAtRoomTemperature() {
        FuelConsumption consumption = new FuelConsumption(null, null);
        UserVehicle car = new UserVehicle();
        car.setEngineDisplacement(2000);
        FuelConsumption.Snapshot ss = new FuelConsumption.Snapshot();
        ss.rpm = 3000;
        ss.map = 100;
        ss.iat = 25;
        ss.load = 50;
        // 25 °C is about the 298 K the load is adjusted to: the load takes the 0.8's place as it is.
        assertEquals(50 / 0.8f, consumption.getLoadBasedMafRate(car, ss) / consumption.getMafRate(car, ss), 0.1f);
    }
}
