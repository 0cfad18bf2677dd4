package com.garmin.android.apps.mech.device.vehicle;

/** Intake Air Temperature.  Value is degrees Celsius; the string value is Fahrenheit
 * for Imperial mode
 */
public class IntakeAirTemperature extends VehicleData implements HasMinMaxValue {
	private int mValue; // unit=degrees Celsius
    // Conversion C to F = (C * 1.8) + 32

	public IntakeAirTemperature() {
	    super(Category.TEMPERATURE);
	}

    public Number getMaxValue() {
        return 215;
    }
    public Number getMinValue() {
        return -40;
    }
    
    public Number getValue() {
		return mValue;
	}
	
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 3) {
			// Offset 40: raw 0 is -40 C and raw 255 is 215 C.
			mValue = data[2] - 40;
		}
	}

	public String toStringValue() {
	    final String result;
        if ( languageMode == LanguageMode.IMPERIAL) {
            // Fahrenheit truncated toward zero: 21 C is 69.8, shown as 69.
            result = Integer.toString((int)((mValue * 1.8) + 32));
        } else {		
            result = Integer.toString(mValue);
        }
        return result;
	}
}
