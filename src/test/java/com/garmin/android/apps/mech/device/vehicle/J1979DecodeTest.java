/*
 * Decodes single mode-1 replies through VehicleData.from, which takes the mode, the pid and reply
 * bytes that begin with 0x41 and the pid. It checks the numeric value for fuel trim, fuel type,
 * barometric pressure and timing advance.
 */
package com.garmin.android.apps.mech.device.vehicle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The fuel trim reply the gauges show, decoded as the device hands it on. */
@RunWith(RobolectricTestRunner.class)
public class J1979DecodeTest {

    @Test
    public void fuelTrimIsPercentAround128() {
        // 0xC0 is 192, and (192 − 128) × 100 / 128 = 50; 0x00 gives (0 − 128) × 100 / 128 = −100.
        assertEquals(50f, VehicleData.from(1, 0x06, new int[] {0x41, 0x06, 0xC0}, null).getValue().floatValue(), 0.01f);
        assertEquals(-100f, VehicleData.from(1, 0x07, new int[] {0x41, 0x07, 0x00}, null).getValue().floatValue(), 0.01f);
    }

    @Test
    public void fuelTypeAndBarometricPressureEachDecodeTheirOwnPid() {
        assertEquals(1, VehicleData.from(1, 0x51, new int[] {0x41, 0x51, 0x01}, null).getValue().intValue());
        // 0x65 is 101, and the pressure is taken as is.
        assertEquals(101, VehicleData.from(1, 0x33, new int[] {0x41, 0x33, 0x65}, null).getValue().intValue());
    }

    @Test
    public void aShortTimingAdvanceReplyKeepsTheLastValue() {
        assertEquals(0, VehicleData.from(1, 0x0E, new int[] {0x41, 0x0E, 0x80}, null).getValue().intValue());
        // The full reply with 0x80 decodes to 0, and a reply that lacks its data byte must also
        // give 0.
        assertEquals(0, VehicleData.from(1, 0x0E, new int[] {0x41, 0x0E}, null).getValue().intValue());
    }
}
