/*
 * Keeps fuel economy rates per vehicle, one row per pair of speed index and acceleration index,
 * with its SQL read from a properties asset. findByVehicleId loads one vehicle's rates sorted by
 * speed, then acceleration. Callers change entries, set their modified flag and pass the list to
 * updateRates, which updates rows that have an ID and inserts the rest in one transaction. When a
 * UserVehicle, or all vehicles, are about to be deleted through the database helper, the matching
 * rates are removed first. updateRates loads its SQL through mContext, so setContext must be
 * called before it.
 */
package com.garmin.android.apps.mech.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garmin.android.apps.mech.model.UserVehicle;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Database helper for managing fuel economy rates.
 */
public class FuelRatesTable extends DBTable<FuelRateEntry> implements FuelRateColumns {
  private static final String TABLE_NAME = "FuelRate";
	/**
	 * Properties-formatted database table SQL lookup file.
	 */
	private static final String PROPS_FILE = "db/fuelrate.table.properties";
	
	private static final String DROP_TABLE_KEY = "table.drop";
	private static final String CREATE_TABLE_KEY = "table.create";
	private static final String BATCH_INSERT_RATE = "table.batchInsert";
	private static final String BATCH_UPDATE_RATE = "table.batchUpdateRates";
  
	public FuelRatesTable() {
		super(TABLE_NAME, ALL_COLUMNS);
	}
	
	@Override
	protected String[] getCreateTableSql(Context context) throws Exception {
		return new String[] {
			loadSqlStatement(context, PROPS_FILE, CREATE_TABLE_KEY)
		};
	}

	@Override
	protected String[] getUpgradeTableSql(Context context, int oldVersion, int newVersion) throws Exception {
		return new String[] {
			loadSqlStatement(context, PROPS_FILE, DROP_TABLE_KEY)
			, loadSqlStatement(context, PROPS_FILE, CREATE_TABLE_KEY)
		};
	}

  public ArrayList<FuelRateEntry> findByVehicleId(long vehicleId) {
    final ArrayList<FuelRateEntry> list = new ArrayList<FuelRateEntry>();
    // The vehicle ID is written as a decimal using Locale.US. Ordering by speed, then
    // acceleration, returns the grid row by row. Iteration stops at the first null item.
    forEachItemIn(queryFor(String.format(Locale.US, "%s = %d", VEHICLE_ID, vehicleId), null, null, null, String.format("%s, %s", SPEED_INDEX, ACCEL_INDEX)), new ItemListener<FuelRateEntry>() {
      @Override
      protected boolean onItem(FuelRateEntry item) {
        if(item != null) {
          list.add(item);
        }
        return item != null;
      }
    });
    return list;
  }

  public void updateRates(ArrayList<FuelRateEntry> rates) throws Exception {
    // Both statements are compiled once and rebound for each entry; loading them needs mContext.
    final SQLiteStatement update = mDb.compileStatement(loadSqlStatement(mContext, PROPS_FILE, BATCH_UPDATE_RATE));
    final SQLiteStatement insert = mDb.compileStatement(loadSqlStatement(mContext, PROPS_FILE, BATCH_INSERT_RATE));
    mDb.beginTransaction();
    try {
      for(FuelRateEntry rate : rates) {
        // Unmodified entries are skipped, and this method does not clear the flag.
        if(rate.modified) {
          // An id above zero marks a stored row. For example, an entry with id 0 is inserted and
          // receives the new row ID, so a later call updates it instead.
          if(rate.id > 0) {
            // The bind order, rate at 1 and row ID at 2, must match the batchUpdateRates
            // statement.
            update.bindDouble(1, rate.rate);
            update.bindLong(2, rate.id);
            Log.v(TAG, String.format("Update rate: vehicleId=%d speed=%d accel=%d rate=%.4f", rate.vehicleId, rate.speedIndex, rate.accelIndex, rate.rate));
            update.execute();
          } else {
            // The bind order (vehicle, speed, acceleration, rate) must match the batchInsert
            // statement.
            insert.bindLong(1, rate.vehicleId);
            insert.bindLong(2, rate.speedIndex);
            insert.bindLong(3, rate.accelIndex);
            insert.bindDouble(4, rate.rate);
            Log.v(TAG, String.format("insert rate: vehicleId=%d speed=%d accel=%d rate=%.4f", rate.vehicleId, rate.speedIndex, rate.accelIndex, rate.rate));
            rate.id = insert.executeInsert();
          }
        }
      }
      // Any exception skips this line, so endTransaction rolls back every update and insert in the
      // batch.
      mDb.setTransactionSuccessful();
    } finally {
      mDb.endTransaction();
      update.close();
      insert.close();
    }
  }

	@Override
	protected boolean onExternalPreDeleteAll(Class<?> type) {
    // Deleting all vehicles clears every rate row. Returning the base result, true, lets that
    // deletion go ahead.
    if(type.equals(UserVehicle.class)) {
      deleteAll();
    }
    return super.onExternalPreDeleteAll(type);
	}
	
	@Override
  protected boolean onExternalPreDeleteItem(Object item) {
	  // A vehicle's rates are removed before the vehicle itself is deleted.
	  if(item instanceof UserVehicle) {
	    deleteByVehicleId(((UserVehicle) item).getId());
	  }
    return super.onExternalPreDeleteItem(item);
  }
  
  public void deleteByVehicleId(long vehicleId) {
    mDb.beginTransaction();
    try {
      // Removes every rate row for the vehicle in its own transaction; an ID with no rows deletes
      // nothing.
      mDb.delete(getTableName(), String.format(Locale.US, "%s = %d", VEHICLE_ID, vehicleId), null);
      mDb.setTransactionSuccessful();
    } finally {
      mDb.endTransaction();
    }
  }
	
	@Override
	protected long idOf(FuelRateEntry item) {
		return item.id;
	}

	@Override
	protected FuelRateEntry newItem() {
		return new FuelRateEntry();
	}

	@Override
	protected FuelRateEntry onPostInsert(FuelRateEntry item, long id) {
	  item.id = id;
		return item;
	}

	@Override
	protected boolean onPreDelete(FuelRateEntry item) {
		return true;
	}

	@Override
	protected boolean onPreInsert(FuelRateEntry item) {
		return true;
	}

	@Override
	protected boolean onPreUpdate(FuelRateEntry item) {
		return true;
	}

	@Override
	public ContentValues populate(ContentValues values, FuelRateEntry item) {
    // _id is omitted so that an insert gets a fresh row ID.
    values.put(VEHICLE_ID, item.vehicleId);
    values.put(SPEED_INDEX, item.speedIndex);
    values.put(ACCEL_INDEX, item.accelIndex);
    values.put(RATE, item.rate);
		return values;
	}

	@Override
	public FuelRateEntry populate(FuelRateEntry item, Cursor c) {
		// Columns are read by position, so this order must match ALL_COLUMNS.
		int idx = 0;
    item.id = c.getLong(idx++);
    item.vehicleId = c.getLong(idx++);
    item.speedIndex = c.getInt(idx++);
    item.accelIndex = c.getInt(idx++);
    item.rate = c.getFloat(idx++);
		return item;
	}
}
