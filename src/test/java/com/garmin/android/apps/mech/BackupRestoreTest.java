/*
 * Tests the Settings backup and restore actions end to end. The first test adds a vehicle, a trip
 * and an OBD record, backs up through the preference and its confirm dialog, checks the zip's
 * entries, deletes the vehicle and restores it. The second test checks that a broken backup file
 * and a backup folder blocked by a plain file each end in a toast.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.garmin.android.apps.mech.api.db.TripTable;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.api.db.ObdDumpTable;
import com.garmin.android.apps.mech.model.ObdRecord;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.zip.ZipFile;

/** Settings: back up to <APP_DIR>/backup/backup.zip, then restore from it. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    /**
     * Acts as a tap on the preference, presses the positive button of the dialog it opens and
     * waits for the background work, so the caller's asserts see the finished backup or restore.
     */
    @SuppressWarnings("deprecation")
    private static void confirm(Preferences activity, String key) throws Exception {
        activity.onPreferenceTreeClick(activity.getPreferenceScreen(), activity.findPreference(key));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        BackgroundTasks.await();
    }

    @SuppressWarnings("deprecation")
    @Test
    public void backupWritesTheZipAndRestoreBringsRowsBack() throws Exception {
        BackgroundTasks.await();
        // Removes any earlier file, so the zip checked below is the one this backup writes.
        AppConstants.BACKUP_FILE.delete();
        UserVehicle car = VehicleInfoTabTest.add("Wagon");
        Trip.Stats trip = new Trip.Stats();
        trip.vehicleId = car.getId();
        trip.name = "Commute";
        MechanicApp.getInstance().getDb().insert(trip);
        // A row whose last column is empty must come back too.
        MechanicApp.getInstance().getDb().insert(new ObdRecord(trip.id, 1, 0x0D, "Speed", "62", ""));
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();

        confirm(activity, "backup");

        ZipFile zip = new ZipFile(AppConstants.BACKUP_FILE);
        try {
            assertTrue(zip.getEntry("UserVehicle") != null);
            assertTrue(zip.getEntry("trip") != null);
            // The trouble codes come from the assets and are not backed up.
            assertNull(zip.getEntry("DiagCode"));
        } finally {
            zip.close();
        }
        // Restore is enabled now that the backup file exists.
        assertTrue(activity.findPreference("restore").isEnabled());

        // Deletes the vehicle through storage and checks it is gone, so finding it afterwards
        // proves the restore brought it back.
        UserVehicleStorage.delete(car);
        assertNull(UserVehicleStorage.findById(car.getId()));

        confirm(activity, "restore");

        UserVehicle restored = UserVehicleStorage.findById(car.getId());
        assertEquals("Wagon", restored.getName());
        // A field besides the name comes back too.
        assertEquals(2000, restored.getEngineDisplacement());
        TripTable trips = MechanicApp.getInstance().getDb().getTable(Trip.Stats.class);
        // The trip is found again through the restored vehicle id.
        assertEquals("Commute", trips.findByVehicleId(car.getId()).get(0).name);
        ObdDumpTable records = MechanicApp.getInstance().getDb().getTable(ObdRecord.class);
        assertEquals("62", records.findByTripId(trip.id).get(0).getValue());
        // Removes the file, so later tests do not see this backup.
        AppConstants.BACKUP_FILE.delete();
    }

    @Test
    public void failedRestoreAndBackupShowTheirError() throws Exception {
        BackgroundTasks.await();
        // Makes sure the folder exists so the write below can succeed.
        AppConstants.BACKUP_DIR.mkdirs();
        Files.write(AppConstants.BACKUP_FILE.toPath(), "not a zip".getBytes());
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();

        confirm(activity, "restore");
        // Any toast text counts as the error being shown.
        assertNotNull(ShadowToast.getTextOfLatestToast());

        // A file where the backup folder should be.
        AppConstants.BACKUP_FILE.delete();
        AppConstants.BACKUP_DIR.delete();
        // An empty file now stands where the backup folder should be, so creating the folder
        // fails.
        Files.write(AppConstants.BACKUP_DIR.toPath(), new byte[0]);
        try {
            confirm(activity, "backup");
            String error = ShadowToast.getTextOfLatestToast();
            // The toast text starts with the folder path.
            assertTrue(error, error.startsWith(AppConstants.BACKUP_DIR.toString()));
        } finally {
            // Removes the blocking file even when the asserts fail, so later tests can create the
            // folder.
            AppConstants.BACKUP_DIR.delete();
        }
    }
}
