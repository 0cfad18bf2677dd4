package com.garmin.android.apps.mech.api.mlg;

import java.util.LinkedList;

public class FuelMileage {

    public static interface SampleListener {
        void onUpdate(Sample info);
    }

    public static class Sample {
        public long timestamp;
        public float speed;
        public float fuelEconomy;

        Sample(long t, float s, float fe) {
            timestamp = t;
            speed = s;
            fuelEconomy = fe;
        }
    }

    private SampleListener mSampleListener;

    /**
     * Fixed at 1 here, so fuel rates pass through unchanged.
     */
    private float mFuelRateMultiplier = 1;

    private WorkArea mWorkArea = new WorkArea();
    private LinkedList<Sample> mSamples = new LinkedList<Sample>();

    private int mQueueSize = DEFAULT_SAMPLE_QUEUE_SIZE;

    public static final int DEFAULT_SAMPLE_QUEUE_SIZE = 100;
    
    /**
     * This is compared with the elapsed seconds, so gaps of 10000 seconds or more are skipped.
     */
    static final long SECONDS_PER_SAMPLE_INT = 10000;
    static final float MIN_FUEL_USAGE = 0.02f;
    private static final long METERS_TO_KM = 1000;


    public void setSampleListener(SampleListener l) {
        mSampleListener = l;
    }

    /**
     * Feeds a new OBD sample and computes the instant fuel economy (km per liter) over the
     * interval since the previous sample.
     * 
     * @param timestamp sample time in milliseconds
     * @param fuelRate fuel rate in liters/second
     * @param speed speed in meters/second
     */
    public void updateObdData(long timestamp, float fuelRate, float speed) {

        // multiply by the rate multiplier
        fuelRate = fuelRate * mFuelRateMultiplier;

        if (mWorkArea.initialized) {

            // time elapsed in seconds 
            float elapsedSeconds = (timestamp - mWorkArea.prevSampleTimeMillis) / 1000f;

            // only handle this sample if period is smaller than provided sample time millis
            if (elapsedSeconds < SECONDS_PER_SAMPLE_INT) {

                /*
                 * Our total fuel usage is the sum of the average fuel rates (fr) times
                 * the time delta.
                 * 
                 * FuelUsage = SUM(a={1,..,n}){ ((Fr,a + Fr,a+1))/2 )*dT }
                 */

                // (L/s) * s = L
                float avgFuelRateLPerS = (mWorkArea.prevFuelRate + fuelRate) / 2.0f;
                float liters = avgFuelRateLPerS * elapsedSeconds;

                mWorkArea.totalFuelUsage += liters;
                mWorkArea.totalTime += elapsedSeconds;
                mWorkArea.currentSampleTimeMillis = timestamp;
                mWorkArea.numSamples += 1;

                if (elapsedSeconds > 0) {
                    float distanceInKm;
                    float avgSpeed;

                    // Handle case in which no fuel was consumed (i.e coasting)
                    if (0.0f == liters) {
                        // The floor is applied after totalFuelUsage is updated, so the division
                        // below never divides by zero and the total is unchanged.
                        liters = MIN_FUEL_USAGE;
                    }

                    avgSpeed = (mWorkArea.prevSpeed + speed) / 2.0f;
                    // e.g. 10 and 20 m/s over 4 s: 15 × 4 = 60 m, or 0.06 km; with 0.004 L that
                    // gives 15 km/L.
                    distanceInKm = (avgSpeed * elapsedSeconds) / METERS_TO_KM; // km

                    // keep track of accel/decel stats
                    mWorkArea.speedDifference = speed - mWorkArea.prevSpeed;

                    // distance in km / liters consumed during this interval
                    mWorkArea.instantFuelEconomy = (distanceInKm / liters);
                    Sample result = new Sample(timestamp, speed, mWorkArea.instantFuelEconomy);
                    pushSample(result);

                    if (null != mSampleListener) {
                        mSampleListener.onUpdate(result);
                    }
                }
            }

        } else {
            // The first call only seeds the previous values, and no sample is produced.
            mWorkArea.initialized = true;
        }

        mWorkArea.prevSpeed = speed;
        mWorkArea.prevFuelRate = fuelRate;
        mWorkArea.prevSampleTimeMillis = timestamp;
    }

    /**
     * Wrapper for internal queue handling to push values.
     * @param s the sample to push
     * @return the pushed sample
     */
    private Sample pushSample(Sample s) {
        // Newest first; older samples beyond mQueueSize are dropped.
        mSamples.addFirst(s);
        
        while (mSamples.size() > mQueueSize) {
            mSamples.removeLast();
        }
        
        return s;
    }
    
    static class WorkArea {
        boolean initialized;
        float speedDifference;
        float prevSpeed;
        float prevFuelRate;
        float totalFuelUsage;
        float instantFuelEconomy;

        // ms : milliseconds
        long currentSampleTimeMillis;
        long prevSampleTimeMillis;

        float totalTime;
        long numSamples;
    }
}
