/*
 * Engine speed in revolutions per minute from two response bytes.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class EngineRPM extends VehicleData implements HasMinMaxValue {
	private int mValue; // unit=1/min

    EngineRPM() {
        super(Category.RPM);
    }
    
	public Number getValue() {
		return mValue;
	}
	
	public String toStringValue() {
		return Integer.toString(mValue);
	}
	
	protected void set(int[] data) {
		super.set(data);
		if (data.length >= 4) {
			int a = data[2];
			int b = data[3];
			// Forms a 16-bit count of quarter revolutions: a=0x1A, b=0xF8 gives 6904/4 = 1726.
			mValue = ((a*256)+b)/4;
		}
	}
 
    public Number getMaxValue() {
        return (float) (16383.75);
    }

    public Number getMinValue() {
        return (float) (0);
    }
}
