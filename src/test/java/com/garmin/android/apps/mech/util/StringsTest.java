/*
 * Checks Strings.formatMillis: minutes and seconds with three-digit milliseconds, and an hours
 * field only from one hour up.
 */
package com.garmin.android.apps.mech.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringsTest {

    @Test
    public void formatMillisPadsTheMilliseconds() {
        assertEquals("00:13.050", Strings.formatMillis(13050));
        // 61005 ms is 1 min, 1 s and 5 ms, so the milliseconds pad to 005.
        assertEquals("01:01.005", Strings.formatMillis(61005));
        assertEquals("01:00:00.000", Strings.formatMillis(3600000));
    }
}
