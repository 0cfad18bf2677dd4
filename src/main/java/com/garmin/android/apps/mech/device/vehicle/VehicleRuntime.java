/*
 * Decodes a 16-bit count from data bytes 2 and 3, ranging from 0 to 65535.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class VehicleRuntime extends VehicleData implements HasMinMaxValue {

  private int mValue;


  public VehicleRuntime() {
    super(VehicleData.Category.GENERIC);
  }



  @Override
  public Number getValue() {
    return mValue;
  }



  @Override
  public Number getMaxValue() {
    return 65535; // 0xFFFF
  }



  @Override
  public Number getMinValue() {
    return 0;
  }



  @Override
  public String toStringValue() {
    return Integer.toString(mValue);
  }



  @Override
  protected void set(int[] data) {
    super.set(data);

    if (data.length >= 4) {
      int b1 = data[2];
      int b2 = data[3];

      // Byte 2 is the high byte, so 1 and 44 give 256 + 44 = 300. With fewer than four entries the
      // previous value is kept.
      mValue = (b1 * 256) + b2;
    }

  }

}
