/*
 * Stores acceleration-run results in SQLite across three tables: one summary row per run, the
 * run's time-ordered samples, and its per-category history values, with both child tables keyed by
 * run id. The two populate methods map summary rows to and from AccelRun.Results by column
 * position. onPostInsert writes the child rows once a run has its id, and populateHistory reads
 * them back into a loaded run. Each delete path removes history and sample rows before or together
 * with the run rows. Clearing trip stats or deleting a vehicle also removes the matching runs, but
 * only after mMechanicDb agrees that those runs may go.
 */
package com.garmin.android.apps.mech.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.UserVehicle;

import java.util.ArrayList;
import java.util.Locale;

public class AccelRunTable extends DBTable<AccelRun.Results> implements AccelRunColumns {
    
    /**
     * Resource path passed to loadSqlStatement together with a key such as "summary.create" to
     * fetch each create or drop statement.
     */
    private static final String PROPS_FILE = "db/accelrun.table.properties";

    private static final String SAMPLE_ITEM_TABLE = "AccelRunSample";
    private static final String SAMPLE_RUN_ID = "accelRunId";
    private static final String SAMPLE_TIME = "time";
    private static final String SAMPLE_SPEED = "speed";
    private static final String SAMPLE_ACCEL = "accel";
    private static final String SAMPLE_DISTANCE = "distance";
    private static final String SAMPLE_RPM = "rpm";
    private static final String SAMPLE_POWER = "power";
    private static final String SAMPLE_TORQUE = "torque";
    /**
     * Eight placeholders, bound in onPostInsert in this column order: run id, time, speed, accel,
     * distance, rpm, power, torque.
     */
    private static final String SAMPLE_INSERT_FMT = "insert into " + SAMPLE_ITEM_TABLE + "("
        + SAMPLE_RUN_ID + "," + SAMPLE_TIME + "," + SAMPLE_SPEED + "," + SAMPLE_ACCEL + ","
        + SAMPLE_DISTANCE + "," + SAMPLE_RPM + "," + SAMPLE_POWER + "," + SAMPLE_TORQUE + ")"
        + " values(?,?,?,?,?,?,?,?)";
    private static final String SAMPLE_DELETE_FMT = "delete from "
        + SAMPLE_ITEM_TABLE + " where " + SAMPLE_RUN_ID + " = ?";
    /**
     * The run id is left out because populateHistory already filters by it; these seven columns
     * are read back by position 0 to 6 into a Sample.
     */
    private static final String[] SAMPLE_BARE_COLUMNS = new String[] {
        SAMPLE_TIME,
        SAMPLE_SPEED,
        SAMPLE_ACCEL,
        SAMPLE_DISTANCE,
        SAMPLE_RPM,
        SAMPLE_POWER,
        SAMPLE_TORQUE
    };
    private static final String SAMPLE_ORDERBY = SAMPLE_TIME;

    private static final String HISTORY_ITEM_TABLE = "AccelRunHistoryItem";
    private static final String HISTORY_RUN_ID = "accelRunId";
    private static final String HISTORY_ORDER = "historyOrder";
    private static final String HISTORY_KEY = "key";
    private static final String HISTORY_ITEMVALUE = "itemValue";
    /**
     * Each history value is one row holding the run id, its 1-based position within its category,
     * the category key and the value as text.
     */
    private static final String HISTORY_ITEM_INSERT_FMT = "insert into " + HISTORY_ITEM_TABLE 
        + "("
        + HISTORY_RUN_ID + ","
        + HISTORY_ORDER + ","
        + HISTORY_KEY + ","
        + HISTORY_ITEMVALUE
        + ") values(?,?,?,?);";
    private static final String HISTORY_ITEM_DELETE_FMT = "delete from " + HISTORY_ITEM_TABLE
        + " where " + HISTORY_RUN_ID + " = ?";
    private static final String[] HISTORY_BARE_COLUMNS = new String[] {
        HISTORY_KEY,
        HISTORY_ITEMVALUE
    };
    /**
     * Yields "key, historyOrder", so rows come back grouped by category and, within one category,
     * in insertion order.
     */
    private static final String HISTORY_ORDERBY = String.format("%s, %s", HISTORY_KEY, HISTORY_ORDER);

    private static final String TABLE = "AccelRun";

    /**
     * Category names stored in the key column; populateHistory matches on them to choose the
     * history list a value goes into.
     */
    private static final String CAT_SPEED = "speed";
    private static final String CAT_ACCEL = "accel";
    private static final String CAT_THROTTLE = "throttle";
    private static final String CAT_RPM = "rpm";
    private static final String CAT_POWER = "power";
    private static final String CAT_TORQUE = "torque";

    public AccelRunTable() {
        super(TABLE, ALL_COLUMNS);
    }

    @Override
    protected String[] getCreateTableSql(Context ctx) throws Exception {
        // The summary table is created first, then the sample and history tables that store its
        // run id.
        return new String[] {
            loadSqlStatement(ctx, PROPS_FILE, "summary.create"),
            loadSqlStatement(ctx, PROPS_FILE, "sample.create"),
            loadSqlStatement(ctx, PROPS_FILE, "item.create")
        };
    }

    /**
     * The version numbers are not consulted: every upgrade drops the child tables before the
     * summary table and then recreates all three, so stored runs are not carried over.
     */
    @Override
    protected String[] getUpgradeTableSql(Context ctx, int oldVersion, int newVersion) throws Exception {
        return new String[] {
            loadSqlStatement(ctx, PROPS_FILE, "item.drop"),
            loadSqlStatement(ctx, PROPS_FILE, "sample.drop"),
            loadSqlStatement(ctx, PROPS_FILE, "summary.drop"),
            loadSqlStatement(ctx, PROPS_FILE, "summary.create"),
            loadSqlStatement(ctx, PROPS_FILE, "sample.create"),
            loadSqlStatement(ctx, PROPS_FILE, "item.create")
        };
    }

    @Override
    protected long idOf(AccelRun.Results item) {
        return item.id;
    }

    @Override
    protected AccelRun.Results newItem() {
        return new AccelRun.Results();
    }

    /**
     * Copies the new summary row id into item.id and writes the child rows under it. Each
     * statement is compiled once and rebound for every row, and the finally block closes both even
     * if an insert throws. Null lists are skipped, and empty lists add no rows.
     */
    @Override
    protected AccelRun.Results onPostInsert(AccelRun.Results item, long newId) {
        item.id = newId;
        SQLiteStatement statement = mDb.compileStatement(SAMPLE_INSERT_FMT);
        SQLiteStatement historyStatement = mDb.compileStatement(HISTORY_ITEM_INSERT_FMT);
        try {
            if (item.samples != null) {
                for (AccelRun.Sample sample : item.samples) {
                    // Bind indexes are 1-based and follow the placeholder order of
                    // SAMPLE_INSERT_FMT.
                    int index = 1;
                    statement.bindLong(index++, newId);
                    statement.bindLong(index++, sample.time);
                    statement.bindDouble(index++, sample.speed);
                    statement.bindDouble(index++, sample.accel);
                    statement.bindDouble(index++, sample.distance);
                    statement.bindDouble(index++, sample.rpm);
                    statement.bindDouble(index++, sample.power);
                    statement.bindDouble(index++, sample.torque);
                    Log.v(TAG, "insert sample: " + sample);
                    statement.executeInsert();
                }
            }
            // idx restarts at 0 for each category, so historyOrder counts 1, 2, 3 per key. For
            // example, speedHistory [10.0, 12.5] gives the rows (newId, 1, "speed", "10.00") and
            // (newId, 2, "speed", "12.50").
            int idx = 0;
            if (item.speedHistory != null) {
                for (Float speed : item.speedHistory) {
                    int bindIndex = 1;
                    historyStatement.bindLong(bindIndex++, newId);
                    historyStatement.bindLong(bindIndex++, ++idx);
                    historyStatement.bindString(bindIndex++, CAT_SPEED);
                    // Formatted with two decimals and ASCII digits: 3.14159 is stored as "3.14"
                    // whatever the default locale.
                    historyStatement.bindString(bindIndex++, String.format(Locale.US, "%.2f", speed));
                    historyStatement.executeInsert();
                }
            }
            
            idx = 0;
            if (item.powerHistory != null) {
                for (Float v : item.powerHistory) {
                    int bindIndex = 1;
                    historyStatement.bindLong(bindIndex++, newId);
                    historyStatement.bindLong(bindIndex++, ++idx);
                    historyStatement.bindString(bindIndex++, CAT_POWER);
                    historyStatement.bindString(bindIndex++, String.format(Locale.US, "%.2f", v));
                    historyStatement.executeInsert();
                }
            }

            idx = 0;
            if (item.accelHistory != null) {
                for (Float v : item.accelHistory) {
                    int bindIndex = 1;
                    historyStatement.bindLong(bindIndex++, newId);
                    historyStatement.bindLong(bindIndex++, ++idx);
                    historyStatement.bindString(bindIndex++, CAT_ACCEL);
                    historyStatement.bindString(bindIndex++, String.format(Locale.US, "%.2f", v));
                    historyStatement.executeInsert();
                }
            }

            idx = 0;
            if (item.rpmHistory != null) {
                for (Integer v : item.rpmHistory) {
                    int bindIndex = 1;
                    historyStatement.bindLong(bindIndex++, newId);
                    historyStatement.bindLong(bindIndex++, ++idx);
                    historyStatement.bindString(bindIndex++, CAT_RPM);
                    // Integer categories are stored as whole numbers, so populateHistory can parse
                    // them back with Integer.valueOf; 3000 is stored as "3000".
                    historyStatement.bindString(bindIndex++, String.format("%d", v));
                    historyStatement.executeInsert();
                }
            }
            
            idx = 0;
            if (item.throttlePositionHistory != null) {
                for (Integer v : item.throttlePositionHistory) {
                    int bindIndex = 1;
                    historyStatement.bindLong(bindIndex++, newId);
                    historyStatement.bindLong(bindIndex++, ++idx);
                    historyStatement.bindString(bindIndex++, CAT_THROTTLE);
                    historyStatement.bindString(bindIndex++, String.format("%d", v));
                    historyStatement.executeInsert();
                }
            }

            idx = 0;
            if (item.torqueHistory != null) {
                for (Float v : item.torqueHistory) {
                    int bindIndex = 1;
                    historyStatement.bindLong(bindIndex++, newId);
                    historyStatement.bindLong(bindIndex++, ++idx);
                    historyStatement.bindString(bindIndex++, CAT_TORQUE);
                    historyStatement.bindString(bindIndex++, String.format(Locale.US, "%.2f", v));
                    historyStatement.executeInsert();
                }
            }
        } finally {
            statement.close();
            historyStatement.close();
        }
        return item;
    }

    /**
     * Removes the history rows and then the sample rows for item.id. It returns true in all cases.
     */
    @Override
    protected boolean onPreDelete(AccelRun.Results item) {
        SQLiteStatement statement = mDb.compileStatement(HISTORY_ITEM_DELETE_FMT);
        try {
            statement.bindLong(1, item.id);
            statement.execute();
        } finally {
            statement.close();
        }

        statement = mDb.compileStatement(SAMPLE_DELETE_FMT);
        try {
            statement.bindLong(1, item.id);
            statement.execute();
        } finally {
            statement.close();
        }
        return true;
    }

    /**
     * Inserts and updates are not vetoed here: both pre-hooks return true.
     */
    @Override
    protected boolean onPreInsert(AccelRun.Results item) {
        return true;
    }

    @Override
    protected boolean onPreUpdate(AccelRun.Results item) {
        return true;
    }

    /**
     * Starts at index 1, so ALL_COLUMNS[0], which populate(Cursor) reads as the id, is not
     * written. The 23 fields below must keep the same order as ALL_COLUMNS and as the reads in
     * populate(Cursor).
     */
    @Override
    public ContentValues populate(ContentValues values, AccelRun.Results item) {
        int columnIdx = 1;
        values.put(ALL_COLUMNS[columnIdx++], item.vehicleId);
        values.put(ALL_COLUMNS[columnIdx++], item.startDateTime);
        values.put(ALL_COLUMNS[columnIdx++], item.startTime);
        values.put(ALL_COLUMNS[columnIdx++], item.endTime);
        values.put(ALL_COLUMNS[columnIdx++], item.totalTime);
        values.put(ALL_COLUMNS[columnIdx++], item.timeTo30);
        values.put(ALL_COLUMNS[columnIdx++], item.timeTo60);
        values.put(ALL_COLUMNS[columnIdx++], item.quarterMileTime);
        values.put(ALL_COLUMNS[columnIdx++], item.totalDistance);
        values.put(ALL_COLUMNS[columnIdx++], item.maxAcceleration);
        values.put(ALL_COLUMNS[columnIdx++], item.maxDeceleration);
        values.put(ALL_COLUMNS[columnIdx++], item.averageAcceleration);
        values.put(ALL_COLUMNS[columnIdx++], item.startSpeed);
        values.put(ALL_COLUMNS[columnIdx++], item.finalSpeed);
        values.put(ALL_COLUMNS[columnIdx++], item.speedRange);
        values.put(ALL_COLUMNS[columnIdx++], item.topSpeed);
        values.put(ALL_COLUMNS[columnIdx++], item.maxEngineLoad);
        values.put(ALL_COLUMNS[columnIdx++], item.maxEngineRpm);
        values.put(ALL_COLUMNS[columnIdx++], item.maxThrottlePosition);
        values.put(ALL_COLUMNS[columnIdx++], item.maxPower);
        values.put(ALL_COLUMNS[columnIdx++], item.avgPower);
        values.put(ALL_COLUMNS[columnIdx++], item.maxTorque);
        values.put(ALL_COLUMNS[columnIdx++], item.avgTorque);
        return values;
    }

    /**
     * Reads columns by position from 0, so the cursor's columns must follow ALL_COLUMNS order: the
     * id first, then the same 23 fields that populate(ContentValues) writes.
     */
    @Override
    public AccelRun.Results populate(AccelRun.Results item, Cursor c) {
        int columnIdx = 0;
        item.id = c.getLong(columnIdx++);
        item.vehicleId = c.getLong(columnIdx++);
        item.startDateTime = c.getLong(columnIdx++);
        item.startTime = c.getLong(columnIdx++);
        item.endTime = c.getLong(columnIdx++);
        item.totalTime = c.getLong(columnIdx++);
        item.timeTo30 = c.getLong(columnIdx++);
        item.timeTo60 = c.getLong(columnIdx++);
        item.quarterMileTime = c.getLong(columnIdx++);
        item.totalDistance = c.getFloat(columnIdx++);
        item.maxAcceleration = c.getFloat(columnIdx++);
        item.maxDeceleration = c.getFloat(columnIdx++);
        item.averageAcceleration = c.getFloat(columnIdx++);
        item.startSpeed = c.getFloat(columnIdx++);
        item.finalSpeed = c.getFloat(columnIdx++);
        item.speedRange = c.getFloat(columnIdx++);
        item.topSpeed = c.getFloat(columnIdx++);
        item.maxEngineLoad = c.getInt(columnIdx++);
        item.maxEngineRpm = c.getInt(columnIdx++);
        item.maxThrottlePosition = c.getInt(columnIdx++);
        item.maxPower = c.getFloat(columnIdx++);
        item.avgPower = c.getFloat(columnIdx++);
        item.maxTorque = c.getFloat(columnIdx++);
        item.avgTorque = c.getFloat(columnIdx++);
        return item;
    }

    /**
     * Collects one vehicle's runs, newest startDateTime first. The filter is formatted with
     * Locale.US so the id is written in ASCII digits.
     */
    public ArrayList<AccelRun.Results> findByVehicleId(long id) {
        final ArrayList<AccelRun.Results> results = new ArrayList<AccelRun.Results>();
        forEachItemIn(
            queryFor(String.format(Locale.US, "%s = %d", "vehicleId", id), null, null, null, 
                String.format("%s desc", "startDateTime")),
            new ItemListener<AccelRun.Results>() {

            @Override
            protected boolean onItem(AccelRun.Results item) {
                // A null item is not added, and the listener returns false for it.
                if (item != null) {
                    results.add(item);
                }
                return item != null;
            }
        });
        return results;
    }

    /**
     * When the Trip.Stats table is about to be cleared, mMechanicDb is first asked whether all
     * AccelRun.Results may go. A refusal returns false and leaves this table intact; otherwise all
     * runs are removed along with their samples and history. Any other class is passed to the base
     * class.
     */
    @Override
    protected boolean onExternalPreDeleteAll(Class<?> clazz) {
        if (clazz.equals(Trip.Stats.class)) {
            if (!mMechanicDb.onExternalTablePreDeleteAll(AccelRun.Results.class)) {
                return false;
            } else {
                deleteAll();
                return true;
            }
        }
        return super.onExternalPreDeleteAll(clazz);
    }

    /**
     * When a UserVehicle is deleted, each of its runs is offered to mMechanicDb first, and the
     * first refusal returns false before any row is removed. Only when every run is accepted are
     * the vehicle's runs and their child rows deleted, after which the base class is consulted.
     */
    @Override
    protected boolean onExternalPreDeleteItem(Object item) {
        if (item instanceof UserVehicle) {
            UserVehicle vehicle = (UserVehicle) item;
            for (AccelRun.Results accelRun : findByVehicleId(vehicle.getId())) {
                if (!mMechanicDb.onExternalTablePreDeleteItem(accelRun)) {
                    return false;
                }
            }
            deleteByVehicleId(vehicle.getId());
        }
        return super.onExternalPreDeleteItem(item);
    }

    @Override
    public void deleteAll() {
        // History, sample and run rows are removed together or not at all.
        mDb.beginTransaction();
        try {
            // Tables are cleared child first, the same order onPreDelete uses for a single run.
            mDb.delete(HISTORY_ITEM_TABLE, null, null);
            mDb.delete(SAMPLE_ITEM_TABLE, null, null);
            mDb.delete(mTableName, null, null);
            mDb.setTransactionSuccessful();
        } finally {
            mDb.endTransaction();
        }
    }

    public void deleteByVehicleId(long vehicleId) {
        // History and sample rows are keyed by run id, so they are removed per run before the
        // runs themselves.
        for (AccelRun.Results results : findByVehicleId(vehicleId)) {
            onPreDelete(results);
        }
        // Uses the same vehicleId filter as findByVehicleId, so it removes the runs whose child
        // rows were just deleted.
        mDb.delete(mTableName, String.format(Locale.US, "%s = %d", "vehicleId", vehicleId), null);
    }

    /**
     * Fills a loaded run with its history values and samples. The history lists must already exist
     * because values are appended to them, while samples is replaced with a new list.
     */
    public AccelRun.Results populateHistory(AccelRun.Results run) {
        Cursor c = mDb.query(
            HISTORY_ITEM_TABLE,
            HISTORY_BARE_COLUMNS,
            String.format(Locale.US, "%s = %d", HISTORY_RUN_ID, run.id),
            null,
            null,
            null,
            HISTORY_ORDERBY);
        forEachRowIn(c, new RowListener() {

            @Override
            protected boolean onRow(Cursor c) {
                String key = c.getString(0);
                float val = 0;
                int intval = 0;
                String inputStr = c.getString(1);
                // rows stored by earlier versions used the default locale, which may use a decimal
                // comma
                if (inputStr.contains(",")) inputStr = inputStr.replaceAll(",", ".");
                
                // Each value is parsed both ways, and only the result that matches its key is
                // used; the other parse may fail, print a stack trace and leave 0. For example,
                // "12.50" gives val 12.5 and intval 0, while "3000" gives val 3000.0 and intval
                // 3000.
                try {
                    val = Float.valueOf(inputStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    intval = Integer.valueOf(inputStr);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Rows with any other key are read and then dropped.
                if (CAT_ACCEL.equals(key)) {
                    run.accelHistory.add(val);
                } else if (CAT_RPM.equals(key)) {
                    run.rpmHistory.add(intval);
                } else if (CAT_SPEED.equals(key)) {
                    run.speedHistory.add(val);
                } else if (CAT_THROTTLE.equals(key)) {
                    run.throttlePositionHistory.add(intval);
                } else if (CAT_POWER.equals(key)) {
                    run.powerHistory.add(val);
                } else if (CAT_TORQUE.equals(key)) {
                    run.torqueHistory.add(val);
                }

                return true;
            }
        });

        // Samples are read back ordered by time.
        c =  mDb.query(
            SAMPLE_ITEM_TABLE,
            SAMPLE_BARE_COLUMNS,
            String.format(Locale.US, "%s = %d", SAMPLE_RUN_ID, run.id),
            null,
            null,
            null,
            SAMPLE_ORDERBY);
        final ArrayList<AccelRun.Sample> samples = new ArrayList<AccelRun.Sample>();
        forEachRowIn(c, new RowListener() {

            @Override
            protected boolean onRow(Cursor c) {
                // The constructor arguments are placeholders: every field is overwritten from the
                // row in SAMPLE_BARE_COLUMNS order.
                AccelRun.Sample sample = new AccelRun.Sample(0, 0, 0);
                int colIdx = 0;
                sample.time = c.getLong(colIdx++);
                sample.speed = c.getFloat(colIdx++);
                sample.accel = c.getFloat(colIdx++);
                sample.distance = c.getFloat(colIdx++);
                sample.rpm = c.getFloat(colIdx++);
                sample.power = c.getFloat(colIdx++);
                sample.torque = c.getFloat(colIdx++);
                samples.add(sample);
                return true;
            }
        });
        run.samples = samples;
        return run;
    }
}
