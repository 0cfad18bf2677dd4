/*
 * Opens the Preferences screen and checks its values and the summaries it shows. The first test
 * checks the three checkbox defaults and the "auto" display mode on screen and in the default
 * SharedPreferences, then shows that picking a mode updates the summary and the stored value. The
 * second test checks that restore is enabled only when AppConstants.BACKUP_FILE exists, building a
 * new activity each time because the check happens when the screen is built.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @SuppressWarnings("deprecation")
    @Test
    public void showsValuesAndDisplayModeSummary() throws Exception {
        BackgroundTasks.await();
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();

        // Every checkbox must show as checked right after the screen opens.
        for (String key : new String[] { "auto.connect", "keep.screen.on", "show.tips" }) {
            assertTrue(key, ((CheckBoxPreference) activity.findPreference(key)).isChecked());
        }
        ListPreference mode = (ListPreference) activity.findPreference("display.mode");
        assertEquals("auto", mode.getValue());
        // For "auto" the summary is the use_auto string, not the value itself.
        assertEquals(activity.getString(R.string.use_auto), mode.getSummary().toString());

        // Opening the screen stores the XML defaults; they must be the defaults the app reads.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // The fallback is false, so true here can only come from a value that is stored.
        assertTrue(prefs.getBoolean("auto.connect", false));
        assertTrue(prefs.getBoolean("keep.screen.on", false));
        assertTrue(prefs.getBoolean("show.tips", false));
        // A null fallback means "auto" must actually be stored under display.mode.
        assertEquals("auto", prefs.getString("display.mode", null));

        // Picking a mode shows it as the summary.
        mode.setValue("imperial");
        // The summary shows the label of the chosen value, so "imperial" reads as "Imperial".
        assertEquals("Imperial", mode.getSummary().toString());
        mode.setValue("metric");
        assertEquals("Metric", mode.getSummary().toString());
        // setValue also writes the choice to the default SharedPreferences.
        assertEquals("metric", prefs.getString("display.mode", null));
    }

    @SuppressWarnings("deprecation")
    @Test
    public void restoreIsOfferedOnlyWithABackupFile() throws Exception {
        BackgroundTasks.await();
        // The file is deleted first so the first screen is built without a backup.
        AppConstants.BACKUP_FILE.delete();
        Preferences activity = Robolectric.buildActivity(Preferences.class).setup().get();
        assertFalse(activity.findPreference("restore").isEnabled());
        assertTrue(activity.findPreference("backup").isEnabled());

        AppConstants.BACKUP_DIR.mkdirs();
        // createNewFile returns true only if the file was absent, which also confirms the delete
        // above.
        assertTrue(AppConstants.BACKUP_FILE.createNewFile());
        // A new activity is built because the restore entry is only checked when the screen is set
        // up.
        activity = Robolectric.buildActivity(Preferences.class).setup().get();
        assertTrue(activity.findPreference("restore").isEnabled());
        // The empty file is removed so it does not reach later tests.
        AppConstants.BACKUP_FILE.delete();
    }
}
