/*
 * Holds a barometric pressure in kPa, taken directly from the third int of a response, with a 0 to
 * 255 gauge range.
 */
package com.garmin.android.apps.mech.device.vehicle;

/**
 * Barometric pressure. Value returned is in kPa
 */
public class BarometricPressure extends VehicleData implements HasMinMaxValue {
    private int mValue; // unit=kPa

    public BarometricPressure() {
        super(Category.PRESSURE);
    }

    public Number getValue() {
        return mValue;
    }

    public Number getMaxValue() {
        return 255;
    }

    public Number getMinValue() {
        return 0;
    }

    public String toStringValue() {
        return Integer.toString(mValue);
    }

    protected void set(int[] data) {
        super.set(data);
        // Shorter responses keep the previous reading, or 0 before any; 101 means 101 kPa.
        if (data.length >= 3) {
            mValue = data[2];
        }
    }
}
