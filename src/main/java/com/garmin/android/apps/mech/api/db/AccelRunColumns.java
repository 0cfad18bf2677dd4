/*
 * Names the database columns for stored acceleration-run results: a vehicle reference, start and
 * end times, timing marks, distance, acceleration, speeds, engine readings, power and torque. Each
 * constant is a plain string used as a column name. ALL_COLUMNS gathers them for queries that need
 * every column.
 */
package com.garmin.android.apps.mech.api.db;

/**
 * Columns of the {@link AccelRunTable table}
 */
public interface AccelRunColumns extends BaseColumns {

	public static final String VEHICLE_ID = "vehicleId";

	public static final String START_DATE_TIME = "startDateTime";

	public static final String START_TIME = "startTime";

	public static final String END_TIME = "endTime";

	public static final String TOTAL_TIME = "totalTime";

	public static final String TIME_TO_30 = "timeTo30";

	public static final String TIME_TO_60 = "timeTo60";

	public static final String QM_TIME = "quarterMileTime";

	public static final String TOTAL_DISTANCE = "totalDistance";

	public static final String MAX_ACCEL = "maxAccel";

	public static final String MAX_DECEL = "maxDecel";

	public static final String AVG_ACCEL = "avgAccel";

	public static final String START_SPEED = "startSpeed";

	public static final String END_SPEED = "endSpeed";

	public static final String SPEED_RANGE = "speedRange";

	public static final String TOP_SPEED = "topSpeed";

	public static final String MAX_ENGINE_LOAD = "maxEngineLoad";

	public static final String MAX_ENGINE_RPM = "maxEngineRpm";

	public static final String MAX_THROTTLE_POS = "maxThrottlePos";

	public static final String MAX_POWER = "maxPower";

	public static final String AVG_POWER = "avgPower";

	public static final String MAX_TORQUE = "maxTorque";

	public static final String AVG_TORQUE = "avgTorque";

	/**
	 * Starts with the literal _id and then lists all 23 constants in declaration order, 24 entries
	 * in all. A reader that takes columns by index sees vehicleId at 1 and avgTorque at 23, and a
	 * new column is included only once it is added here too.
	 */
	public static final String[] ALL_COLUMNS = new String[] { "_id", VEHICLE_ID, START_DATE_TIME, START_TIME, END_TIME,
			TOTAL_TIME, TIME_TO_30, TIME_TO_60, QM_TIME, TOTAL_DISTANCE, MAX_ACCEL, MAX_DECEL, AVG_ACCEL, START_SPEED,
			END_SPEED, SPEED_RANGE, TOP_SPEED, MAX_ENGINE_LOAD, MAX_ENGINE_RPM, MAX_THROTTLE_POS, MAX_POWER, AVG_POWER,
			MAX_TORQUE, AVG_TORQUE };

}
