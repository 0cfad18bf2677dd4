package com.garmin.android.apps.mech.device.vehicle;

import com.garmin.android.apps.mech.api.Convert;

/** Fuel pressure.  Value is kPa; the string value is PSI for Imperial
 */
public class FuelPressure extends VehicleData implements HasMinMaxValue {
    private int mValue; // unit=kPa
    //Conversion kPa to PSI = kPa * 0.145037738

    FuelPressure() {
        super(Category.PRESSURE);
    }

    public Number getValue() {
        return mValue;
    }

    public String toStringValue() {
        if ( languageMode == LanguageMode.IMPERIAL) {
            // The cast drops the fractional part of the PSI value.
            return Integer.toString((int)Convert.kPaToPSI(mValue));
        } else {
            return Integer.toString(mValue);
        }
    }

    protected void set(int[] data) {
        super.set(data);
        if (data.length >= 3) {
            int a = data[2];
            // Each raw count is 3 kPa, so 0..255 gives 0..765 kPa; raw 100 gives 300.
            mValue = a * 3;
        }
    }

    public Number getMaxValue() {
        // Matches the largest raw byte times 3.
        return 255*3;
    }

    public Number getMinValue() {
        return 0;
    }
}
