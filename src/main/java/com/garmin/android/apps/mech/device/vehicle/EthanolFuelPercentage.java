/*
 * Ethanol share of the fuel in percent, from one raw byte.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class EthanolFuelPercentage extends VehicleData implements HasMinMaxValue {
	private int mValue; // unit=Ethanol fuel percentage
	
    public EthanolFuelPercentage() {
        super(Category.PERCENTAGE);
    }

	public Number getValue() {
		return mValue;
	}
	
    public Number getMaxValue() {
        return 100;
    }
    
    public Number getMinValue() {
        return 0;
    }
	
	public String toStringValue() {
		return Integer.toString(mValue);
	}
	
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 3) {
			// Same scaling as engine load: raw 51 gives 5100/255 = 20, and integer division drops
			// any remainder.
			mValue = (data[2]*100)/255;
		}
	}
	
}
