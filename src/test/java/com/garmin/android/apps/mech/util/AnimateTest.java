/*
 * Schedules a show of a hidden view at 100 ms and a hide at 500 ms through Animate. It lets the
 * main looper run past the first, then calls interruptSchedule and checks that the pending hide
 * never runs.
 */
package com.garmin.android.apps.mech.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimateTest {

    @Test
    public void interruptCancelsTheLaterScheduleAfterTheEarlierOneRan() {
        View view = new View(RuntimeEnvironment.getApplication());
        view.setVisibility(View.GONE);
        Animate.scheduleShowView(view, new AlphaAnimation(0, 1), true, 100);
        Animate.scheduleHideView(view, new AlphaAnimation(1, 0), 500);

        // 200 ms is past the show at 100 but short of the hide at 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, view.getVisibility());
        Animate.interruptSchedule(view);
        // A full second would reach the hide at 500 ms if it were still scheduled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, view.getVisibility());
    }
}
