package com.garmin.android.apps.mech.device.vehicle;

import com.garmin.android.apps.mech.api.Convert;

/** Intake Manifold Absolute Pressure.  Value is in kPa; the string value is PSI for Imperial
 */
public class IntakeManifoldPressure extends VehicleData implements HasMinMaxValue {
	private int mValue; // unit=kPa
	//Conversion kPa to PSI = kPa * 0.145037738
	
	IntakeManifoldPressure() {
        super(Category.PRESSURE);
    }
	
	public Number getValue() {
		return mValue;
	}
	
	public String toStringValue() {
		if ( languageMode == LanguageMode.IMPERIAL ) {
			// The cast drops the fractional part of the PSI value.
			return Integer.toString((int)Convert.kPaToPSI(mValue));
		} else {
			return Integer.toString(mValue);
		}
	}
	
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 3) {
			// The byte is the pressure in kPa directly, so 0..255.
			mValue = data[2];
		}
	}
	
    public Number getMaxValue() {
        return 255;
    }

    public Number getMinValue() {
        return 0;
    }
}
