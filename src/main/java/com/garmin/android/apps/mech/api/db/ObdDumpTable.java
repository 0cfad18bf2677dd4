/*
 * Stores OBD readings in the ObdDump table, mapping each record to seven columns plus _id, with
 * SQL text read by key from a properties file. Records link to trips by trip id: they can be
 * batch-inserted, counted, listed, deleted per trip, or moved from trip id -1 to a real trip.
 * Deleting one trip or all trips through MechanicDB's hooks deletes the matching records here. Two
 * compiled statements are built lazily on first use and released in close.
 */
package com.garmin.android.apps.mech.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.ObdRecord;

import java.util.ArrayList;
import java.util.Locale;

public class ObdDumpTable extends DBTable<ObdRecord> implements ObdRecordColumns {
	private static final String PROPS_FILE = "db/obddump.table.properties";
	
	private static final String TABLE_CREATE = "table.create";
	private static final String TABLE_DROP = "table.drop";
	
	public final static String TABLE = "ObdDump";
	
	/**
	 * Each statement is compiled against mDb on its first call and then reused, so it stays tied
	 * to the connection current at that time.
	 */
	private SQLiteStatement mBulkInsertStatement;
	private SQLiteStatement mCountByTripIdStatement;
	
	public ObdDumpTable() {
		super(TABLE, ALL_COLUMNS);
	}

	@Override
	protected String[] getCreateTableSql(Context context) throws Exception {
		return new String[] { loadSqlStatement(context, PROPS_FILE, TABLE_CREATE) };
	}
	
	/**
	 * Drop and create discard every row; MechanicDB's export and reimport around the upgrade are
	 * what bring the rows back.
	 */
	@Override
	protected String[] getUpgradeTableSql(Context context, int oldVersion, int newVersion) throws Exception {
		return new String[] { 
				loadSqlStatement(context, PROPS_FILE, TABLE_DROP),
				loadSqlStatement(context, PROPS_FILE, TABLE_CREATE)
		};		
	}

	@Override
	protected long idOf(ObdRecord t) { return t.getId(); }

	@Override
	protected ObdRecord newItem() { return new ObdRecord(); }
	
	@Override
	protected ObdRecord onPostInsert(ObdRecord t, long id) { 
		t.setId(id);	
		return t;
	}
	
	@Override
	protected boolean onPreDelete(ObdRecord t) { return true; }

	@Override
	protected boolean onPreInsert(ObdRecord t) { return true; }

	@Override
	protected boolean onPreUpdate(ObdRecord t) { return true; }
	
	/**
	 * The _id column is not written, so the database assigns it on insert and onPostInsert copies
	 * it into the record.
	 */
	@Override
	public ContentValues populate(ContentValues values, ObdRecord t) {
		values.put(TRIP_ID, t.getTripId());
		values.put(TIME, t.getTime());
		values.put(SID, t.getSid());
		values.put(PID, t.getPid());
		values.put(NAME, t.getName());
		values.put(VALUE, t.getValue());
		values.put(UNIT, t.getUnit());
		return values;
	}
	
	/**
	 * Reads by position, so the cursor columns must come in ALL_COLUMNS order: _id, tripId,
	 * timestamp, sid, pid, itemName, itemValue, itemUnit.
	 */
	@Override
	public ObdRecord populate(ObdRecord t, Cursor cursor) {
		int i=0;
		
		t.setId(cursor.getLong(i++));
		t.setTripId(cursor.getLong(i++));
		t.setTime(cursor.getLong(i++));
		t.setSid(cursor.getInt(i++));
		t.setPid(cursor.getInt(i++));
		t.setName(cursor.getString(i++));
		t.setValue(cursor.getString(i++));
		t.setUnit(cursor.getString(i++));
		
		return t;
	}
	
	/**
	 * All records go in one transaction, so an exception on any record, such as bindString
	 * rejecting a null name, value or unit, skips setTransactionSuccessful and keeps none of the
	 * batch. Bind indexes 1 to 7 must match the placeholder order in the table.bulkinsert SQL.
	 */
	public void batchInsert(Context context, ArrayList<ObdRecord> records) throws Exception {
		if(mBulkInsertStatement == null) {
			String sql = loadSqlStatement(context, PROPS_FILE, "table.bulkinsert");
			mBulkInsertStatement = mDb.compileStatement(sql);
		}
		
		mDb.beginTransaction();
		
		try {
			SQLiteStatement insert = mBulkInsertStatement;
			
			for(ObdRecord rec : records) {
				int idx = 1;
				insert.bindLong(idx++, rec.getTripId());
				insert.bindLong(idx++, rec.getTime());
				insert.bindLong(idx++, rec.getSid());
				insert.bindLong(idx++, rec.getPid());
				insert.bindString(idx++, rec.getName());
				insert.bindString(idx++, rec.getValue());
				insert.bindString(idx++, rec.getUnit());
				Log.v(TAG, "insert "+rec);
				// The same statement is reused for every record; each pass overwrites all seven
				// bindings before executing.
				insert.executeInsert();
			}
			
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}
	
	/**
	 * The trip id is formatted with Locale.US so the WHERE clause always gets ASCII digits, and
	 * rows are ordered by timestamp.
	 */
	public void forEachByTripId(long tripId, ItemListener<ObdRecord> listener) {
		forEachItemIn(queryFor(String.format(Locale.US, "%s = %d", TRIP_ID, tripId), null, null, null, TIME), listener);
	}
	
	public long countByTripId(Context context, long tripId) throws Exception {
		if(mCountByTripIdStatement == null) {
			String sql = loadSqlStatement(context, PROPS_FILE, "table.countByTripId");
			mCountByTripIdStatement = mDb.compileStatement(sql);
		}
		
		mCountByTripIdStatement.bindLong(1, tripId);
		return mCountByTripIdStatement.simpleQueryForLong();
	}
	
	/**
	 * Every record whose tripId is -1 gets the given id; for example, updateInvalidTripIds(42)
	 * moves all -1 rows to trip 42.
	 */
	public void updateInvalidTripIds(long tripId) throws Exception {
		Log.v(TAG, "update trip ids to "+tripId);
		ContentValues values = new ContentValues();
		values.put(TRIP_ID, tripId);
		mDb.update(mTableName, values, String.format(Locale.US, "%s = %d", TRIP_ID, -1L), null);
	}
	
	/**
	 * Deleting all trips clears every record in this table, and the method never vetoes.
	 */
	@Override
	protected boolean onExternalPreDeleteAll(Class<?> itemType) {
		if(itemType.equals(Trip.Stats.class)) {
			deleteAll();
		}
		
		return true;
	}
	
	/**
	 * Unlike forEachByTripId, this query has no ORDER BY, so the list order is whatever SQLite
	 * returns; the listener reports false for a null item.
	 */
	public ArrayList<ObdRecord> findByTripId(long tripId) {
		final ArrayList<ObdRecord> list = new ArrayList<ObdRecord>();

		forEachItemIn(queryFor(String.format(Locale.US, "%s = %d", TRIP_ID, tripId), null, null, null, null),
			new ItemListener<ObdRecord>() {
				@Override
				protected boolean onItem(ObdRecord item) {
					if(item != null) {
						list.add(item);
					}
					
					return (item != null);
				}
			});
		
		return list;
	}
	
	public void deleteByTripId(long tripId) {
		mDb.delete(mTableName, String.format(Locale.US, "%s = %d", TRIP_ID, tripId), null);
	}
	
	/**
	 * A trip's records are deleted before the trip itself is, and the base class still decides
	 * whether the delete goes ahead.
	 */
	@Override
	protected boolean onExternalPreDeleteItem(Object item) {
		if(item instanceof Trip.Stats) {
			deleteByTripId(((Trip.Stats)item).id);
		}
		
		return super.onExternalPreDeleteItem(item);
	}

	@Override
	protected void close() {
		// Errors from closing the statements are only printed, so super.close still runs.
		try {
			if(mCountByTripIdStatement != null) {
				mCountByTripIdStatement.close();
			}
			if(mBulkInsertStatement != null) {
				mBulkInsertStatement.close();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		super.close();
	}

	
}
