/*
 * Checks diagnostic-code lookups against the database the app builds at start. Once
 * BackgroundTasks settle, the DiagCode table is fetched from the app's MechanicDB. It is asked for
 * a code that has no description and for a known code in a language with none. It is also asked
 * whether descriptions for a language can be installed.
 */
package com.garmin.android.apps.mech.api.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.garmin.android.apps.mech.BackgroundTasks;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.model.DiagCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics: a code or language without descriptions finds nothing. */
@RunWith(RobolectricTestRunner.class)
public class DiagCodeTableTest {

    private DiagCodeTable mTable;

    @Before
    public void setUp() throws Exception {
        BackgroundTasks.await();
        mTable = MechanicApp.getInstance().getDb().getTable(DiagCode.class);
    }

    @Test
    public void unknownCodeOrLanguageFindsNothing() throws Exception {
        assertNull(mTable.findFirstByNameAndLocale("P9999", null));
        // Only the default set is installed; no language has its own descriptions.
        assertNull(mTable.findFirstByNameAndLocale("P0420", "de"));
        assertFalse(mTable.canInstallDtcDescriptionsForLocale(MechanicApp.getInstance(), "de"));
    }
}
