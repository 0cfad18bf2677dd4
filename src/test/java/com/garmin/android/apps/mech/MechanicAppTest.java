/*
 * Checks that starting the app leaves the database with every table and the trouble codes loaded
 * from the assets. It also checks that an old database is upgraded, and a missing one created, as
 * soon as MechanicDB opens it. The shared helper counts each table in sqlite_master and compares
 * the DiagCode rows with the number of entries in the generic and manufacturer properties files.
 * The second test blocks AsyncTask's serial executor while it opens the database, so any work left
 * to the background cannot make the checks pass.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.UserVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/** App start: MechanicApp.onCreate opens the database, creates or upgrades every table and loads the trouble codes. */
@RunWith(RobolectricTestRunner.class)
public class MechanicAppTest {

    @Test
    public void startCreatesEveryTableWithItsTroubleCodes() throws Exception {
        // Robolectric has already run MechanicApp.onCreate. Waiting on BackgroundTasks lets the
        // work it queued finish before the tables are read.
        MechanicApp app = MechanicApp.getInstance();
        BackgroundTasks.await();

        assertEveryTableWithItsTroubleCodes(app, app.getDb().getWritableDatabase());
        // No vehicle stored yet: the default one is current.
        assertSame(UserVehicle.DEFAULT, app.getVehicle());
    }

    /** The tables are there, and the rows kept through an upgrade, as soon as the database opens. */
    @Test
    public void firstOpenAndUpgradeAreDoneWhenTheDatabaseOpens() throws Exception {
        MechanicApp app = MechanicApp.getInstance();
        BackgroundTasks.await();
        // A stored trip gives the upgrade a row it must keep; its id is filled in by insert and
        // used by findById below.
        Trip.Stats trip = new Trip.Stats();
        trip.name = "Commute";
        app.getDb().insert(trip);
        SQLiteDatabase old = app.getDb().getWritableDatabase();
        // The version before shipped no manufacturer codes.
        old.delete("DiagCode", "custom = 1", null);
        // The lower user_version makes the next open go through the upgrade path instead of the
        // create path.
        old.setVersion(26);
        // Closing releases the app's open handle, so the new MechanicDB below has to open the file
        // and see the lowered version.
        app.getDb().close();
        // Background work queued from here on waits for the checks.
        final CountDownLatch checked = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time. While this task waits on the latch, no later
        // background task can run, so the tables and codes checked below must come from the open
        // itself.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                checked.await();
            } catch (InterruptedException ex) {
                // The interrupt flag is set again so the executor thread still sees it.
                Thread.currentThread().interrupt();
            }
        });
        try {
            MechanicDB upgraded = new MechanicDB(app);
            assertEveryTableWithItsTroubleCodes(app, upgraded.getWritableDatabase());
            // The trip inserted before the downgrade must come back by the same id with its name.
            assertEquals("Commute", ((Trip.Stats) upgraded.findById(Trip.Stats.class, trip.id)).name);
            upgraded.close();

            // With the file gone, the next open takes the first-create path and must give the same
            // tables and codes.
            app.deleteDatabase("Mechanic.db");
            assertEveryTableWithItsTroubleCodes(app, new MechanicDB(app).getWritableDatabase());
        } finally {
            // The release is in finally so a failed assertion cannot leave the serial executor
            // blocked for later tests.
            checked.countDown();
            // The backup file is removed in every case so it does not reach later tests.
            AppConstants.BACKUP_FILE.delete();
        }
    }

    /**
     * Each table must appear exactly once in sqlite_master. The DiagCode rows with a null locale
     * must match the asset entry counts: custom = 0 for the generic file and custom = 1 for the
     * manufacturer file.
     */
    private static void assertEveryTableWithItsTroubleCodes(MechanicApp app, SQLiteDatabase db) throws Exception {
        for (String table : new String[] { "UserVehicle", "trip", "DiagCode", "ObdDump", "AccelRun",
                "AccelRunSample", "AccelRunHistoryItem", "FuelRate" }) {
            // The table name is the failure message, so a missing table is named in the report.
            assertEquals(table, 1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' and name = ?",
                    new String[] { table }));
        }
        assertEquals(assetProperties(app, "dtc/dtc-generic.properties").size(),
                DatabaseUtils.queryNumEntries(db, "DiagCode", "custom = 0 and locale is null"));
        assertEquals(assetProperties(app, "dtc/dtc-manuf.properties").size(),
                DatabaseUtils.queryNumEntries(db, "DiagCode", "custom = 1 and locale is null"));
    }

    /**
     * Loads one properties file from the app's assets and closes the stream even if loading fails.
     * Duplicate keys collapse into one entry, so size() counts distinct codes.
     */
    private static Properties assetProperties(MechanicApp app, String name) throws Exception {
        Properties props = new Properties();
        InputStream in = app.getAssets().open(name);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }
}
