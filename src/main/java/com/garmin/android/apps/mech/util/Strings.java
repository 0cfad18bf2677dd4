/*
 * Formats durations, dates and joined lists as text. The duration formatters split a millisecond
 * count with Time.parseMillis and print zero-padded fields, leaving out hours when they are zero.
 * formatSeconds reuses formatMillis and cuts off the fraction.
 */
package com.garmin.android.apps.mech.util;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class Strings {

    /**
     * Hours appear only when nonzero, and the millisecond part is padded to three digits: 61005 ms
     * gives "01:01.005".
     */
    public static String formatMillis(long millis) {
        Time.Part time = Time.parseMillis(millis);
        StringBuilder builder = new StringBuilder();

        if (time.hours > 0) {
            builder.append(String.format("%02d:", time.hours));
        }

        builder.append(String.format("%02d:", time.minutes));
        builder.append(String.format("%02d", time.seconds));
        builder.append(String.format(".%03d", time.millis));

        return builder.toString();
    }

    public static String formatSeconds(long seconds) {
        // Example: 61 seconds formats as "01:01.000", which is cut at the last dot to "01:01".
        String retVal = formatMillis(seconds * 1000);
        int pos = retVal.lastIndexOf(".");
        if (pos > 0) {
            retVal = retVal.substring(0, pos);
        }
        return retVal;
    }

    /**
     * @param millis  Time in milliseconds
     * @return  Time as a string 
     */
    public static String formatToHundredths(long millis) {
        Time.Part time = Time.parseMillis(millis);
        StringBuilder builder = new StringBuilder();

        if (time.hours > 0) {
            builder.append(String.format("%02d:", time.hours));
        }

        builder.append(String.format("%02d:", time.minutes));
        builder.append(String.format("%02d:", time.seconds));
        // The fraction follows a colon, not a dot: 61250 ms splits into 1 minute, 1 second and 25
        // hundredths, printed as "01:01:25".
        builder.append(String.format("%02d", time.hundredths));

        return builder.toString();
    }

    /**
     * Both formats use the default locale as it stood when the class was initialized.
     */
    private static final DateFormat sShortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
    private static final DateFormat sShortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
    
    public static String formatDateTimeShort(Date date) {
        return String.format("%s %s", sShortDateFormat.format(date), sShortTimeFormat.format(date));
    }

    /**
     * Copies the array into a list so that the Iterable version does the joining.
     */
    public static <T> String join(T[] items, char delim) {
        ArrayList<T> list = new ArrayList<T>();
        for (T item : items) {
            list.add(item);
        }
        return join(list, delim);
    }
    
    public static <T> String join(Iterable<T> it, char delim) {
        StringBuilder builder = new StringBuilder();

        Iterator<T> iterator = it.iterator();
        while (iterator.hasNext()) {
            T item = iterator.next();
            // A null item becomes an empty field, and the delimiter goes only between items, so an
            // empty input gives an empty string.
            builder.append(item != null ? item.toString() : "");
            if (iterator.hasNext()) {
                builder.append(delim);
            }
        }

        return builder.toString();
    }
}
