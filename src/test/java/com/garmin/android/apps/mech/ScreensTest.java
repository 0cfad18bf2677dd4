/*
 * Opens the saved runs list, the test screens menu, the histogram, ground speed, score and device
 * info screens. It checks that each shows its views and reacts to clicks, slider moves and GPS
 * fixes. The open helper builds an activity to the resumed state and then runs the main looper
 * until it is idle, so work posted during setup has run before any assertion. Started activities
 * are read back from the shadow activity. The histogram screen is then opened with the intent the
 * test menu produced, so it gets the same extras.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garmin.android.apps.mech.widget.MultiHistogram;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 19, 24, 25, 26: the empty saved runs list and the developer screens open and show their views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * setup() runs create, start and resume. Idling the main looper then runs anything those steps
     * posted, such as list loads or view updates.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Reads a TextView's current text as a plain String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savedRunsListWithoutRunsShowsTheEmptyView() {
        AccelRunResultsListActivity activity = open(AccelRunResultsListActivity.class, new Intent());

        // With no saved runs, the list's android.R.id.empty view must be visible.
        assertEquals(View.VISIBLE, activity.findViewById(android.R.id.empty).getVisibility());
    }

    @Test
    public void testsMenuButtonsOpenTheirScreens() {
        TestRootActivity activity = open(TestRootActivity.class, new Intent());
        for (int id : new int[] { R.id.dongle_test, R.id.ecogauge_test, R.id.groundspeed_test,
                R.id.histogram_test, R.id.multi_histogram_test, R.id.histo_act_test }) {
            assertTrue(activity.findViewById(id).isShown());
        }

        // Each click must start exactly the named screen; getNextStartedActivity takes that start
        // off the queue before the next click.
        activity.findViewById(R.id.groundspeed_test).performClick();
        assertEquals(GroundSpeedTestActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.multi_histogram_test).performClick();
        assertEquals(MultiHistogramTestActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.histo_act_test).performClick();
        // This intent is kept and passed to open below, so the histogram screen gets the sample
        // data the test menu put in it.
        Intent histogram = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistogramActivity.class.getName(), histogram.getComponent().getClassName());

        // The histogram screen shows the sample data it was sent.
        HistogramActivity screen = open(HistogramActivity.class, histogram);
        MultiHistogram chart = (MultiHistogram) screen.findViewById(R.id.histogram);
        assertFalse(screen.isFinishing());
        assertEquals("Histogram test", screen.getTitle().toString());
        // The sample data sent by the test menu shows up as three categories on the chart.
        assertEquals(3, chart.getCategories().size());
        assertTrue(chart.isShown());
    }

    @Test
    public void histogramScreenWithoutDataCloses() {
        // Opened with an empty intent, the histogram screen has no data and must finish at once.
        assertTrue(open(HistogramActivity.class, new Intent()).isFinishing());
    }

    @Test
    public void groundSpeedTestShowsItsValues() {
        GroundSpeedTestActivity activity = open(GroundSpeedTestActivity.class, new Intent());
        for (int id : new int[] { R.id.current_speed, R.id.average_speed, R.id.current_acceleration,
                R.id.average_acceleration, R.id.fuel_table, R.id.fuel_econ, R.id.eco_scores }) {
            assertTrue(activity.findViewById(id).isShown());
        }

        activity.findViewById(R.id.eco_scores).performClick();
        // Clicking the eco scores button fills the fuel table text, which then starts with "Fuel
        // rate: ".
        assertTrue(text(activity, R.id.fuel_table).startsWith("Fuel rate: "));
    }

    @Test
    public void scoreTestShowsTheFuelRateForTheSlidersAndTheGroundSpeed() {
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // GPS is reported as enabled before setup, so the screen can register for location updates
        // when it resumes.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<ScoreTestActivity> controller = Robolectric.buildActivity(ScoreTestActivity.class).setup();
        ScoreTestActivity activity = controller.get();
        for (int id : new int[] { R.id.speedBar, R.id.accelBar, R.id.speed_score, R.id.accel_score,
                R.id.average_speed, R.id.average_acceleration, R.id.reset }) {
            assertTrue(activity.findViewById(id).isShown());
        }

        // The speed slider moves in half steps.
        SeekBar speed = (SeekBar) activity.findViewById(R.id.speedBar);
        // The listener is called directly with progress 49 as a user change. The label reads 49 /
        // 2 = 24.5 with four decimals, "24.5000".
        shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 49, true);
        assertEquals("24.5000", text(activity, R.id.speedBarText));
        activity.findViewById(R.id.test).performClick();
        // The test button puts a fuel rate computed from the sliders into the fuel_rate text.
        assertTrue(text(activity, R.id.fuel_rate).startsWith("Fuel rate: "));

        // Ground speed runs while the screen shows: GPS fixes update the averages.
        for (int i = 0; i < 2; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            // Two fixes at 20 m/s, about 22 m (0.0002 degrees of latitude) and one second apart.
            // idleFor advances the looper clock by that second so posted updates run.
            fix.setLatitude(50.0 + i * 0.0002);
            fix.setLongitude(8.0);
            fix.setSpeed(20f);
            fix.setTime(1000000L + i * 1000L);
            shadowOf(gps).simulateLocation(fix);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        }
        // On failure the message shows the text the screen actually had.
        assertTrue(text(activity, R.id.average_speed), text(activity, R.id.average_speed).startsWith("Average: "));
        controller.pause();
        // Pausing must remove every location listener, so GPS is used only while the screen is in
        // front.
        assertTrue(shadowOf(gps).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void deviceInfoOpens() {
        DeviceInfoActivity activity = open(DeviceInfoActivity.class, new Intent());

        // The device info screen must stay open after setup with an empty intent.
        assertFalse(activity.isFinishing());
    }
}
