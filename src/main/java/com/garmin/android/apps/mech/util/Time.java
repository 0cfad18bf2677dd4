/*
 * Breaks a millisecond count into hours, minutes, seconds and leftover milliseconds, taking
 * hundredths from the leftover: 3723456 ms gives 1 h, 2 min, 3 s, 456 ms and 45 hundredths.
 */
package com.garmin.android.apps.mech.util;

public class Time {
    public static class Part {
        long millis;
        long hours;
        long minutes;
        long seconds;
        long hundredths;
    }

    public static Part parseMillis(long millis) {
        Part time = new Part();
        time.millis = millis;

        // Each step subtracts what it took. A negative input skips every step and stays whole in
        // millis.
        if (time.millis >= 3600000) {
            time.hours = time.millis / 3600000;
            time.millis = time.millis - (time.hours * 3600000);
        }

        if (time.millis >= 60000) {
            time.minutes = time.millis / 60000;
            time.millis = time.millis - (time.minutes * 60000);
        }

        if (time.millis >= 1000) {
            time.seconds = time.millis / 1000;
            time.millis = time.millis - (time.seconds * 1000);
        }

        time.hundredths = time.millis / 10;
        return time;
    }
}
