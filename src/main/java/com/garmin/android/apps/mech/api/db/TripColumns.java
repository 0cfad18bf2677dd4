/*
 * Column names for the trip statistics table, plus TRIP_COLUMNS as the full projection. A cursor
 * queried with that projection returns columns in array order, so any read by index must follow
 * the array and not the order in which the constants are declared.
 */
package com.garmin.android.apps.mech.api.db;

public interface TripColumns extends BaseColumns {
	public static final String NAME = "name";
	public static final String VEHICLE_ID = "vehicleId";

	public static final String START_DATE_TIME = "startDateTime";
	public static final String END_DATE_TIME = "endDateTime";

	public static final String TIME_STOPPED = "timeStopped";

	public static final String TOTAL_DISTANCE = "totalDistance";

	public static final String SPEED_AVERAGE = "averageSpeed";
	public static final String SPEED_MAX = "topSpeed";

	public static final String RPM_AVERAGE = "averageEngineRpm";
	public static final String RPM_MAX = "maxEngineRpm";

	public static final String FUEL_ECON_AVERAGE = "averageFuelEconomy";
	public static final String FUEL_ECON_BEST = "bestFuelEconomy";

	public static final String FUEL_RATE_AVG = "averageFuelRate";
	public static final String FUEL_RATE_MAX = "maxFuelRate";

	public static final String FUEL_USED = "fuelUsed";
	
	/**
	 * The array puts VEHICLE_ID before NAME, the reverse of their declarations above, so _id is
	 * index 0, vehicleId 1, name 2 and fuelUsed 15.
	 */
	public static final String[] TRIP_COLUMNS = new String[] {
		"_id",
		VEHICLE_ID,
		NAME,
		START_DATE_TIME,
		END_DATE_TIME,
		TIME_STOPPED,
		TOTAL_DISTANCE,
		SPEED_AVERAGE,
		SPEED_MAX,
		RPM_AVERAGE,
		RPM_MAX,
		FUEL_ECON_AVERAGE,
		FUEL_ECON_BEST,
		FUEL_RATE_AVG,
		FUEL_RATE_MAX,
		FUEL_USED
	};
}
