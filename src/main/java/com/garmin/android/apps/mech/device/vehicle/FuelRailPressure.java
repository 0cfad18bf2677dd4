/*
 * Fuel rail pressure from two response bytes.
 */
package com.garmin.android.apps.mech.device.vehicle;

/** Fuel Rail Pressure.
 */

public class FuelRailPressure extends VehicleData implements HasMinMaxValue {
	
	private int mValue;
	
    public FuelRailPressure() {
        super( Category.PRESSURE);
    }

	public Number getValue() {
		return mValue;
	}

	public Number getMaxValue() {
	    return (float) (5177.265);
	}
	public Number getMinValue() {
      return 0;
	}
	
	public String toStringValue() {
		return Integer.toString(mValue);
	}
		
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 4) {
			int a = data[2];
			int b = data[3];
			// Joins both bytes into 0 to 65535 and scales by 10/128 with truncation: a=1, b=0
			// gives 2560*10/128 = 200.
			mValue = ((a*256) + b)*10/128;
		}
	}
}
