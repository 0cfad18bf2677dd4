/*
 * Maps trip statistics (Trip.Stats) to and from rows of the "trip" table and keeps related tables
 * consistent when rows go away. The create and drop SQL are read from a properties file. Reads go
 * through populate(Cursor), which depends on TRIP_COLUMNS order, and writes go through
 * populate(ContentValues). Deleting a trip first clears its OBD records. Deleting a vehicle
 * removes its trips, their OBD records and the vehicle's accel runs in one transaction.
 */
package com.garmin.android.apps.mech.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.ObdRecord;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.util.Strings;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TripTable extends DBTable<Trip.Stats> implements TripColumns {

    /**
     * Properties file holding the SQL statements, looked up by the two keys below.
     */
    private static final String PROPS_FILE = "db/trip.table.properties";
    private static final String TABLE_NAME = "trip";

    private static final String CREATE_TABLE_KEY = "table.create";
    private static final String DROP_TABLE_KEY = "table.drop";

    /**
     * Fallback name for a trip with neither a name nor a positive start time.
     */
    private static final String NO_TRIP_NAME = "No name";

    public TripTable() {
        super(TABLE_NAME, TRIP_COLUMNS);
    }

    @Override
    protected Trip.Stats newItem() {
        return new Trip.Stats();
    }

    @Override
    protected String[] getCreateTableSql(Context context) throws Exception {
        return new String[] {
            loadSqlStatement(context, PROPS_FILE, CREATE_TABLE_KEY)
        };
    }

    @Override
    protected String[] getUpgradeTableSql(Context context, int fromVersion, int toVersion) throws Exception {
        return new String[] {
            loadSqlStatement(context, PROPS_FILE, DROP_TABLE_KEY),
            loadSqlStatement(context, PROPS_FILE, CREATE_TABLE_KEY)
        };
    }

    @Override
    protected String getOrderByForFindAll() {
        // findAll lists the newest trips first.
        return "startDateTime desc";
    }

    @Override
    public Trip.Stats populate(Trip.Stats item, Cursor cursor) {
        // Reads assume the cursor's columns follow TRIP_COLUMNS order, as passed to the superclass
        // constructor. Getter types must match the stored types.
        int col = 0;
        item.id = cursor.getLong(col++);
        item.vehicleId = cursor.getLong(col++);
        item.name = cursor.getString(col++);
        item.startDateTime = cursor.getLong(col++);
        item.endDateTime = cursor.getLong(col++);
        item.timeStopped = cursor.getLong(col++);
        item.totalDistanceInMeters = cursor.getFloat(col++);
        item.averageKph = cursor.getFloat(col++);
        item.topSpeedKph = cursor.getFloat(col++);
        // Engine RPM values are read as ints; all other measurements are floats, and the times are
        // longs.
        item.averageEngineRpm = cursor.getInt(col++);
        item.maxEngineRpm = cursor.getInt(col++);
        item.averageFuelEconomy = cursor.getFloat(col++);
        item.bestFuelEconomy = cursor.getFloat(col++);
        item.averageFuelRate = cursor.getFloat(col++);
        item.maxFuelRate = cursor.getFloat(col++);
        item.fuelUsed = cursor.getFloat(col++);
        return item;
    }

    @Override
    public ContentValues populate(ContentValues values, Trip.Stats item) {
        int col = 1; // Skip 0 for id

        // The id column is never written here, so the id is written back to the item in
        // onPostInsert from the value passed there.
        values.put(TRIP_COLUMNS[col++], item.vehicleId);
        values.put(TRIP_COLUMNS[col++], item.name);
        values.put(TRIP_COLUMNS[col++], item.startDateTime);
        values.put(TRIP_COLUMNS[col++], item.endDateTime);
        values.put(TRIP_COLUMNS[col++], item.timeStopped);
        values.put(TRIP_COLUMNS[col++], item.totalDistanceInMeters);
        values.put(TRIP_COLUMNS[col++], item.averageKph);
        values.put(TRIP_COLUMNS[col++], item.topSpeedKph);
        values.put(TRIP_COLUMNS[col++], item.averageEngineRpm);
        values.put(TRIP_COLUMNS[col++], item.maxEngineRpm);
        values.put(TRIP_COLUMNS[col++], item.averageFuelEconomy);
        values.put(TRIP_COLUMNS[col++], item.bestFuelEconomy);
        values.put(TRIP_COLUMNS[col++], item.averageFuelRate);
        values.put(TRIP_COLUMNS[col++], item.maxFuelRate);
        values.put(TRIP_COLUMNS[col++], item.fuelUsed);

        return values;
    }

    @Override
    protected boolean onPreInsert(Trip.Stats item) {
        // Auto name if not set
        if (item.name == null) {
            // startDateTime is taken as epoch milliseconds for Date, so 0 or any negative value
            // gets NO_TRIP_NAME rather than a formatted date.
            if (item.startDateTime > 0)
                item.name = Strings.formatDateTimeShort(new Date(item.startDateTime));
            else
                item.name = NO_TRIP_NAME;
        }
        return true;
    }

    @Override
    protected Trip.Stats onPostInsert(Trip.Stats item, long id) {
        item.id = id;
        return item;
    }

    @Override
    protected boolean onPreUpdate(Trip.Stats item) {
        return true;
    }

    @Override
    protected long idOf(Trip.Stats item) {
        return item.id;
    }

    @Override
    protected boolean onPreDelete(Trip.Stats item) {
    	// The trip's OBD records are removed by its id before the trip row itself is deleted.
    	ObdDumpTable dumpTable = mMechanicDb.getTable(ObdRecord.class);
        dumpTable.deleteByTripId(item.id);
        return true;
    }

    @Override
    protected boolean onExternalPreDeleteAll(Class<?> type) {
        // When every vehicle is being deleted, every trip is deleted too; deletes of all rows of
        // other types leave trips alone.
        if (type.equals(UserVehicle.class)) {
            deleteAll();
        }
        return true;
    }

    @Override
    protected boolean onExternalPreDeleteItem(Object item) {
        if (item instanceof UserVehicle) {
            UserVehicle vehicle = (UserVehicle) item;
            // Each of the vehicle's trips is first passed to
            // mMechanicDb.onExternalTablePreDeleteItem. A false from any of them returns false
            // before deleteByVehicleId runs.
            for (Trip.Stats trip : findByVehicleId(vehicle.getId())) {
                if (!mMechanicDb.onExternalTablePreDeleteItem(trip)) {
                    return false;
                }
            }
            deleteByVehicleId(vehicle.getId());
        }
        return super.onExternalPreDeleteItem(item);
    }

    public void deleteByVehicleId(long vehicleId) {
    	ObdDumpTable obdDumpTable = mMechanicDb.getTable(ObdRecord.class);
    	AccelRunTable accelRunTable = mMechanicDb.getTable(AccelRun.Results.class);
    	// OBD records, accel runs and trip rows are removed inside one transaction. If any step
    	// throws, setTransactionSuccessful is skipped and endTransaction rolls back all of them.
    	mDb.beginTransaction();
    	try {
    		// The trips are looked up before their rows are deleted, because their ids are needed
    		// to find the OBD records.
    		for (Trip.Stats trip : findByVehicleId(vehicleId)) {
    			obdDumpTable.deleteByTripId(trip.id);
    		}
    		accelRunTable.deleteByVehicleId(vehicleId);
    		// Locale.US with %d keeps the id as plain ASCII digits, for example vehicleId 42 gives
    		// "vehicleId = 42".
    		String whereClause = String.format(Locale.US, "%s = %d", "vehicleId", vehicleId);
    		mDb.delete(mTableName, whereClause, null);
    		mDb.setTransactionSuccessful();
    	}
    	finally {
    		mDb.endTransaction();
    	}
    }

    public ArrayList<Trip.Stats> findByVehicleId(long vehicleId) {
        final ArrayList<Trip.Stats> list = new ArrayList<Trip.Stats>();
        String whereClause = String.format(Locale.US, "%s = %d", "vehicleId", vehicleId);
        // Trips are returned newest first, matching the findAll order.
        Cursor cursor = queryFor(whereClause, null, null, null,
                                 String.format("%s desc", "startDateTime"));
        forEachItemIn(cursor, new ItemListener<Trip.Stats>() {
            @Override
            protected boolean onItem(Trip.Stats item) {
                // Only non-null items are added; the result tells forEachItemIn whether the item
                // was non-null.
                if (item != null)
                    list.add(item);
                return (item != null);
            }
        });
        return list;
    }

}
