package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.stubs.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AccelerationRunJobsTest {

    private StandInDongle mDongle;
    private MechMain mMain;

    @Before
    public void connect() throws Exception {
        BackgroundTasks.await();
        mDongle = StandInDongle.install();
        long t0 = System.currentTimeMillis();
        mMain = Robolectric.buildActivity(MechMain.class).setup().get();
        mDongle.connectAndIdle(mMain);
        System.out.println("connect took " + (System.currentTimeMillis() - t0));
    }

    @After
    public void close() {
        mDongle.close();
    }

    @Test
    public void explore() throws Exception {
        shadowOf(mMain).clickMenuItem(R.string.menu_accel_run);
        Intent intent = shadowOf(mMain).getNextStartedActivity();
        AccelerationRunActivity run = Robolectric.buildActivity(AccelerationRunActivity.class, intent).setup().get();
        mDongle.advance(Duration.ofMillis(500));
        System.out.println("timer=" + ((TextView) run.findViewById(R.id.accel_timer)).getText());
        run.findViewById(R.id.shift_light).performClick();
        ((Spinner) run.findViewById(R.id.accel_start_type)).setSelection(1);
        ((Spinner) run.findViewById(R.id.accel_stop_type)).setSelection(6);
        ((Spinner) run.findViewById(R.id.shift_point)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("prefs=" + MechanicApp.getInstance().getPreferences().getAll());
        run.findViewById(R.id.options_save).performClick();
        run.findViewById(R.id.accel_start_stop).performClick();
        long t0 = System.currentTimeMillis();
        for (int i = 0; i < 16; i++) {
            mDongle.setSpeed(i * 10);
            mDongle.setRpm(1000 + i * 400);
            mDongle.setThrottle(80);
            mDongle.advance(Duration.ofMillis(1000));
            System.out.println(i + " btn=" + ((TextView) run.findViewById(R.id.accel_start_stop)).getText()
                + " timer=" + ((TextView) run.findViewById(R.id.accel_timer)).getText() + " samples=" + run.mSamples.size());
        }
        System.out.println("run took " + (System.currentTimeMillis() - t0));
        Intent results = shadowOf(run).getNextStartedActivity();
        assertNotNull(results);
        AccelRun.Results r = (AccelRun.Results) results.getSerializableExtra("extra.accel.results");
        System.out.println("total " + r.totalTime + " dist " + r.totalDistance + " top " + r.topSpeed + " samples " + r.samples.size() + " rpm " + r.rpmHistory + " torque " + r.torqueHistory + " power " + r.powerHistory);
        for (AccelRun.Sample s : r.samples) System.out.println(s.time + " " + s.speed + " " + s.accel + " " + s.distance + " " + s.rpm + " " + s.power + " " + s.torque);
    }
}
