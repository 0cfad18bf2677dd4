/*
 * Keeps the fuel type code as the raw third int of a response, with no mapping to a name.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class FuelType extends VehicleData {
	private int mValue;
	
    FuelType() {
        super(Category.NON_GAUGE);
    }
    
	public Number getValue() {
		return mValue;
	}
	
	public String toStringValue() {
		return Integer.toString(mValue);
	}
	
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 3) {
			mValue = data[2];
		}
	}
	
}
