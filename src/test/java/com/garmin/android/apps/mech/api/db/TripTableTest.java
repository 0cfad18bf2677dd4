/*
 * Tests the trip table through the app's MechanicDB. Stats objects are inserted, which fills in
 * their id, and are then read back with findById, deleted, or exported through the TripTable from
 * getTable. setUp waits for BackgroundTasks so the database is ready before each test uses it.
 */
package com.garmin.android.apps.mech.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garmin.android.apps.mech.BackgroundTasks;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.trip.Trip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/** Trips: a finished trip's Stats are saved under a name, found by id and exported for a backup. */
@RunWith(RobolectricTestRunner.class)
public class TripTableTest {

    private MechanicDB mDb;

    @Before
    public void setUp() throws Exception {
        BackgroundTasks.await();
        mDb = MechanicApp.getInstance().getDb();
    }

    @Test
    public void tripWithoutNameOrStartTimeIsSavedAsNoName() throws Exception {
        Trip.Stats stats = new Trip.Stats();
        // With a zero start time and no name there is nothing to build a name from, so the stored
        // trip must carry No name.
        stats.startDateTime = 0;

        mDb.insert(stats);

        assertEquals("No name", ((Trip.Stats) mDb.findById(Trip.Stats.class, stats.id)).name);
    }

    @Test
    public void tripIsFoundByItsIdUnderAnyLocaleAndPastTheIntRange() throws Exception {
        // The default locale is JVM-wide state, so it is saved here and restored in finally, even
        // if an assertion fails.
        Locale locale = Locale.getDefault();
        // Arabic formats numbers with Arabic-Indic digits.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            Trip.Stats stats = new Trip.Stats();
            stats.name = "Commute";
            mDb.insert(stats);
            // Finding the trip again shows the id lookup still matches while numbers are formatted
            // for this locale.
            assertEquals("Commute", ((Trip.Stats) mDb.findById(Trip.Stats.class, stats.id)).name);
            // Deleting it also deletes its OBD rows by trip id.
            mDb.delete(stats);
            assertNull(mDb.findById(Trip.Stats.class, stats.id));
        } finally {
            Locale.setDefault(locale);
        }

        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the id has to stay a long through
        // the whole of findById.
        mDb.getWritableDatabase().execSQL("insert into trip(_id, name) values(3000000000, 'Restored')");
        assertEquals(3000000000L, ((Trip.Stats) mDb.findById(Trip.Stats.class, 3000000000L)).id);
    }

    @Test
    public void exportThatCannotWriteARowFails() throws Exception {
        mDb.insert(new Trip.Stats());
        TripTable trips = mDb.getTable(Trip.Stats.class);
        // Room for the header line only, as on a full disk.
        OutputStream full = new OutputStream() {
            // Counts calls to the array write: the first two succeed, and the third and later
            // throw.
            private int mWrites;

            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the array overload so they count toward the same limit.
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                if (++mWrites > 2) {
                    throw new IOException("No space left on device");
                }
            }
        };
        try {
            trips.exportTo(full);
            fail("export reported success");
        } catch (RuntimeException expected) {
            // exportTo must wrap the IOException in a RuntimeException rather than return
            // normally.
            assertTrue(expected.getCause() instanceof IOException);
        }
    }
}
