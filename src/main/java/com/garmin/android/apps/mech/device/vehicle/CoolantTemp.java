package com.garmin.android.apps.mech.device.vehicle;

/**
 * Coolant temperature. Value is in celsius; the string value is fahrenheit for Imperial
 */
public class CoolantTemp extends VehicleData implements HasMinMaxValue {
    private int mValue; // unit=degrees Celsius
    // Conversion C to F = (C * 1.8) + 32

    public CoolantTemp() {
        super(Category.TEMPERATURE);
    }

    public Number getMinValue() {
        return -40;
    }

    public Number getValue() {
        return mValue;
    }
    
    /**
     * Scales by 0.4 and truncates, and negative results clamp to 0; for example 200 gives 80.
     */
    @Override
    public int normalizeGaugeValue(int value) {
    	// normalize range of 0-255 to 0-100
    	value = Math.max(0, (int)(value*.4f));
    	return value;
    }
    public Number getMaxValue() {
        return 215;
    }

    protected void set(int[] data) {
        super.set(data);
        if (data.length >= 3) {
            // Same offset-40 encoding as the other temperatures: raw 130 gives 90 C.
            mValue = data[2] - 40;
        }
    }

    public String toStringValue() {
        // Any mode other than METRIC is shown in Fahrenheit with no decimals.
        if (languageMode == LanguageMode.METRIC) {
            return Integer.toString(mValue);
        } else {
            return String.format("%.0f", (mValue * 1.8 + 32));
        }
    }
}
