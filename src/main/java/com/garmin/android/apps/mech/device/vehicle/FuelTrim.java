/*
 * Fuel trim in percent, centred on raw 128.
 */
package com.garmin.android.apps.mech.device.vehicle;

/**
 * Fuel trim, in percent.
 */
public class FuelTrim extends VehicleData implements HasMinMaxValue {
	private float mValue; // unit=percent

	public FuelTrim() {
        super(Category.PERCENTAGE);
	}

	public Number getValue() {
		return mValue;
	}
	
    public Number getMaxValue() {
        return (float) 99.22;
    }
    
    public Number getMinValue() {
        return (float) 0.0;
    }

	public String toStringValue() {
		return String.format("%.2f", mValue);
	}
	
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 3) {
			// Raw 128 gives 0, 0 gives -100, and 255 gives 127*100/128 = 99.22; the float divisor
			// keeps the fraction.
			mValue = (data[2]-128) * 100 / 128f;
		}
	}
	
}
