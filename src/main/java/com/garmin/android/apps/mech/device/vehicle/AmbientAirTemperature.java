package com.garmin.android.apps.mech.device.vehicle;

import com.garmin.android.apps.mech.api.Convert;

/** Ambient Air Temperature. Value is in Celsius; the string value is Fahrenheit for
 *  Imperial. Ambient Air: Temperature of air surrounding outside of vehicle.
 */
public class AmbientAirTemperature extends VehicleData implements HasMinMaxValue {
    private int mValue; // unit=degrees Celsius
    // Conversion C to F = (C * 1.8) + 32

    public AmbientAirTemperature() {
        super(Category.TEMPERATURE);
    }

    public Number getValue() {
        return mValue;
    }

    /**
     * The top of the offset range: 255 - 40.
     */
    public Number getMaxValue() {
        return 215;
    }

    public Number getMinValue() {
        return -40;
    }

    public String toStringValue() {
        // Imperial shows Fahrenheit with one decimal; every other mode shows whole Celsius.
        if (LanguageMode.IMPERIAL == languageMode) {
            return String.format("%.1f", Convert.celsiusToFarenheit(mValue));
        } else {
            return Integer.toString(mValue);
        }
    }

    protected void set(int[] data) {
        super.set(data);
        if (data.length >= 3) {
            // The raw byte is offset by 40, so 0..255 maps to -40..215 C; a raw value of 65 gives
            // 25 C.
            mValue = data[2] - 40;
        }
    }
}
