/*
 * Loads the gauge resource list from R.xml.gauge_resources and hands it to EcoRouteDevice, as the
 * app does. It then checks every VehicleData from availableVehicleData for a name, a short name, a
 * description and a unit in each LanguageMode, and spot-checks a few pids.
 * VehicleData.languageMode is static and shared, so it is saved first and restored in finally.
 */
package com.garmin.android.apps.mech.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.garmin.android.apps.mech.BackgroundTasks;
import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class GaugeResourcesTest {

    @Test
    public void everyPooledPidGetsItsNamesAndUnits() throws Exception {
        BackgroundTasks.await();
        ArrayList<VehicleDataResource> resources =
                VehicleDataResource.loadFromXmlResource(RuntimeEnvironment.getApplication(), R.xml.gauge_resources);
        EcoRouteDevice.getInstance().initVehicleDataResources(resources);

        VehicleData.LanguageMode mode = VehicleData.languageMode;
        try {
            // The pid goes into each assertion message so that a failure names the entry that
            // lacks text.
            for (VehicleData vd : VehicleData.availableVehicleData()) {
                String pid = "pid " + vd.getPid();
                assertNotEquals(pid, vd.getClass().getSimpleName(), vd.getName());
                assertFalse(pid, vd.getShortName().isEmpty());
                assertFalse(pid, vd.getDescription().isEmpty());
                for (VehicleData.LanguageMode m : VehicleData.LanguageMode.values()) {
                    // Unit names depend on the global mode, so each mode is set in turn before the
                    // unit is read.
                    VehicleData.languageMode = m;
                    assertFalse(pid + " " + m, vd.getUnitName().isEmpty());
                }
            }

            VehicleData rpm = VehicleData.findVehicleDataByPid(0x0C);
            assertEquals("Engine RPM", rpm.getName());
            assertEquals("RPM", rpm.getShortName());
            VehicleData temp = VehicleData.findVehicleDataByPid(0x05);
            // The same VehicleData object reports metric or imperial units according to the mode
            // at the time of the call, which is why temp is reused for both modes.
            VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
            assertEquals("°C", temp.getUnitName());
            assertEquals("kPa", VehicleData.findVehicleDataByPid(0x0B).getUnitName());
            VehicleData.languageMode = VehicleData.LanguageMode.IMPERIAL;
            assertEquals("°F", temp.getUnitName());
            assertEquals("psi", VehicleData.findVehicleDataByPid(0x0B).getUnitName());
        } finally {
            VehicleData.languageMode = mode;
        }
    }
}
