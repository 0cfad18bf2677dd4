/*
 * Converts data byte 2 into a throttle percentage from 0 to 100.
 */
package com.garmin.android.apps.mech.device.vehicle;

/**
 * Calculation wrapper for the throttle position<br>
 * Range: 0-100<br>
 * Formula: (A*100)/255
 */
public class ThrottlePosition extends VehicleData implements HasMinMaxValue {

  private int mValue;


  public ThrottlePosition() {
    super(VehicleData.Category.PERCENTAGE);
  }



  @Override
  public Number getMaxValue() {
    return 100;
  }



  @Override
  public Number getMinValue() {
    return 0;
  }



  @Override
  public Number getValue() {
    return mValue;
  }



  @Override
  protected void set(int[] data) {
    super.set(data);

    if (data.length >= 3) {
      // Integer arithmetic truncates: A = 128 gives 12800 / 255 = 50, and A = 255 gives exactly
      // 100. With fewer than three entries the previous value is kept.
      mValue = (data[2] * 100) / 255;
    }
  }



  @Override
  public String toStringValue() {
    return Integer.toString(mValue);
  }

}
