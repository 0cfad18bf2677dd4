package com.garmin.android.apps.mech.api.db;

/**
 * Columns definition for {@link FuelRatesTable}.
 */
public interface FuelRateColumns extends BaseColumns {
  
  /**
   * Long value of keying UserVehicle
   */
  public static final String VEHICLE_ID = "vehicleId";

  /**
   * Integer speed index ({@link FuelRateEntry}).
   */
  public static final String SPEED_INDEX = "speedIndex";

  /**
   * Integer acceleration index ({@link FuelRateEntry}).
   */
  public static final String ACCEL_INDEX = "accelIndex";

  /**
   * Fuel economy rate.
   */
  public static final String RATE = "rate";

  /**
   * Column names in table column order (index 0-n).
   */
  public static final String[] ALL_COLUMNS = {
    "_id"
    , VEHICLE_ID
    , SPEED_INDEX
    , ACCEL_INDEX
    , RATE
  };
  
}
