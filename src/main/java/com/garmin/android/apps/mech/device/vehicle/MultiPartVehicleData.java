/*
 * Responses built from several packets: add parts until isFull, then parse.
 */
package com.garmin.android.apps.mech.device.vehicle;

public interface MultiPartVehicleData {

  public void add(int[] data);

  public boolean isFull();

  public void reset();

  public void parse();

}
