package com.garmin.android.apps.mech.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;

import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.SkidpadActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroScreenPopupWindowTest {

    @Test
    public void skidpadTipShowsTextAndNoTipsBoxTurnsTipsOff() {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Robolectric.buildActivity(SkidpadActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View content = popup.getContentView();
        content.findViewById(R.id.no_tips).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("show.tips", true));

        // Tapping the tip closes it.
        content.findViewById(R.id.intro_text).performClick();
        assertFalse(popup.isShowing());

        // With tips off, the next start shows none.
        Robolectric.buildActivity(SkidpadActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertSame(popup, shadowOf(app).getLatestPopupWindow());
    }
}
