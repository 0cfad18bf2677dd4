package com.garmin.android.apps.mech.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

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
        SkidpadActivity activity = Robolectric.buildActivity(SkidpadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertNotNull(popup);
        assertTrue(popup.isShowing());
        View content = popup.getContentView();
        assertEquals(activity.getString(R.string.skidpad_info_tip),
                ((TextView) content.findViewById(R.id.intro_text)).getText().toString());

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

    @Test
    public void showingTwiceKeepsOnePopupUntilDismissed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View anchor = new View(activity);
        activity.setContentView(anchor);
        shadowOf(Looper.getMainLooper()).idle();

        IntroScreenPopupWindow popup = new IntroScreenPopupWindow(anchor);
        popup.setText("First tip");
        popup.showLikePopDownMenu();
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow();
        // MechMain shows the popup again for every tip broadcast.
        popup.showLikePopDownMenu();
        popup.setText("Second tip");

        assertTrue(popup.isVisible());
        assertTrue(window.isShowing());
        assertEquals("Second tip",
                ((TextView) window.getContentView().findViewById(R.id.intro_text)).getText().toString());

        popup.dismiss();
        assertFalse(popup.isVisible());
        assertFalse(window.isShowing());
    }
}
