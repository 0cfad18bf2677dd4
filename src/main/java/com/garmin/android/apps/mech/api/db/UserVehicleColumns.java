/*
 * Column names for the UserVehicle table. UserVehicleTable.populate(Cursor) reads columns by
 * position, so ALL_COLUMNS order (id, name, weight, photo, displacement, redline, fuel type) must
 * not change.
 */
package com.garmin.android.apps.mech.api.db;

public interface UserVehicleColumns extends BaseColumns {

    public static final String NAME = "name";
    public static final String WEIGHT = "weight";
    public static final String PHOTO_URL = "photoUrl";
    public static final String DISPLACEMENT = "displacement";
    public static final String REDLINE = "redline";
    public static final String FUEL_TYPE = "fuelTypeId";

    public static final String[] ALL_COLUMNS = {
        "_id",
        NAME,
        WEIGHT,
        PHOTO_URL,
        DISPLACEMENT,
        REDLINE,
        FUEL_TYPE
    };

}
