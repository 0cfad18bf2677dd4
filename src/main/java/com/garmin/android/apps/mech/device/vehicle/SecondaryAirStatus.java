/*
 * Decodes the secondary air status from data byte 2, read as a bit field.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class SecondaryAirStatus extends VehicleData {
  
  public enum Status {
    Unknown,
    UpstreamOfCat,
    DownstreamOfCat,
    FromOutsideOrOff
  }
  
  private Status mStatus;


  public SecondaryAirStatus() {
    super(VehicleData.Category.NON_GAUGE);
  }
  
  @Override
  public Number getValue() {
    return 0;
  }


  public Status getStatus() {
    return mStatus;
  }
  
  
  @Override
  protected void set(int[] data) {
    super.set(data);

    if (data.length >= 3) {
      int d = data[2];

      // The lowest set bit wins: 0x06 has bits 1 and 2 set and gives DownstreamOfCat, while 0
      // gives Unknown. Short arrays leave the previous status, which is null before any set.
      if (isBitSet(d, 0))
        mStatus = Status.UpstreamOfCat;
      else if (isBitSet(d, 1))
        mStatus = Status.DownstreamOfCat;
      else if (isBitSet(d, 2))
        mStatus = Status.FromOutsideOrOff;
      else
        mStatus = Status.Unknown;
    }
    
  }
  
}
