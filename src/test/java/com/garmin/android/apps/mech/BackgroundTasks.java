/*
 * Gives tests one blocking call that lets every queued AsyncTask finish and its results run, so
 * asserts see the finished work.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: waits until the AsyncTasks started so far, or by what waits on the main looper
 * (backup, restore, exports), have finished their background work, then runs their results on
 * the main looper.
 */
public final class BackgroundTasks {

    /**
     * Only static methods, so it is never instantiated.
     */
    private BackgroundTasks() {
    }

    public static void await() throws InterruptedException {
        // A dialog button's listener runs from the main looper: run it first, so a task it
        // starts is queued before the marker below.
        shadowOf(Looper.getMainLooper()).idle();
        // AsyncTask.execute runs tasks one after another on SERIAL_EXECUTOR, so this marker runs
        // only after every task queued before it.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        // The 30 s limit makes a stuck task fail the test instead of hanging the run.
        assertTrue("background tasks did not finish", done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
