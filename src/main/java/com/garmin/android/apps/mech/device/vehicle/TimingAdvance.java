package com.garmin.android.apps.mech.device.vehicle;

/**
 * Calculation wrapper for the timing advance<br>
 * Range: -64 to 63.5<br>
 * Formula: (A/2)-64
 */
public class TimingAdvance extends VehicleData implements HasMinMaxValue {

  private int mValue;


  public TimingAdvance() {
    super(VehicleData.Category.DEGREES);
  }



  @Override
  public Number getValue() {
    return mValue;
  }



  /**
   * Adds half the range, then rescales to percent: range 127.5, mid 63.75, so 0 gives
   * 63.75/127.5*100 = 50.
   */
  @Override
  public int normalizeGaugeValue(int percentage) {
    float max = getMaxValue().floatValue();
    float min = getMinValue().floatValue();
    float range = Math.abs(min) + max;
    float mid = range / 2f;
    float shifted = percentage + mid;
    float diff = shifted / range;
    return (int) (diff * 100f);
  }



  @Override
  public Number getMinValue() {
    return -64;
  }



  @Override
  public Number getMaxValue() {
    return 63.5;
  }



  @Override
  public String toStringValue() {
    return Integer.toString(mValue);
  }



  @Override
  protected void set(int[] data) {
    super.set(data);

    // Integer division drops the half degree: A = 129 gives 64 - 64 = 0. With fewer than three
    // entries the previous value is kept.
    if (data.length >= 3) {
      mValue = data[2] / 2 - 64;
    }
  }

}
