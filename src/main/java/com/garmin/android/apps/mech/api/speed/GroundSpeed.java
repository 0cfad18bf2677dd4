package com.garmin.android.apps.mech.api.speed;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Encapsulates calculation of speed (meters per second) and distance (meters) of the
 * device by listening for GPS location updates. If connected to the vehicle, then the
 * device will obtain the speed by listening for vehicle data from the OBD scanner.
 * <p>
 * <strong>Important:</strong> This class requires that location services are <em>enabled</em>.
 */
public class GroundSpeed implements LocationListener {
    
    /**
     * Used to debug this class.
     */
    private static final boolean DEBUG = false;
    
    /** String used for indentifying this class in the log cat **/
    private static final String TAG = GroundSpeed.class.getSimpleName();
    
    /**
     * The default sample size
     */
    public static final int DEFAULT_SAMPLE_SIZE = 20;
    
    /**
     * The minimum distance after which an update of our location can be received.
     */
    private static final float MIN_DISTANCE = 1f;
    
    /**
     * The minimum amount of time between location updates in milliseconds (1 second)
     */
    private static final long MIN_TIME = 1000 * 1;
    
    /**
     * Determines how frequent we'll use the location provider.
     */
    private static final long DEFAULT_SPEED_UPDATE_INTERVAL = MIN_TIME;
    
    /**
     * The maximum amount of acceleration before readings are considered erroneous
     */
    private static final int CRAZY_ACCEL_THRESHOLD = 10;
    
    /**
     * The maximum amount of speed difference before readings are considered erroneous
     */
    private static final int CRAZY_SPEED_THRESHOLD = 50;
    
    /**
     * The number of recent locations that are kept
     */
    private static final int LOCATION_SAMPLE_SIZE = 2;
    
    /**
     * Acceleration value indicating zero acceleration, used as the "identity" reading
     * for acceleration changes.
     */
    public static final float ZERO_ACCELERATION = 0f;
    
    /**
     * The android location manager
     */
    private LocationManager mLocationManager;
    
    /**
     * The data provider used to obtain location information
     */
    private String mLocationProvider = LocationManager.GPS_PROVIDER;
    
    /**
     * The context of the application
     */
    private Context mContext;
    
    /**
     * The current speed sample
     */
    private Sample mCurrentSample = new Sample(0f);
    
    /**
     * The last speed sample
     */
    private Sample mLastSample = new Sample(0f);
    
    /**
     * The last received ground speed
     */
    float mCurrentVehicleSpeed;
    
    /**
     * The average speed since this object started
     */
    float mAverageSpeed;
    
    /**
     * The average acceleration since this object started
     */
    float mAverageAccel;
    
    /**
     * The listener that handles changes to the ground speed data
     */
    private Listener mListener;
    
    /**
     * The sample size used for the moving speed average
     */
    private int mSampleSize = DEFAULT_SAMPLE_SIZE;
    
    /**
     * Whether or not out of range speed readings are accepted
     */
    private boolean mAllowCrazyReadings = false;
    
    /**
     * A flag that indicates the device is connected to the vehicle
     */
    private boolean mConnectedToVehicle = false;
    
    /**
     * The update interval in milliseconds
     */
    private long mUpdateInterval = DEFAULT_SPEED_UPDATE_INTERVAL;
    
    /**
     * The last locations that were received.
     */
    final LinkedList<Location> mLastLocations = new LinkedList<Location>();
    
    /**
     * A set of samples used in calculating the moving speed average
     */
    final LinkedList<Sample> mSamples = new LinkedList<Sample>();
    
    /**
     * Alerted on by the handler to check to see whether or not the current speed is moving.
     * When this event occurs, performs the position look up to see if the user hasn't moved
     * since prior speed readings.
     */
    private static final int MSG_STOP_CHECK = 1234;
    
    /**
     * An event used to communicate to the handler that the speed needs to be updated. The
     * handler will send this message at @see mUpdateInterval units.
     */
    private static final int MSG_SPEED_UPDATE = 2345;

    /**
     * The message handler for the GPS speed updating
     */
    private final Handler mMessageHandler = new Handler(new android.os.Handler.Callback() {
        
        // Runs on the Looper of the thread that built this object, since the Handler is created
        // without an explicit Looper.
        @Override
        public boolean handleMessage(Message msg) {
            
            boolean handled = true;
            
            switch (msg.what) {
            // Posted 3 s after each fix and cleared by the next fix, so it only fires after 3 s
            // with no new location.
            case MSG_STOP_CHECK: {
                
                /*
                 * If we receive a no speed update event then we need to determine whether
                 * or not the position that we last received location information and the
                 * last position we obtained are within the minimum distance. If so, then
                 * alert the listener that ground speed has stopped, as the GPS doesn't
                 * always receive speed of zero when the user stops.
                 */
                Location here = (Location) msg.obj;
                // Stop checks are posted only from onLocationChanged, which follows
                // startUsingLocationUpdates, where mLocationManager is set.
                Location there = mLocationManager.getLastKnownLocation(mLocationProvider);
                if (here != null && there != null &&
                        (here.distanceTo(there) < MIN_DISTANCE) &&
                        mListener != null) {
                    mListener.onMovementStopped();
                }
                break;
            }
            // Vehicle mode polls here. The vehicle listener only replaces mCurrentSample, and each
            // tick uses whatever sample is current at that moment.
            case MSG_SPEED_UPDATE: {
                
                /*
                 * Once the user is moving, then we need to issue speed updates every update
                 * interval while connected to the vehicle. The speed update occurs by
                 * taking the most recent sample from the provider and then updating the
                 * average and distance information based on the last sample.
                 */
                if (mListener != null) {
                    
                    // If no new PID 13 reading arrived since the last tick, s is the same
                    // object as mLastSample. Then deltaT and distance are 0, and the same sample
                    // is pushed into the average again.
                    Sample s = mCurrentSample;
                    if (s != null) {
                        
                        /*
                         * If we are moving then perform the update to the listener.
                         */
                        if (s.speed > 0) {
                            /*
                             * Calculate the distance based on the sample received and the last
                             * sample received
                             */
                            float deltaT = (mCurrentSample.time - mLastSample.time) / 1000f;
                            // Times come from when each vehicle reading arrived, not from the
                            // tick. For example, 20 m/s with readings 1000 ms apart gives 20 m.
                            s.distance = s.speed * deltaT;
                            mListener.onGroundSpeedUpdate(s.speed, s.distance);
                            
                            /*
                             * If moving then also perform the accerlation calculation.
                             */
                            if (mCurrentSample.speed != mLastSample.speed) {
                                // When the speed is unchanged, accel stays at the 0 the Sample
                                // constructor set.
                                float accel = calcAcceleration(mCurrentSample, mLastSample);
                                mCurrentSample.accel = accel;
                                mListener.onAccelerationChange(mCurrentSample.speed, accel);
                            }
                        }
                        
                        // If we're not moving, then notify the listener.
                        else {
                            // This is reported on every tick for as long as the speed stays at 0.
                            mListener.onMovementStopped();
                        }
                        
                        // The reference sample advances on every tick, stopped or moving, so the
                        // first distance after a stop does not count the stopped time.
                        mLastSample = mCurrentSample;
                        
                        /*
                         * Add this sample to the queue and calculate the moving speed and
                         * accerleration averages.
                         */
                        pushAndLimit(mSamples, mCurrentSample, mSampleSize);
                        mAverageSpeed = averageSpeedValueOf(mSamples);
                        mAverageAccel = averageAccelValueOf(mSamples);
                    }
                }
                
                /*
                 * Always update every update interval if connected to the vehicle. Even if
                 * the user is stopped. The messages will be removed if not connected
                 * to vehicle.
                 */
                mMessageHandler.sendEmptyMessageDelayed(MSG_SPEED_UPDATE, mUpdateInterval);
                break;
            }
            default:
                handled = false;
                break;
            }
            
            return handled;
        }
    });
    
    final EcoRouteDevice.VehicleDataListener mVehicleDataListener = new EcoRouteDevice.VehicleDataListener() {

        @Override
        public void onVehicleData(VehicleData data) {
            switch (data.getPid()) {
            case Types.PID_VEHICLE_SPEED: // vehicle speed in km/h
                // intValue drops any fraction of a km/h before conversion.
                int speed = data.getValue().intValue();
                mCurrentSample = new Sample(Convert.kmhToMps(speed));
                break;
            }
        }
        
    };

    /**
     * Creates an instance of this android LocationProvider helper class
     * @param context The context used to obtain the location service and strings.
     */
    public GroundSpeed(Context context) {
        mContext = context;
    }
    
    /**
     * Sets the size of the sample used to calculate speed and acceleration.
     * @param sampleSize the size of the sample used for the moving average
     */
    public synchronized void setSampleSize(int sampleSize) {
        // Applies on the next push, which trims the existing samples down to the new size.
        mSampleSize = sampleSize;
    }
    
    /**
     * Used to set the interval of speed updates from OBD and of location updates
     * @see #MSG_SPEED_UPDATE
     * @param updateInterval the update interval in milliseconds
     */
    public synchronized void setUpdateInterval(long updateInterval) {
        // In vehicle mode this applies from the next tick. For GPS it only takes effect on the
        // next start, because requestLocationUpdates reads it there.
        mUpdateInterval = updateInterval;
    }
    
    /**
     * Gets the sample size used for the moving speed average
     * @return the sample size
     */
    public int getSampleSize() {
        return mSampleSize;
    }
    
    @Override
    public void onLocationChanged(Location location) {
        
        /*
         * Remove the stop check message and update our internal location with the
         * new location.
         */
        mMessageHandler.removeMessages(MSG_STOP_CHECK);
        boolean useReading = true;
        
        Location last = getMostRecentLocation();
        if (last != null) {
            
            /*
             * Clean up the speed reading by calculating it from the last two
             * locations and ensuring that it is within range of the last reading.
             */
            float speed = calcSpeed(location, last);
            // The range check is skipped while the last accepted speed is 0, so the first moving
            // reading is never rejected. For example, last 10 m/s and new 65 m/s differ by 55,
            // which is at least 50, so the reading is rejected.
            if (mCurrentSample.speed > 0f) {
                useReading =
                    Math.abs(speed - mCurrentSample.speed) < CRAZY_SPEED_THRESHOLD || mAllowCrazyReadings;
                if (!useReading)
                    Log.w(TAG, "Speed reading is out of range, ignoring");
            }
            
            /*
             * Save the calculated speed to the Location object.
             */
            location.setSpeed(speed);
        }
        
        /*
         * We need to determine whether or not to use the reading based on the most recent
         * location information. The most recent location will be null if nothing has been
         * received yet, e.g. this is the first reading that we've received from the GPS.
         */
        if (useReading) {
            // Shifting before replacing keeps calcAcceleration comparing two consecutive accepted
            // samples.
            mLastSample = mCurrentSample;
            mCurrentSample = new Sample(location.getSpeed());
            
            // Measured from the last accepted fix. The first fix has no predecessor and counts as
            // 0 m.
            float distance = (last != null) ? location.distanceTo(last) : 0f;
            mCurrentSample.distance = distance;
            
            // Only the head is ever read, so two entries are enough.
            pushAndLimit(mLastLocations, location, LOCATION_SAMPLE_SIZE);
            pushAndLimit(mSamples, mCurrentSample, mSampleSize);
            
            // Calculate the average speed and acceleration from the queue
            mAverageSpeed = averageSpeedValueOf(mSamples);
            mAverageAccel = averageAccelValueOf(mSamples);
            
            /*
             * If the user has added a ground speed listener, then alert them
             * that this value has changed.
             */
            if (mListener != null) {
                mListener.onGroundSpeedUpdate(mCurrentSample.speed, distance);
                
                /*
                 * We also calculate the acceleration here
                 */
                if (mCurrentSample.speed != mLastSample.speed) {
                    float accel = calcAcceleration(mCurrentSample, mLastSample);
                    mCurrentSample.accel = accel;
                    mListener.onAccelerationChange(mCurrentSample.speed, accel);
                }
            }
        }
        
        // Keep a reference to the most recent location, so we can determine if the user moved
        // since the prior reading from the chip in calculating speed.
        Message msg = mMessageHandler.obtainMessage(MSG_STOP_CHECK, location);
        // 3 × 1000 ms = 3000 ms.
        mMessageHandler.sendMessageDelayed(msg, MIN_TIME * 3);
    }
    
    /**
     * Sets whether or not out of range speed readings are allowed
     * @param allow true to allow out of range speed readings, false to disregard
     */
    public void setAllowCrazyReadings(boolean allow) {
        mAllowCrazyReadings = allow;
    }
    
    /**
     * Gets instant acceleration using the beginning two samples of the moving speed
     * sample set.
     * @return instant acceleration
     */
    public float getCurrentAcceleration() {
        float accel = ZERO_ACCELERATION;
        // Index 0 is the newest sample and index 1 the one before it.
        if (mSamples.size() >= 2)
            accel = calcAcceleration(mSamples.get(0), mSamples.get(1));
        return accel;
    }
    
    /**
     * Gets the average acceleration from the sample set
     * @return the average acceleration
     */
    public float getAverageAcceleration() {
        return averageAccelValueOf(mSamples);
    }
    
    @Override
    public void onProviderDisabled(String provider) {
        
    }
    
    @Override
    public void onProviderEnabled(String provider) {
    }
    
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
    
    /**
     * Sets the listener that will be notified when the ground speed
     * data is available. The current speed value can also be accessed at any time from
     * this object by calling getCurrentSpeed().
     * @param listener the listener that will receive the updates
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }
    
    /**
     * The current device speed
     * @return the current speed in m/s
     */
    public float getCurrentSpeed() {
        return mCurrentSample.speed;
    }
    
    /**
     * Returns the average speed since the speed sensor was started
     * @return average speed in m/s
     */
    public float getAverageSpeed() {
        return averageSpeedValueOf(mSamples);
    }
    
    /**
     * Attempts to start the speed sensor and notify the listener of updates. If the device
     * is connected to the vehicle then the speed will be obtained from the vehicle's
     * OBD data. Otherwise, if GPS is enabled, then the data will be obtained via GPS
     * location updates.
     */
    public void start() {
        // mLastSample and the stored locations are reset, so a new trip's first fix adds no
        // distance from where the last one ended. mCurrentSample and the sample list carry over.
        EcoRouteDevice ecorouteDevice = EcoRouteDevice.getInstance();
        
        /*
         * Reset our last sample.
         */
        mLastSample = new Sample(0f);
        mLastLocations.clear();
        
        /*
         * If we have an active connection to the vehicle reporting the vehicle speed (PID 13),
         * then we use it for obtaining the ground speed readings. Otherwise, if our gps is
         * turned on, the we use it.
         */
        mConnectedToVehicle = ecorouteDevice.isActive() &&
                ecorouteDevice.isReportingPID(Types.PID_VEHICLE_SPEED);
        
        if (mConnectedToVehicle) {
            startUsingVehicleData(ecorouteDevice);
        }
        else {
            startUsingLocationUpdates();
        }
    }
    
    /**
     * Convenience method that performs the same tasks as @see
     * {@link GroundSpeed#stop()} in the case that an error occurred after
     * initializing.
     */
    public void abortStart() {
        stop();
    }
    
    /**
     * Stops getting ground speed updates using what ever method @see
     * {@link #start()} used to obtain speed data.
     */
    public void stop() {
        // Must follow start(), because mLocationManager is only set in startUsingLocationUpdates,
        // and the branch taken depends on the flag that start() set.
        if (mConnectedToVehicle) {
            EcoRouteDevice dx1000 = EcoRouteDevice.getInstance();
            dx1000.removeVehicleDataListener(mVehicleDataListener);
            mMessageHandler.removeMessages(MSG_SPEED_UPDATE);
        }
        else {
            mLocationManager.removeUpdates(this);
        }
    }
    
    /**
     * Convenience method that first calls {@link #stop()} and then
     * calls {@link #start()}.
     */
    public void reset() {
        // Restarting re-checks the vehicle connection, so this can switch between vehicle and GPS
        // mode.
        stop();
        start();
    }
    
    /**
     * Starts getting ground speed updates using the OBD vehicle data.
     */
    protected void startUsingVehicleData(EcoRouteDevice ecorouteDevice) {
        // Notify user that the activity is initializing.
        if (mListener != null) {
            mListener.onInitBegin(mContext.getString(R.string.groundpseed_init_getting_vehicle));
        }
        
        ecorouteDevice.addVehicleDataListener(mVehicleDataListener);
        
        /*
         * If we have an OBD connection, then we will kick-start the updates every sample.
         */
        mMessageHandler.sendEmptyMessageDelayed(MSG_SPEED_UPDATE, mUpdateInterval);
    }
    
    /**
     * Starts getting ground speed updates using the Android GPS location provider.
     */
    protected void startUsingLocationUpdates() {
        // Obtain the location manager
        LocationManager locationMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        
        // Required to remove updates later.
        mLocationManager = locationMgr;
        
        /*
         * Ensure that GPS is enabled to start updates, otherwise tell the user that
         * he or she must turn on GPS.
         */
        if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // Notify user that the activity is initializing.
            if (mListener != null) {
                mListener.onInitBegin(mContext.getString(R.string.groundspeed_init_getting_fix));
            }
    
            /*
             * Request location updates at the update interval.
             */
            locationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, mUpdateInterval, MIN_DISTANCE, this);
        }
        
        // Otherwise, tell the user to enable GPS.
        else {
            // No updates are requested on this path, so no fix and no stop check will follow.
            if (mListener != null) {
                mListener.onInitError(mContext.getString(R.string.groundspeed_init_error_gps));
            }
        }
    }
    
    /**
     * Calculates the speed between the two locations in m/s using the distance
     * and time elapsed between the locations. 
     * @param current the current location
     * @param last the last location
     * @return the speed in m/s
     */
    private float calcSpeed(Location current, Location last) {
        // For example, 15 m covered in 1000 ms gives 15 m/s. Taking the absolute time difference
        // makes the argument order irrelevant. Equal timestamps make dt zero, and the float
        // division then gives Infinity, or NaN when the distance is also zero.
        float dist = current.distanceTo(last);
        long dt = Math.abs(current.getTime() - last.getTime());
        return dist / (dt / 1000f);
    }
    
    /**
     * Obtains the most recent location from the queue of locations that we've
     * currently stored.
     * @return the most recently received location
     */
    private Location getMostRecentLocation() {
        // The head is the newest location because pushAndLimit adds at the front.
        return mLastLocations.size() > 0 ? mLastLocations.get(0) : null;
    }
    
    /**
     * Calculates acceleration using a time delta between the two speed samples. The
     * value is the change in speed divided by this time interval.
     * @param now the current speed sample
     * @param last the last speed sample
     * @return acceleration between the two samples
     */
    float calcAcceleration(Sample now, Sample last) {
        // Time between (ms)
        long dt = now.time - last.time;
        
        // Calculate acceleration
        float dA = (now.speed - last.speed) / dt * 1000f;
        
        // Ensure it's within range either way; an erroneous reading counts as zero acceleration
        return Math.abs(dA) < CRAZY_ACCEL_THRESHOLD ? dA : ZERO_ACCELERATION;
    }
    
    /**
     * Pushes an item to the head of a queue, increasing the collection size. Removes the tail
     * until the @see limit number of items are in the collection.
     * @param collection the collection to add items to
     * @param item the item to add to the collection
     * @param limit the limit of the number of items allowed to exist in the collection
     */
    static <T> void pushAndLimit(LinkedList<T> collection, T item, int limit) {
        // Newest item at the head. Lowering the limit drops several tail items at once.
        collection.addFirst(item);
        while (collection.size() > limit)
            collection.removeLast();
    }
    
    /**
     * Gets an average of all the speed values in the collection
     * @param samples the samples collection
     * @return the average speed
     */
    static float averageSpeedValueOf(Collection<Sample> samples) {
        float sum = 0f;
        for (Sample s : samples)
            sum += s.speed;
        // An empty list gives 0 instead of dividing by zero.
        return samples.size() > 0 ? sum / samples.size() : ZERO_ACCELERATION;
    }
    
    /**
     * Gets an average of all the acceleration values in the collection
     * @param samples the samples collection
     * @return the average acceleration
     */
    static float averageAccelValueOf(Collection<Sample> samples) {
        // Samples whose speed matched the previous one keep accel 0 and pull this average toward
        // zero.
        float sum = 0f;
        for (Sample s : samples)
            sum += s.accel;
        return samples.size() > 0 ? sum / samples.size() : ZERO_ACCELERATION;
    }
    
    public interface Listener {
        void onInitBegin(String msg);
        void onInitError(String msg);
        void onGroundSpeedUpdate(float speed, float distance);
        void onAccelerationChange(float speed, float accel);
        void onMovementStopped();
    }
    
    /**
     * Speed in m/s, distance in m, accel in m/s² as computed by calcAcceleration.
     */
    private static class Sample {
        long time;
        float speed;
        float distance;
        float accel;
        
        Sample(float speed) {
            // elapsedRealtime is monotonic, so time deltas are unaffected by wall-clock changes.
            time = SystemClock.elapsedRealtime();
            this.speed = speed;
            distance = 0f;
            accel = 0f;
        }
        
        @Override
        public String toString() {
            return String.format(
                    "{GroundSpeed.Sample: " +
                    "time=%d " +
                    "speed=%.2f " +
                    "distance=%.2f " +
                    "accel=%.2f}", time, speed, distance, accel);
        }
    }
    
}
