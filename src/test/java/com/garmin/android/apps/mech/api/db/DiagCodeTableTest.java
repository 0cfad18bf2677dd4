package com.garmin.android.apps.mech.api.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garmin.android.apps.mech.BackgroundTasks;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.model.DiagCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Diagnostics: a trouble code read from the car is looked up for its description. */
@RunWith(RobolectricTestRunner.class)
public class DiagCodeTableTest {

    private DiagCodeTable mTable;

    @Before
    public void setUp() throws Exception {
        BackgroundTasks.await();
        mTable = MechanicApp.getInstance().getDb().getTable(DiagCode.class);
    }

    @Test
    public void troubleCodeDescriptionIsFound() throws Exception {
        DiagCode code = mTable.findFirstByNameAndLocale("P0420", null);

        assertEquals("P0420", code.getName());
        assertEquals("Catalyst System Efficiency Below Threshold (Bank 1)", code.getDescription());
        assertNull(code.getLocale());
        assertFalse(code.isCustom());
        assertTrue(mTable.findFirstByNameAndLocale("P1000", null).isCustom());
    }

    @Test
    public void unknownCodeOrLanguageFindsNothing() throws Exception {
        assertNull(mTable.findFirstByNameAndLocale("P9999", null));
        // Only the default set is installed; no language has its own descriptions.
        assertNull(mTable.findFirstByNameAndLocale("P0420", "de"));
        assertFalse(mTable.canInstallDtcDescriptionsForLocale(MechanicApp.getInstance(), "de"));
    }
}
