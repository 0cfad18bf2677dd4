package com.garmin.android.apps.mech.api.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Reads the first accelerometer, remaps its axes to the orientation found during calibration,
 * subtracts the calibration offset, and keeps a moving average over the newest mSampleSize
 * readings. In the remapped reading, index 0 is lateral and index 1 is medial.
 */
public class Acceleration implements SensorEventListener {

    /** The default sample size to use in calculating the average acceleration **/
    public static final int DEFAULT_SAMPLE_SIZE = 10;
    
    /** String used for indentifying this class in the logs **/
    private static final String TAG = Acceleration.class.getSimpleName();
    
    /** True if the accelerometer sensor is listening **/
    boolean mRunning = false;
    
    /** The accelerometer sensor **/
    Sensor mAccelSensor;
    
    /** The number of samples to keep when calcluating the average acceleration **/
    int mSampleSize = DEFAULT_SAMPLE_SIZE;
    
    /** The current sample **/
    Sample mCurrentSample = new Sample(new float[] {0f, 0f, 0f});
    
    /** The current offset padding to add to the sensor data. This is determined by calibration **/
    float[] mPadding = { 0f, 0f, 0f };
    
    /** The listener that's notified when the acceleromater changes **/
    ChangeListener mListener;
    
    /** A set of samples that is kept for the sample size to calculate the average acceleration **/
    LinkedList<Sample> mSamples = new LinkedList<Sample>();
    
    /** True if the system is calibrating the sensor data **/
    boolean mCalibrating = false;
    
    /** The current orientation of the device **/
    Orientation mOrientation = Orientation.LANDSCAPE;
    
    /** The context to use in sensor adding/removing **/
    Context mContext;
    
    /** The current maximum forward acceleration reading **/
    private float mMaxMedial;
    
    /** The current maximum lateral acceleration reading **/
    private float mMaxLateral;    

    /**
     * Creates an instance of this acceleration sensor reading
     * @param context the context which will be used to read the acceleromater
     */
    public Acceleration(Context context) {
        super();
        
        mContext = context;
    }
    
    public int getSampleSize() {
        return mSampleSize;
    }
    
    /**
     * The new size applies on the next reading, when the list is trimmed to it. Zero leaves the
     * list empty, so averages come back as all zeros.
     */
    public void setSampleSize(int sampleSize) {
        mSampleSize = sampleSize;
    }
    
    public boolean isCalibrating() {
        return mCalibrating;
    }
    
    /**
     * While true, every sensor event overwrites the orientation and offset instead of producing a
     * reading, so the last event before switching off wins.
     */
    public void setCalibrate(boolean calibrate) {
        mCalibrating = calibrate;
    }
    
    public void setChangeListener(ChangeListener listener) {
        mListener = listener;
    }
    
    public float getMaxMedialValue() {
        return mMaxMedial;
    }
    
    public float getMaxLateralValue() {
        return mMaxLateral;
    }
    
    public float getMaxValue() {
        return Math.max(mMaxMedial, mMaxLateral);
    }
    
    public void resetMaxValue() {
        mMaxLateral = 0f;
        mMaxMedial = 0f;
    }
    
    /**
     * Sets a listener to be notified when the acceleromater information changes and then
     * starts the sensor listening.
     * @return true if the sensor could be started in the listening state
     * @throws UnsupportedOperationException if accelerometer is not available on this device
     */
    public boolean start(ChangeListener listener) throws UnsupportedOperationException {
        
        // Only the peaks are reset here. Offset, orientation and the sample list carry over, so a
        // calibration survives a restart.
        mMaxLateral = 0f;
        mMaxMedial = 0f;
        
        mListener = listener;
        
        SensorManager sens = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sens.getSensorList(Sensor.TYPE_ACCELEROMETER);
        
        if (sensors.isEmpty())
            throw new UnsupportedOperationException("Accelerometer is not available on this device.");
        
        mAccelSensor = sensors.get(0);
        // mRunning mirrors whether registration succeeded.
        mRunning = sens.registerListener(this, mAccelSensor, SensorManager.SENSOR_DELAY_UI);
        
        return mRunning;
    }
    
    /**
     * Stops listening to the accelerometer sensor
     */
    public void stop() {
        SensorManager sens = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        sens.unregisterListener(this);
        mRunning = false;
    }
    
    /**
     * Gets the current instant acceleration
     * @return float array containing the current acceleration
     */
    public float[] getInstant() { return mCurrentSample.values; }
    
    /**
     * Gets the average acceleration using the sample size set on the object
     * @return float array containing the current average acceleration
     */
    public float[] getAverage() {
        return averageValueOf(mSamples);
    }
    
    public enum Orientation {
        PORTRAIT, LANDSCAPE, FLAT;
    }
    
    public interface ChangeListener {
        void onChange(float[] values, float[] avgValues);
        void onCalibrate(Orientation orientation);
    }
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.v(TAG, "onAccuracyChanged(): sensor=" +
                sensor.getName()+" accuracy="+accuracy);
    }
    
    @Override
    public void onSensorChanged(SensorEvent evt) {
        
        /*
         * Log the current state
         */
        float x = evt.values[0];
        float y = evt.values[1];
        float z = evt.values[2];
        Log.v(TAG, String.format("onSensorChanged(): x=%.2f y=%.2f z=%.2f", x, y, z));
        
        // Ties go to the earlier axis because the comparisons are strict. For example, x=0.3,
        // y=9.7, z=1.2 gives PORTRAIT.
        if (mCalibrating) {
            
            // The axis with the largest reading decides the orientation
            Orientation orientation = Orientation.LANDSCAPE;
            
            float m = Math.abs(x);
            if (Math.abs(y) > m) {
                m = Math.abs(y);
                orientation = Orientation.PORTRAIT;
            }
            if (Math.abs(z) > m)
                orientation = Orientation.FLAT;
            
            mOrientation = orientation;
            
            if (mListener != null)
                mListener.onCalibrate(orientation);
            
            // The raw reading, gravity included, is stored, so the same pose reads as zero on
            // every axis afterwards.
            mPadding = new float[] { evt.values[0], evt.values[1], evt.values[2] };
        }
        else if (mListener != null) {
            float[] acceleration = null;
            
            // For example, in LANDSCAPE with offset (9.8, 0, 0), raw (9.8, 1.5, -0.5) becomes
            // (-1.5, 0.5, 0).
            switch (mOrientation) {
            case FLAT:
                acceleration = new float[] {
                        evt.values[0] - mPadding[0],
                        evt.values[1] - mPadding[1],
                        evt.values[2] - mPadding[2] };
                break;
            case PORTRAIT:
                acceleration = new float[] {
                        evt.values[0] - mPadding[0],
                        -(evt.values[2] - mPadding[2]),
                        evt.values[1] - mPadding[1] };
                break;
            default:
                // Assume LANDSCAPE
                acceleration = new float[] {
                        -(evt.values[1] - mPadding[1]),
                        -(evt.values[2] - mPadding[2]),
                        evt.values[0] - mPadding[0] };
                break;
            }
            
            // Peaks track magnitude only, so braking raises mMaxMedial just as speeding up does.
            if (Math.abs(acceleration[0]) > mMaxLateral)
                mMaxLateral = Math.abs(acceleration[0]);
            
            if (Math.abs(acceleration[1]) > mMaxMedial)
                mMaxMedial = Math.abs(acceleration[1]);
            
            // A fresh array per reading keeps the older samples in the list unchanged.
            mCurrentSample = new Sample(acceleration);
            pushAndLimit(mSamples, mCurrentSample, mSampleSize);
            
            if (mListener != null)
                mListener.onChange(acceleration, averageValueOf(mSamples));
        }
    }
    
    /**
     * Newest item goes at the head. Lowering the limit drops several tail items at once.
     */
    static <T> void pushAndLimit(LinkedList<T> collection, T item, int limit) {
        collection.addFirst(item);
        while (collection.size() > limit)
            collection.removeLast();
    }
    
    /**
     * Per-axis mean. For example, samples (1,2,0) and (3,0,0) give (2,1,0). An empty list gives
     * zeros rather than dividing by zero.
     */
    static float[] averageValueOf(LinkedList<Sample> samples) {
        float[] values = new float[] { 0f, 0f, 0f }; 
        
        for (Sample sample : samples)
            for (int i = 0; i < values.length; i++)
                values[i] += sample.values[i];
        
        int sz = samples.size();
        if (sz > 0)
            for (int i = 0; i < values.length; i++)
                values[i] = values[i] / sz;
        
        return values;
    }
    
    static class Sample {
        float[] values;
        
        Sample(float[] values) {
            this.values = values;    
        }
    }
}
