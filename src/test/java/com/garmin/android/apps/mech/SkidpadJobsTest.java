/*
 * Feeds accelerometer events to SkidpadActivity and checks the g readouts, their peaks, and where
 * the gauge draws its ball. Each tap on the gauge recalibrates it. LEGACY graphics mode lets
 * ShadowCanvas record the drawn circles that ballOffset reads. The sense helper steps a shared
 * nanosecond timestamp by 20 ms and idles the main looper after each event, so the activity has
 * handled every reading before the next one and before any assertion. The order of events matters:
 * each calibration takes the reading right after the tap as rest.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Job 20: the skid pad g-meter fed by the accelerometer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class SkidpadJobsTest {

    /**
     * Standard gravity in m/s²; readings are given as multiples of it.
     */
    private static final float G = 9.80665f;

    private SensorManager mSensors;
    private Sensor mAccelerometer;
    /**
     * Sensor timestamp in nanoseconds, advanced by sense for every event.
     */
    private long mTime;

    @Test
    public void accelerometerMovesTheBallSetsGValuesAndPeaksAndATapCalibrates() {
        Application app = RuntimeEnvironment.getApplication();
        mSensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is added before the activity is built so the activity can find and
        // register for it.
        shadowOf(mSensors).addSensor(mAccelerometer);
        ActivityController<SkidpadActivity> controller = Robolectric.buildActivity(SkidpadActivity.class).setup();
        SkidpadActivity pad = controller.get();
        // 200 ms of looper time lets the delayed intro tip appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertEquals(pad.getString(R.string.skidpad_info_tip),
                ((TextView) tip.getContentView().findViewById(R.id.intro_text)).getText().toString());
        View ball = pad.findViewById(R.id.accel_view);

        // A tap with the phone lying flat calibrates: gravity then reads as zero.
        ball.performClick();
        sense(0, 0, G);
        // Right after calibration the resting reading draws the ball on the centre line.
        assertEquals(0, ballOffset(ball)[0], 0);

        // Half a g to the side and a full g of braking.
        sense(G / 2, -G, G);
        // x = G/2 reads 0.50 g lateral and y = -G reads 1.00 g medial; the peaks take the same
        // values.
        assertEquals("0.50 g", text(pad, R.id.lateral));
        assertEquals("1.00 g", text(pad, R.id.medial));
        assertEquals("0.50 g", text(pad, R.id.max_lateral));
        assertEquals("1.00 g", text(pad, R.id.max_medial));
        // 9 px a m/s²: left of and above the centre.
        float[] offset = ballOffset(ball);
        // At 9 px per m/s², G/2 ≈ 4.90 gives about -44.1 px and G gives about -88.3 px, with 1 px
        // of tolerance.
        assertEquals(-G / 2 * 9, offset[0], 1);
        assertEquals(-G * 9, offset[1], 1);

        // Back to rest: the values are averaged, the peaks stay, the ball returns.
        sense(0, 0, G);
        // The displayed values are the means of the last two readings: (0.5 + 0) / 2 = 0.25 g
        // lateral and (1 + 0) / 2 = 0.50 g medial. The peaks keep their earlier values.
        assertEquals("0.25 g", text(pad, R.id.lateral));
        assertEquals("0.50 g", text(pad, R.id.medial));
        assertEquals("1.00 g", text(pad, R.id.max_medial));
        // The ball follows the raw reading, so it is back on the centre at once even though the
        // displayed values are still averaged.
        assertEquals(0, ballOffset(ball)[1], 0);

        // A tap recalibrates (now upright) and clears the peaks.
        ball.performClick();
        // Upright, (0, G, 0) is the new rest. The next reading differs by G/5 on x and by -3G/10
        // on z, which gives peaks of 0.20 g and 0.30 g. The old peaks are cleared, so 0.50 g is no
        // longer shown.
        sense(0, G, 0);
        sense(G / 5, G, -G * 3 / 10);
        assertEquals("0.20 g", text(pad, R.id.max_lateral));
        assertEquals("0.30 g", text(pad, R.id.max_medial));

        // Calibrated on its side (landscape), the y axis reads lateral.
        ball.performClick();
        // On its side, (G, 0, 0) is rest, and a full g on y then shows as the lateral peak.
        sense(G, 0, 0);
        sense(G, -G, 0);
        assertEquals("1.00 g", text(pad, R.id.max_lateral));

        // Paused at once after resuming: the tip stays away.
        controller.pause().resume().pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(shadowOf(app).getLatestPopupWindow().isShowing());
    }

    private void sense(float x, float y, float z) {
        // 20,000,000 ns puts the readings 20 ms apart; idling afterwards lets the activity handle
        // the event and update its views.
        mTime += 20000000L;
        shadowOf(mSensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(mAccelerometer).setValues(new float[] { x, y, z }).setTimestamp(mTime).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the gauge draws its ball (its last circle), from the centre of the gauge. */
    private static float[] ballOffset(View gauge) {
        // Drawing into a bitmap canvas lets ShadowCanvas record the circles. The last circle is
        // the ball, and subtracting half the view's size (integer division) gives its offset from
        // the centre.
        Canvas canvas = new Canvas(Bitmap.createBitmap(gauge.getWidth(), gauge.getHeight(), Bitmap.Config.ARGB_8888));
        gauge.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        ShadowCanvas.CirclePaintHistoryEvent ball = drawn.getDrawnCircle(drawn.getCirclePaintHistoryCount() - 1);
        return new float[] { ball.centerX - gauge.getWidth() / 2, ball.centerY - gauge.getHeight() / 2 };
    }

    private static String text(SkidpadActivity pad, int id) {
        return ((TextView) pad.findViewById(id)).getText().toString();
    }
}
