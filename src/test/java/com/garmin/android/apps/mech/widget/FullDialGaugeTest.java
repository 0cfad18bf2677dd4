/*
 * Renders dial gauges under Robolectric's legacy graphics, where canvases keep a record of drawn
 * text and paints keep their shadow settings. Each test loads the gauge resources into
 * EcoRouteDevice, builds a gauge, lays it out in an activity and idles the main looper. It then
 * feeds throttle readings through setValue and draws the dial onto a recording canvas. DialCanvas
 * keeps the last rotation as the needle angle and lists the drawn text. The second test instead
 * catches the paints passed to drawLine, then shrinks the layouts to zero.
 */
package com.garmin.android.apps.mech.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.VehicleDataResource;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowPaint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class FullDialGaugeTest {

    @Test
    public void throttleGaugeShowsReadingAndMovesNeedle() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // As MechMain does: names and units come from R.xml.gauge_resources.
        EcoRouteDevice.getInstance().initVehicleDataResources(
                VehicleDataResource.loadFromXmlResource(activity, R.xml.gauge_resources));

        // As GaugeFactory builds a gauge for a PERCENTAGE pid.
        FullDialGauge gauge = new FullDialGauge(activity);
        gauge.setCategory(VehicleData.Category.PERCENTAGE);
        gauge.setVehicle(MechanicApp.getInstance().getVehicle());
        activity.setContentView(gauge, new ViewGroup.LayoutParams(300, 300));
        // Idling runs the posted layout so the dial has its 300 by 300 size before it is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        AnalogDial dial = (AnalogDial) gauge.findViewById(R.id.dial);

        DialCanvas drawn = DialCanvas.draw(dial);
        // With no reading yet, the middle text is the no-data message, the label and unit lines
        // are empty, and the needle rests at −124°, the start of the sweep.
        assertEquals(Arrays.asList("", activity.getString(R.string.no_gauge_data_message), ""), drawn.texts());
        assertEquals(-124f, drawn.handAngle, 0.01f);

        // Throttle fully open: 255 is 100 %.
        gauge.setValue(VehicleData.from(0x01, 0x11, new int[] { 0x41, 0x11, 255 }, null));
        drawn = DialCanvas.draw(dial);
        assertEquals(Arrays.asList("Throttle", "100", "%"), drawn.texts());
        // 255 maps to the end of the sweep at +124°, so the whole sweep spans 248°.
        assertEquals(124f, drawn.handAngle, 0.01f);

        // A quarter open: 64 is 25 %, a quarter of the sweep from the start.
        gauge.setValue(VehicleData.from(0x01, 0x11, new int[] { 0x41, 0x11, 64 }, null));
        drawn = DialCanvas.draw(dial);
        assertEquals("25", drawn.texts().get(1));
        // The expected −62 is exactly 25 % of 248° past −124, not 64/255 of it (about −61.76), so
        // the needle must follow the value as 25.
        assertEquals(-62f, drawn.handAngle, 0.01f);
    }

    @Test
    public void digitalAndHistogramDialsLoseTheirSpaceAndDrawTheGlowInTheLineColor() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EcoRouteDevice.getInstance().initVehicleDataResources(
                VehicleDataResource.loadFromXmlResource(activity, R.xml.gauge_resources));
        LinearLayout board = new LinearLayout(activity);
        DigitalDialGauge digital = new DigitalDialGauge(activity);
        HistogramDialGauge histogram = new HistogramDialGauge(activity);
        histogram.setCategory(VehicleData.Category.PERCENTAGE);
        board.addView(digital, new LinearLayout.LayoutParams(300, 300));
        board.addView(histogram, new LinearLayout.LayoutParams(300, 300));
        activity.setContentView(board);
        shadowOf(Looper.getMainLooper()).idle();

        // Two readings draw one segment of the graph in green, with a slightly dimmer green glow.
        HistogramDial dial = (HistogramDial) histogram.findViewById(R.id.dial);
        // Two readings, 25 % and then 100 %, give the histogram one line between them.
        histogram.setValue(VehicleData.from(0x01, 0x11, new int[] { 0x41, 0x11, 64 }, null));
        histogram.setValue(VehicleData.from(0x01, 0x11, new int[] { 0x41, 0x11, 255 }, null));
        final List<Paint> lines = new ArrayList<Paint>();
        // This Canvas subclass records the paint of every drawLine instead of drawing, so the
        // count and colours can be checked.
        dial.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines.add(paint);
            }
        });
        assertEquals(1, lines.size());
        assertEquals(0xff00ff00, lines.get(0).getColor());
        // The glow is the line's green with each channel taken down from 0xff to 0xfa.
        assertEquals(0xfa00fa00, ((ShadowPaint) Shadow.extract(lines.get(0))).getShadowColor());

        // The board gives both dials no room (a gauge slot squeezed to nothing).
        digital.setLayoutParams(new LinearLayout.LayoutParams(300, 0));
        histogram.setLayoutParams(new LinearLayout.LayoutParams(0, 300));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, digital.findViewById(R.id.dial).getHeight());
        assertEquals(0, dial.getWidth());
    }

    /** Records the hand's rotation; the text drawn is read from Robolectric's canvas record. */
    private static class DialCanvas extends Canvas {
        /**
         * Holds the last value passed to rotate; stays 0 if the dial never rotates.
         */
        float handAngle = 0;

        DialCanvas() {
            super(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
        }

        static DialCanvas draw(AnalogDial dial) {
            DialCanvas canvas = new DialCanvas();
            dial.draw(canvas);
            return canvas;
        }

        @Override
        public void rotate(float degrees) {
            // Only the latest rotation is kept, so the angle read is whatever the dial rotated
            // last.
            handAngle = degrees;
        }

        List<String> texts() {
            // Under legacy graphics mode the canvas shadow keeps each drawText call in order, and
            // the text of each is read in that order.
            ShadowLegacyCanvas shadow = Shadow.extract(this);
            List<String> texts = new ArrayList<String>();
            for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
                texts.add(shadow.getDrawnTextEvent(i).text);
            }
            return texts;
        }
    }
}
