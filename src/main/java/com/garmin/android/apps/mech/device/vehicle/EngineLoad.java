/*
 * Engine load in percent, scaled from one raw byte.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class EngineLoad extends VehicleData implements HasMinMaxValue {
	private int mValue; // unit=percent
	
    public EngineLoad() {
        super(Category.PERCENTAGE);
    }

    public Number getMaxValue() {
        return 100;
    }
    
    public Number getMinValue() {
        return 0;
    }
    
	public Number getValue() {
		return mValue;
	}
	
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 3) {
			// Integer division drops fractions: raw 128 gives 12800/255 = 50, and 255 gives 100.
			mValue = (data[2]*100)/255;
		}
	}

	public String toStringValue() {
		return Integer.toString(mValue);
	}
}
