/*
 * Holds the vehicle speed in km/h from data byte 2, plus a miles-per-hour copy used for display in
 * imperial mode.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class VehicleSpeed extends VehicleData implements HasMinMaxValue {
  private int mKmh;
  private float mMph;


  public VehicleSpeed() {
    super(VehicleData.Category.SPEED);
  }



  @Override
  public Number getMaxValue() {
    return 255;
  }



  @Override
  protected void set(int[] data) {
    super.set(data);

    if (data.length >= 3) {
      mKmh = data[2];
      // Example: 100 km/h / 1.609 = 62.15 mph, which toStringValue shows as 62; getValue always
      // returns km/h.
      mMph = (mKmh / 1.609f);
    }
  }



  @Override
  public Number getMinValue() {
    return 0;
  }



  @Override
  public Number getValue() {
    return mKmh;
  }
  
  @Override
  public String toStringValue() {
    return (languageMode == LanguageMode.METRIC) ? Integer.toString(mKmh) : String.format("%.0f", mMph);
  }

}
