/*
 * Decodes the mass air flow rate from a response: data bytes 2 and 3 form a 16-bit value scaled by
 * 1/100.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class MAFRate extends VehicleData implements HasMinMaxValue {

  private float mValue;


  public MAFRate() {
    super(VehicleData.Category.GENERIC);
  }



  @Override
  public Number getMaxValue() {
    // 0xFFFF / 100 = 655.35
    return 655.35;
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

    if (data.length >= 4) {
      // Byte 2 is the high byte, so bytes 1 and 44 give (256 + 44) / 100 = 3.00; the min caps the
      // result at getMaxValue. With fewer than four entries the previous value is kept.
      mValue = Math.min(
          getMaxValue().floatValue(), (float) (data[2] * 256 + data[3]) / 100f
          );
    }
  }



  @Override
  public String toStringValue() {
    return String.format("%.2f", mValue);
  }

}
