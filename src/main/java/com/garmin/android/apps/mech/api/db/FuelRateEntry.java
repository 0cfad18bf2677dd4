package com.garmin.android.apps.mech.api.db;

/**
 * Mapped row of fuel economy rate from a table in the Mechanic subsystem.
 */
public class FuelRateEntry {
  public long id;
  public long vehicleId;
  public int speedIndex;
  public int accelIndex;
  public float rate;
  /**
   * Only entries with this set are written by updateRates.
   */
  public boolean modified = false;
}
