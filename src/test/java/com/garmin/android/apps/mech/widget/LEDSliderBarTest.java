package com.garmin.android.apps.mech.widget;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LEDSliderBarTest {

    private static final int RED = 0xffff0000;

    @Test
    public void lightsSegmentsInProportionToValue() {
        // The attributes trip_stats_tab gives its sliders.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.led_color, "#ffff0000")
                .addAttribute(R.attr.led_title, "Braking")
                .addAttribute(R.attr.led_value, "30")
                .build();
        LEDSliderBar bar = new LEDSliderBar(RuntimeEnvironment.getApplication(), attrs);

        assertEquals("Braking", ((TextView) bar.findViewById(R.id.title)).getText().toString());
        assertEquals(3, lit(bar));

        bar.setValue(100);
        assertEquals(10, lit(bar));
        bar.setValue(55);
        assertEquals(6, lit(bar));
        bar.setValue(4);
        assertEquals(0, lit(bar));
        // TripStatsTab clamps to 100 itself; anything above still lights every segment.
        bar.setValue(250);
        assertEquals(10, lit(bar));
        bar.setValue(0);
        assertEquals(0, lit(bar));
    }

    private static int lit(LEDSliderBar bar) {
        ViewGroup slider = (ViewGroup) bar.findViewById(R.id.slider);
        int lit = 0;
        for (int i = 0; i < slider.getChildCount(); i++) {
            if (((ColorDrawable) slider.getChildAt(i).getBackground()).getColor() == RED) {
                lit++;
            }
        }
        assertEquals(10, slider.getChildCount());
        return lit;
    }
}
