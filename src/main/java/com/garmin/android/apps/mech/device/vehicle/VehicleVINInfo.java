/*
 * Gathers bytes from several packets into one flat list and turns them into a string once parse is
 * called.
 */
package com.garmin.android.apps.mech.device.vehicle;

import java.util.ArrayList;

public class VehicleVINInfo extends VehicleData implements MultiPartVehicleData  {

  private ArrayList<Integer> mAllData;
  private int mAddCount;
  private String mVin;

  public VehicleVINInfo() {
    mAllData = new ArrayList<Integer>();
    mAddCount = 0;
  }
  
  public String getVin() {
    return mVin;
  }
  
  @Override
  public Number getValue() {
    return 0;  // Cuz we have to return something
  }

  /**
   * Clears the stored bytes but keeps the add count, so the packet stored here still counts toward
   * isFull.
   */
  @Override
  public void set(int[] data) {
    super.set(data);
    
    mAllData.clear();
    
    add(data);
  }
  
  
  @Override
  public void add(int[] data) {
    mAddCount += 1;
    
    for (int d : data)
      mAllData.add(d);
  }

  
  @Override
  public boolean isFull() {
    return mAddCount >= 5;
  }

  
  /**
   * Only the counter is zeroed; bytes already collected remain until the next set.
   */
  @Override
  public void reset() {
    mAddCount = 0;
  }
  
  
  @Override
  public void parse() {
    final int len = mAllData.size();
    StringBuilder sb = new StringBuilder();
    
    // Only the first four entries of the combined list are skipped; every later entry, including
    // those from later packets, becomes one character.
    for (int i = 4; i < len; i++)
      sb.append((char) mAllData.get(i).intValue());
    
    mVin = sb.toString();
  }
  
}
