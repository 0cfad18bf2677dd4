/*
 * Shows or hides views with an animation, either at once or after a delay. scheduleShowView posts
 * a runnable on a shared Handler and records it in sSchedules, keyed by view, so interruptSchedule
 * can cancel the pending change. Once the runnable has run, it removes its own entry.
 */
package com.garmin.android.apps.mech.util;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.HashMap;

public class Animate {

    /**
     * The Handler is created when the class is initialized, so its runnables run on that thread's
     * looper, and Handler() needs that thread to have one.
     */
    private static final Handler sHandler = new Handler();
    private static final HashMap<View, Runnable> sSchedules = new HashMap<View, Runnable>();

    public static void showView(View v, Animation anim, boolean show) {
        // The animation starts before the visibility changes. Hiding uses GONE, so the view also
        // gives up its layout space.
        v.startAnimation(anim);
        v.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void showView(Context context, View v, int animId, boolean show) {
        Animation anim = AnimationUtils.loadAnimation(context, animId);
        showView(v, anim, show);
    }

    public static void scheduleShowView(final View v, final Animation anim, final boolean show, long delay) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                showView(v, anim, show);
                synchronized (sSchedules) {
                    // A later schedule of the same view keeps its entry.
                    if (sSchedules.get(v) == this) {
                        sSchedules.remove(v);
                    }
                }
            }
        };

        // Scheduling the same view again replaces its entry, so interruptSchedule then cancels
        // only the newest runnable; an earlier one still runs.
        sSchedules.put(v, r);
        sHandler.postDelayed(r, delay);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static void scheduleHideView(final View v, final Animation anim, long delay) {
        scheduleShowView(v, anim, false, delay);
    }

    ///////////////////////////////////////////////////////////////////////////
    public static void interruptSchedule(View v) {
        Runnable r = sSchedules.get(v);
        if (r != null) {
            sHandler.removeCallbacks(r);
            synchronized (sSchedules) {
                sSchedules.remove(v);
            }
        }
    }
}
