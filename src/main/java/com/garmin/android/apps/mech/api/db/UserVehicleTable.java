/*
 * Maps UserVehicle objects to and from rows of the "UserVehicle" table, using create and drop SQL
 * read from a properties file. Writes use column names, while reads go by position in ALL_COLUMNS.
 * The fuel type is stored as its enum ordinal and turned back into a FuelType with FuelType.from.
 * Deleting a vehicle first removes its trips (with their OBD records), accel runs and fuel rate
 * entries through the other tables' deleteByVehicleId methods.
 */
package com.garmin.android.apps.mech.api.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.UserVehicle;

public class UserVehicleTable extends DBTable<UserVehicle> implements UserVehicleColumns {

    private static final String PROPS_FILE = "db/uservehicle.table.properties";
    private static final String TABLE_NAME = "UserVehicle";

    public UserVehicleTable() {
        super(TABLE_NAME, ALL_COLUMNS);
    }

    @Override
    protected String[] getCreateTableSql(Context context) throws Exception {
        return new String[] {
            loadSqlStatement(context, PROPS_FILE, "UserVehicle.create")
        };
    }

    @Override
    protected String[] getUpgradeTableSql(Context context, int fromVersion, int toVersion) throws Exception {
        return new String[] {
            loadSqlStatement(context, PROPS_FILE, "UserVehicle.drop"),
            loadSqlStatement(context, PROPS_FILE, "UserVehicle.create"),
        };
    }

    @Override
    protected long idOf(UserVehicle item) {
        return item.getId();
    }

    @Override
    protected UserVehicle newItem() {
        return new UserVehicle();
    }

    @Override
    protected UserVehicle onPostInsert(UserVehicle item, long id) {
        item.setId(id);
        return item;
    }

    @Override
    protected boolean onPreDelete(UserVehicle item) {
        final MechanicDB db = mMechanicDb;
        final TripTable tripTable = db.getTable(Trip.Stats.class);
        final AccelRunTable accelRunTable = db.getTable(AccelRun.Results.class);
        final FuelRatesTable fuelRatesTable = db.getTable(FuelRateEntry.class);

        // Trips are deleted first so their OBD records go with them; TripTable.deleteByVehicleId
        // also deletes the vehicle's accel runs in its own transaction.
        tripTable.deleteByVehicleId(item.getId());
        accelRunTable.deleteByVehicleId(item.getId());
        fuelRatesTable.deleteByVehicleId(item.getId());
        return true;
    }

    @Override
    protected boolean onPreInsert(UserVehicle item) {
        return true;
    }

    @Override
    protected boolean onPreUpdate(UserVehicle item) {
        return true;
    }

    @Override
    public ContentValues populate(ContentValues values, UserVehicle item) {
        values.put(NAME, item.getName());
        values.put(DISPLACEMENT, item.getEngineDisplacement());
        values.put(PHOTO_URL, item.getImageUriString());
        values.put(WEIGHT, item.getWeight());
        values.put(REDLINE, item.getRedline());
        // The enum ordinal is stored, so reordering FuelType constants changes how existing rows
        // read back. A null fuel type throws NullPointerException here.
        values.put(FUEL_TYPE, item.getFuelType().ordinal());
        return values;
    }

    @Override
    public UserVehicle populate(UserVehicle item, Cursor cursor) {
        int col = 0;
        // Positional reads follow ALL_COLUMNS: id, name, weight, photoUrl, displacement, redline,
        // fuelTypeId.
        item.setId(cursor.getLong(col++));
        item.setName(cursor.getString(col++));
        item.setWeight(cursor.getFloat(col++));
        // The photo string is read in column order but turned into a Uri only after all other
        // fields are set.
        String photoUri = cursor.getString(col++);
        item.setEngineDisplacement(cursor.getInt(col++));
        item.setRedline(cursor.getInt(col++));
        item.setFuelType(FuelType.from(cursor.getInt(col++)));
        // Any exception from parsing leaves the image URI null instead of failing the whole row.
        try {
            item.setImageUri(Uri.parse(photoUri));
        } catch(Exception e) {
            item.setImageUri(null);
        }
        return item;
    }

}
