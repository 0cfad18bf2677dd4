package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.garmin.android.apps.mech.model.UserVehicle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Properties;

/** App start: MechanicApp.onCreate opens the database, creates every table and loads the trouble codes. */
@RunWith(RobolectricTestRunner.class)
public class MechanicAppTest {

    @Test
    public void startCreatesEveryTableWithItsTroubleCodes() throws Exception {
        MechanicApp app = MechanicApp.getInstance();
        BackgroundTasks.await();

        SQLiteDatabase db = app.getDb().getWritableDatabase();
        for (String table : new String[] { "UserVehicle", "trip", "DiagCode", "ObdDump", "AccelRun",
                "AccelRunSample", "AccelRunHistoryItem", "FuelRate" }) {
            assertEquals(table, 1, DatabaseUtils.queryNumEntries(db, "sqlite_master", "type = 'table' and name = ?",
                    new String[] { table }));
        }
        assertEquals(assetProperties(app, "dtc/dtc-generic.properties").size(),
                DatabaseUtils.queryNumEntries(db, "DiagCode", "custom = 0 and locale is null"));
        assertEquals(assetProperties(app, "dtc/dtc-manuf.properties").size(),
                DatabaseUtils.queryNumEntries(db, "DiagCode", "custom = 1 and locale is null"));
        // No vehicle stored yet: the default one is current.
        assertSame(UserVehicle.DEFAULT, app.getVehicle());
    }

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
