package com.garmin.android.apps.mech.device.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

/** The J1979 replies that diagnostics and the gauges rest on, decoded as the device hands them on. */
@RunWith(RobolectricTestRunner.class)
public class J1979DecodeTest {

    @Test
    public void monitorStatusReadsTheCheckEngineLightFromBit7() {
        DTCStatus on = (DTCStatus) VehicleData.from(1, 0x01, new int[] {0x41, 0x01, 0x82, 0x07, 0x65, 0x00}, null);
        assertTrue(on.isCheckEngineLightOn());
        assertEquals(2, on.getDtcCount());

        DTCStatus off = (DTCStatus) VehicleData.from(1, 0x01, new int[] {0x41, 0x01, 0x03, 0x07, 0x65, 0x00}, null);
        assertFalse(off.isCheckEngineLightOn());
        assertEquals(3, off.getDtcCount());
    }

    @Test
    public void fuelTrimIsPercentAround128() {
        assertEquals(50f, VehicleData.from(1, 0x06, new int[] {0x41, 0x06, 0xC0}, null).getValue().floatValue(), 0.01f);
        assertEquals(-100f, VehicleData.from(1, 0x07, new int[] {0x41, 0x07, 0x00}, null).getValue().floatValue(), 0.01f);
    }

    @Test
    public void fiveCodesWaitForTheSecondMessage() {
        DiagnosticCodes codes = new DiagnosticCodes();
        codes.setExpectedDtcCount(5);
        codes.add(new int[] {0x43, 0x01, 0x33, 0x00, 0x14, 0xC0, 0x46});
        assertFalse(codes.isFull());
        codes.add(new int[] {0x43, 0x41, 0x23, 0x10, 0x01, 0x00, 0x00});
        assertTrue(codes.isFull());
        HashSet<String> names = new HashSet<String>();
        for (DiagnosticCodes.Item item : codes.getItems()) {
            names.add(item.code);
        }
        assertEquals(new HashSet<String>(java.util.Arrays.asList("P0133", "P0014", "U0046", "C0123", "P1001")), names);
    }
}
