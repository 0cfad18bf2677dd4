/*
 * Builds the About screen in Robolectric with no dongle connected and checks its version line and
 * that both status lines read "Not connected".
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsVersionAndNotConnected() throws Exception {
        // Lets queued background work finish first, so it cannot change what the screen shows
        // while the test reads it.
        BackgroundTasks.await();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version 1.0", text(activity, R.id.versionText));
        assertEquals("Not connected", text(activity, R.id.device_status));
        assertEquals("Not connected", text(activity, R.id.vehicle_status));
    }

    /**
     * Reads a view's text by id; the cast throws ClassCastException if the view is not a TextView.
     */
    private static String text(AboutActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
