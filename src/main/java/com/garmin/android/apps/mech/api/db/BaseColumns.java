/*
 * Holds the row id column name "_id" as one shared constant.
 */
package com.garmin.android.apps.mech.api.db;

public interface BaseColumns {
    public static final String ID = "_id";
}
