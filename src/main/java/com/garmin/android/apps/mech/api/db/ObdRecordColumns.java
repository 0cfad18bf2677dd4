/*
 * Column names for the ObdDump table. Reordering ALL_COLUMNS breaks ObdDumpTable.populate, which
 * reads cursor columns by index.
 */
package com.garmin.android.apps.mech.api.db;

public interface ObdRecordColumns extends BaseColumns { 
	public static final String TRIP_ID = "tripId";
	public static final String TIME = "timestamp";
	public static final String SID = "sid";
	public static final String PID = "pid";
	public static final String NAME = "itemName";
	public static final String VALUE = "itemValue";
	public static final String UNIT = "itemUnit";
	
	public static final String[] ALL_COLUMNS = new String[] {
		"_id", 
		TRIP_ID,
		TIME,
		SID,
		PID,
		NAME,
		VALUE,
		UNIT,
	};
}
