package com.garmin.android.apps.mech.api.mlg;

import android.util.Log;

import com.garmin.android.apps.mech.api.Convert;

import java.util.LinkedList;

/**
 * Handles keeping track of fuel economy using OBD data
 * 
 * TODO: wire in MLG
 * MLG can be thrown off by lights, traffic
 * derivative a must for MLG intake
 */
public class FuelEconomy {

    private static final String TAG = FuelEconomy.class.getSimpleName();
    private static final boolean LOGV = false;
   
    private static final int INSTANT_AVERAGE_FE_QUEUE_SIZE = 10;
    private static final float MIN_FUEL_USAGE = 0.012f;
    
    //Not using device for MLG
    public static boolean hasDeviceAccess() {
        // Always false; nothing in this class reads from a device.
        return false;
    }

    public static interface SampleListener {
        void onFuelEconomyUpdate(Sample info);
    }
    
    private SampleListener mSampleListener;
    private boolean mUsingDevice = false;

    private float mFuelRateMultiplier = 1;

    private WorkArea mWorkArea = new WorkArea();
    private LinkedList<Sample> mSamples = new LinkedList<Sample>();
    private int mQueueSize = DEFAULT_SAMPLE_QUEUE_SIZE;


    public static final int DEFAULT_SAMPLE_QUEUE_SIZE = 100;
    /**
     * This is compared with the elapsed seconds, so gaps of 5000 seconds or more are skipped
     * entirely.
     */
    private static final long SECONDS_PER_SAMPLE_INT = 5000;


    /**
     * Resets this MLG instance, ready for a new sequence of odometer readings, fuel rate (derivative),
     * and fuel levels.
     */
    public void reset() {
        // Only the running state is cleared; the sample history, queue size and listener stay. The
        // next update only seeds the previous values.
        mWorkArea = new WorkArea();
    }


    public void setSampleListener(SampleListener l) {
        mSampleListener = l;
    }

    /**
     * Feeds a new fuel rate sample and updates the instant, instant average and trip
     * average fuel economy. A {@link Sample} is reported to the listener for every
     * valid sample taken after the first one.
     * 
     * @param timestamp sample time in milliseconds
     * @param fuelRate fuel rate in liters/second
     * @param currentSpeed speed in meters/second
     */
    public void updateFuelRate(long timestamp, float fuelRate, float currentSpeed) {

        // TODO se if fuel rate is low enough we should consider the car to be idling?

        // should we handle negative values for acceleration
        
        float correctedFuelRate = fuelRate * mFuelRateMultiplier;
        
        if (mWorkArea.initialized) {

            // Elapsed seconds with their fraction, so 1999 ms counts as 1.999.
            float elapsedSeconds = (timestamp - mWorkArea.prevSampleTimeMillis) / 1000f;
            
            // only handle this sample if period is smaller than provided sample time millis
            if (elapsedSeconds < SECONDS_PER_SAMPLE_INT) {

                // average fuel rate obtained during this period
                float avgFuelRateLPerS = (mWorkArea.prevFuelRate + correctedFuelRate) / 2.0f;
                // Trapezoid rule: the mean of the previous and current rate times the elapsed
                // seconds.
                float liters = avgFuelRateLPerS * elapsedSeconds;
                
                mWorkArea.totalFuelUsage += liters;
                mWorkArea.totalTime += elapsedSeconds;
                mWorkArea.currentSampleTimeMillis = timestamp;
                mWorkArea.numSamples += 1;

                if (elapsedSeconds > 0) {
                    float diff;
                    float avgSpeed;

                    // Handle case in which no fuel was consumed (i.e coasting)
                    if (0.0f == liters) {
                        // The floor is applied after the totals are updated, so it only changes
                        // the fuelUsage reported in the sample.
                        liters = MIN_FUEL_USAGE;
                    }

                    if (correctedFuelRate > mWorkArea.maxFuelRate) {
                        mWorkArea.maxFuelRate = correctedFuelRate;
                    }

                    float kmh = Convert.mpsToKmh(currentSpeed);
                    // Uses the uncorrected fuelRate; e.g. 0.001 L/s at 36 km/h gives 0.1 L/km and
                    // mpg ≈ 23.5. At 0 km/h with zero fuel the result is NaN and the sample is
                    // rejected.
                    float litersPerKm = fuelRate / kmh * 3600;
                    float mpg = 2.352146f / litersPerKm;
                    float kmpl = Convert.mpgToKml(mpg);
                    
                    avgSpeed = (currentSpeed + mWorkArea.prevSpeed) / 2.0f;
                    float distanceInMeters = avgSpeed * elapsedSeconds;

                    // keep track of accel/decel stats
                    diff = currentSpeed - mWorkArea.prevSpeed;

                    // Check if instant fuel economy is valid
                    if (isValid(kmpl)) {
                        mWorkArea.totalDistance += distanceInMeters;
                        mWorkArea.speedDifference += diff;
                        mWorkArea.instantFuelEconomy = kmpl;
    
                        // List data for Avg FE
                        mWorkArea.pushAndLimit(mWorkArea.averageQueue, mWorkArea.instantFuelEconomy, INSTANT_AVERAGE_FE_QUEUE_SIZE);
                        
                        // Calculated "instant average" FE
                        mWorkArea.instantAverageFuelEconomy = mWorkArea.averageValueOf(mWorkArea.averageQueue);
                        
                        // totalDistance is in meters, so it is taken in km for km per liter; it is
                        // not finite while no fuel has been summed.
                        mWorkArea.tripAverageFuelEconomy = Convert.metersToKm(mWorkArea.totalDistance)/mWorkArea.totalFuelUsage;
    
                        Sample result = new Sample();
                        result.fuelRate = correctedFuelRate;
                        result.currentSpeed = currentSpeed;
                        result.instantFuelEconomy = mWorkArea.instantFuelEconomy;
                        result.instantAverageFuelEconomy = mWorkArea.instantAverageFuelEconomy;
                        result.fuelUsage = liters;
                        result.totalFuelUsage = mWorkArea.totalFuelUsage;
                        result.timestamp = timestamp;
                        result.isFromDevice = mUsingDevice;
    
                        pushSample(result);
                        
                        // Notify listeners
                        if (null != mSampleListener) {
                            mSampleListener.onFuelEconomyUpdate(result);
                        }
                        
                    } else {
                        Log.w(TAG, String.format(
                                "Calculated economy %.4f is invalid", kmpl));
                    }
                }
            }
            
        } else {
            // The first sample only seeds the previous speed, rate and time.
            mWorkArea.initialized = true;
        }

        mWorkArea.prevSpeed = currentSpeed;
        mWorkArea.prevFuelRate = correctedFuelRate;
        mWorkArea.prevSampleTimeMillis = timestamp;
    }
    
    private boolean isValid(float val) {
        return !Float.isNaN(val) && !Float.isInfinite(val);
    }
    
    /**
     * 
     * @return most recent fuel economy measurement in kilometers per liter
     */
    public synchronized float getInstantFuelEconomy() {
        return mWorkArea.instantFuelEconomy;
    }

    public synchronized float getAverageFuelEconomy() {
        return mWorkArea.instantAverageFuelEconomy;
    }

    public synchronized float getTripAverageFuelEconomy() {
        return mWorkArea.tripAverageFuelEconomy;
    }


    /**
     * TODO I'm not sure we need to do this.  We always use derived data.
     * @param usingDevice
     */
    public void setUsingDevice(boolean usingDevice) {
        mUsingDevice = usingDevice;
    }
    
    /**
     * @param distanceInKm distance or speed value
     * @param fuelRate fuel rate, clamped to at least 0.001
     * @return distanceInKm divided by fuelRate, scaled by 0.001
     */
    public float calculateFuelEconomyForSpeedAndFuelRate(float distanceInKm, float fuelRate) {
        // Clamping to 0.001 avoids division by zero and by negative rates; e.g. 10 and 0.002 give
        // 10 / 0.002 × 0.001 = 5.
        return distanceInKm / Math.max(fuelRate, 0.001f) * 0.001f;
    }
    
    /**
     * Wrapper for internal queue handling to push values.
     * @param s the sample to push
     * @return the pushed sample
     */
    private Sample pushSample(Sample s) {
        // Newest first; the oldest samples beyond mQueueSize are dropped.
        mSamples.addFirst(s);
        
        while (mSamples.size() > mQueueSize) {
            mSamples.removeLast();
        }
        
        return s;
    }
    
    public static class Sample {
        public float fuelRate;
        public float currentSpeed;
        public float totalFuelUsage;
        public float instantFuelEconomy;
        public float instantAverageFuelEconomy;
        public float fuelUsage;

        public long timestamp;
        public boolean isFromDevice;
        
        Sample() {}
        
        @Override
        public String toString() {
            return String.format("{FuelEconomy.Sample: fuelRate=%.6f speed=%.6f total=%.6f instant=%.6f instantAvg=%.6f, fromDevice=%s}",
                    fuelRate, currentSpeed, totalFuelUsage, instantFuelEconomy, instantAverageFuelEconomy, Boolean.toString(isFromDevice));
        }
    }

    static class WorkArea {
        boolean initialized;
        float currentSpeed;
        float maxFuelRate;
        float prevSpeed;
        float prevFuelRate;
        float totalDistance;
        float totalFuelUsage;
        float instantFuelEconomy;
        float instantAverageFuelEconomy;
        float tripAverageFuelEconomy;
        LinkedList<Float> averageQueue = new LinkedList<Float>();
        
        // ms : milliseconds
        long currentSampleTimeMillis;
        long prevSampleTimeMillis;
        
        float totalTime;
        long numSamples;
        float speedDifference;
        
        <T> void pushAndLimit(LinkedList<T> list, T item, int limit) {
            list.addFirst(item);
            
            while (list.size() > limit) {
                list.removeLast();
            }
        }
        
        float averageValueOf(LinkedList<Float> q) {
            float avg = 0;
            
            for(Float it : q) {
                avg += it;
            }
            
            // An empty queue averages to 0 rather than NaN.
            return q.size() > 0 ? avg / q.size() : 0;
        }
    }
}
