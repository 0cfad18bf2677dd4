/*
 * Checks SaePidCommandList.toIntArray after its only command is removed: the encoding keeps its
 * fixed four ints, a leading 1 and then zeros.
 */
package com.garmin.android.apps.mech.device.request;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** The polling list as the dongle receives it. */
public class SaePidCommandListTest {

    @Test
    public void anEmptiedListIsSentAsAnEmptyList() {
        SaePidCommand rpm = new SaePidCommand(0xF1, 1, 0x0C);
        SaePidCommandList list = new SaePidCommandList(new SaePidCommand[] {rpm});
        list.remove(rpm);
        assertArrayEquals(new int[] {1, 0, 0, 0}, list.toIntArray());
    }
}
