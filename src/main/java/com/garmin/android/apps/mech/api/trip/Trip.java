/*
 * Runs one trip: it receives ground speed updates, fuel economy samples and vehicle data, folds
 * them into a Stats record, and relays each event and derived HistoryItem percentages to
 * registered StatusListeners. start() registers with the device and marks the trip as starting;
 * the first ground speed update then makes it active and starts a one-second Handler clock for
 * trip time, and a second clock counts stopped time after movement stops. While recording is on,
 * raw vehicle data is cached and flushed to the OBD dump table in batches, and stop() saves the
 * Stats and ties the flushed rows to the trip's id.
 */
package com.garmin.android.apps.mech.api.trip;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.garmin.android.apps.mech.AppConstants;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.ObdDumpTable;
import com.garmin.android.apps.mech.api.mlg.FuelConsumption;
import com.garmin.android.apps.mech.api.mlg.FuelEconomy;
import com.garmin.android.apps.mech.api.speed.GroundSpeed;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.vehicle.HasMinMaxValue;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.device.vehicle.VehicleSpeed;
import com.garmin.android.apps.mech.model.ObdRecord;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Trip implements GroundSpeed.Listener, FuelEconomy.SampleListener, EcoRouteDevice.VehicleDataListener {
    /**
     * Callbacks run on the thread that delivered the underlying update or Handler message,
     * reaching listeners in the order they were added.
     */
    public static interface StatusListener {
        public void onTripStart(Trip trip);
        public void onTripInitStart(Trip trip, String message);
        public void onTripInitError(Trip trip, String message);
        public void onTripInitAbort(Trip trip);
        public void onTripStopTimeUpdate(Trip trip, long stopTimeSeconds);
        public void onTripTimeUpdate(Trip trip, long tripTimeSeconds);
        public void onTripStop(Trip trip);
        public void onTripReset(Trip trip);
        public void onGroundSpeedUpdate(Trip trip, float metersPerSecond);
        public void onAccelerationChange(Trip trip, float metersPerSecond, float mps2);
        public void onFuelEconomyUpdate(Trip trip, FuelEconomy.Sample sample);
        public void onTripMovementStopped(Trip trip);
        public void onTripMovementResumed(Trip trip);
        public void onTripRecordStatusChange(Trip trip, boolean recording);
        public void onTripHistoryItem(HistoryItem item);
    }
    /**
     * Marks OBD dump rows cached before their trip has an id; saveDumpRecords later replaces it
     * with the real id.
     */
    public static final long INVALID_TRIP_ID = -1L;
    private static final String TAG = Trip.class.getSimpleName();
    private static final int MSG_TRIP_TIME = 3003;
    /**
     * Equals 3004; the two message codes only need to differ from each other within the private
     * clock Handler.
     */
    private static final int MSG_STOPPED_CLOCK = MSG_TRIP_TIME + 1;
    /**
     * Once the cache holds this many records, onVehicleData flushes them to the database with
     * INVALID_TRIP_ID.
     */
    private static final int MAX_DUMP_CACHE = 100;
    private GroundSpeed mGroundSpeed;
    private FuelConsumption mFuelConsumption;
    private FuelEconomy mFuelEconomy;
    private Stats mStats;
    private ArrayList<StatusListener> mListeners = new ArrayList<StatusListener>();
    private boolean mActive = false;
    /**
     * True from start() until the first ground speed update makes the trip active, or until
     * abortStart() or an init error clears it.
     */
    private boolean mStarting = false;
    private boolean mRecordingVehicleData = false;
    /**
     * Latches true whenever recording is switched on and is reset to the current recording state
     * when the trip begins; stop() uses it to delete rows flushed without a trip id when recording
     * ended before the trip did.
     */
    private boolean mWasRecording = false;
    private ArrayList<ObdRecord> mDumpRecords = new ArrayList<ObdRecord>();
    
    /**
     * The constructor without a Looper binds the Handler to the thread that creates the Trip, so
     * both clocks and the listener calls they make run on that thread.
     */
    private final Handler mTripClockHandler = new Handler(new Handler.Callback() {
        
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TRIP_TIME: {
                        // Reports truncated wall-clock seconds since the Stats was created; for
                        // example, 65,400 ms elapsed reports 65.
                        long tripTimeSeconds = (System.currentTimeMillis() -
                            mStats.startDateTime) / 1000L;
                        for (StatusListener listener : mListeners) {
                            listener.onTripTimeUpdate(Trip.this, tripTimeSeconds);
                        }
                        
                        // Reposting only while active means the clock ends once mActive is
                        // cleared.
                        if (mActive) {
                            mTripClockHandler.sendEmptyMessageDelayed(MSG_TRIP_TIME, 1000L);
                        }
                        
                        return true;
                    }
                case MSG_STOPPED_CLOCK: {
                    if (mStats != null) {
                        // Each tick adds a fixed 1000 ms rather than measuring elapsed time, so
                        // stopped time counts ticks; onMovementStopped sends the first tick at
                        // once, so a stop is credited a full second immediately.
                        mStats.timeStopped += 1000L;
                    }
                    
                    for (StatusListener listener : mListeners) {
                        listener.onTripStopTimeUpdate(Trip.this,
                            mStats.timeStopped / 1000L);
                    }
                    
                    // This zero-speed update adds a 0 kph sample that pulls the average speed down
                    // while stopped. This message was already dequeued, so hasMessages in that
                    // method finds no pending stop tick and no resume is reported. The repost
                    // below must come after this call, or the update would cancel the clock.
                    onGroundSpeedUpdate(0.0f, 0.0f);
                    
                    if (mActive) {
                        mTripClockHandler.sendEmptyMessageDelayed(MSG_STOPPED_CLOCK, 1000L);
                    }
                    
                    return true;
                }
            }

            return false;
        }
    });
    
    /**
     * Public fields hold the results, and the package-private counters and totals below feed the
     * running averages that Trip recomputes on each sample.
     */
    public static class Stats implements Serializable {
        private static final long serialVersionUID = -5164585611379148986L;
        
        public long vehicleId;
        public long id;
        public String name;
        public long startDateTime;
        public long endDateTime;
        public float totalDistanceInMeters;
        public int maxEngineRpm;
        public float topSpeedKph;
        public float bestFuelEconomy;
        public float maxFuelRate;
        public float fuelUsed;
        public float averageFuelEconomy;
        public float averageFuelRate;
        public long timeStopped;
        public float averageKph;
        public int averageEngineRpm;
        
        long numSpeedSamples = 0;
        long rpmSamples;
        long fuelEconomySamples;
        
        float totalFuelEconomy;
        double totalKph;
        long totalRpm;
        float totalFuelRate;
        
        /**
         * start() creates a new Stats, so startDateTime, and with it the trip time, counts from
         * start() rather than from the first movement.
         */
        public Stats() {
            startDateTime = System.currentTimeMillis();
        }
    }
    
    /**
     * One point of a chart series: tag comes from HistoryItemType.tag(), and value is a percentage
     * of that series' maximum, computed by the emitting method and clamped to 100 only for the
     * fuel series.
     */
    public static class HistoryItem {
        public String tag;
        public int value;
        
        HistoryItem(String tag, int value) {
            this.tag = tag;
            this.value = value;
        }
    }
    
    public static File toObdExportFile(Stats stats) {
        // Names the file from the trip id; for example, id 42 gives Trip-42.csv inside the export
        // directory.
        return new File(AppConstants.OBD_EXPORT_DIR, String.format("Trip-%d.csv", stats.id)); //$NON-NLS-1$
    }

    /**
     * Combines several trips for one vehicle into the earliest start, the latest end and the
     * largest maxima. Distance, stopped time and fuel are summed, and each average is the
     * unweighted mean of the per-trip averages, so trips of 40 and 60 kph average 50 whatever
     * their lengths. The list must be non-empty, because with zero entries the integer division of
     * averageEngineRpm throws ArithmeticException.
     */
    public static Stats summarize(List<Stats> those, long vehicleId) {
        Stats sum = new Stats();
        int length = those.size();
        
        for (Stats stats : those) {
            // sum starts with startDateTime at the current time and endDateTime at 0, so these
            // comparisons settle on the earliest start and the latest end.
            if (sum.startDateTime > stats.startDateTime) {
                sum.startDateTime = stats.startDateTime;
            }

            if (stats.endDateTime > sum.endDateTime) {
                sum.endDateTime = stats.endDateTime;
            }

            if (stats.maxEngineRpm > sum.maxEngineRpm) {
                sum.maxEngineRpm = stats.maxEngineRpm;
            }

            if (stats.topSpeedKph > sum.topSpeedKph) {
                sum.topSpeedKph = stats.topSpeedKph;
            }
            
            if (stats.bestFuelEconomy > sum.bestFuelEconomy) {
                sum.bestFuelEconomy = stats.bestFuelEconomy;
            }
            
            if (stats.maxFuelRate > sum.maxFuelRate) {
                sum.maxFuelRate = stats.maxFuelRate;
            }

            sum.totalDistanceInMeters += stats.totalDistanceInMeters;
            sum.timeStopped += stats.timeStopped;
            sum.averageEngineRpm += stats.averageEngineRpm;
            sum.averageFuelEconomy += stats.averageFuelEconomy;
            sum.averageKph += stats.averageKph;
            sum.fuelUsed += stats.fuelUsed;
            sum.averageFuelRate += stats.averageFuelRate;
        }
        
        sum.vehicleId = vehicleId;
        // averageEngineRpm is an int, so this truncates; averages of 2999 and 3000 give 2999.
        sum.averageEngineRpm /= length;
        sum.averageFuelEconomy /= length;
        sum.averageKph /= length;
        sum.averageFuelRate /= length;
        
        return sum;
    }
    
    /**
     * Registers this Trip as the listener of its GroundSpeed and FuelEconomy, which is how speed
     * and fuel samples reach the callbacks below.
     */
    public Trip(Context context) {
        mGroundSpeed = new GroundSpeed(context);
        mFuelConsumption = new FuelConsumption(context, MechanicApp.getInstance().getEcoRouteDevice());
        mFuelEconomy = new FuelEconomy();
        mGroundSpeed.setListener(this);
        mFuelEconomy.setSampleListener(this);
    }
    
    public boolean isStarting() {
        return mStarting;
    }
    
    public boolean isRecordingVehicleData() {
        return mRecordingVehicleData;
    }
    
    /**
     * Synchronized with start(), stop() and abortStart(); switching recording on also latches
     * mWasRecording so stop() knows rows may need cleaning.
     */
    public synchronized void setRecordVehicleData(boolean recording) {
        mRecordingVehicleData = recording;
        if (mRecordingVehicleData) {
            mWasRecording = true;
        }
        
        for (StatusListener listener : mListeners) {
            listener.onTripRecordStatusChange(this, recording);
        }
    }
    
    public boolean isActive() {
        return mActive;
    }
    
    public void setActive(boolean active) {
        mActive = active;
    }
    
    public GroundSpeed getGroundSpeed() {
        return mGroundSpeed;
    }
    
    public FuelConsumption getFuelConsumption() {
        return mFuelConsumption;
    }
    
    public FuelEconomy getFuelEconomy() {
        return mFuelEconomy;
    }
    
    public Stats getStats() {
        return mStats;
    }
    
    public float getMaxVehicleFuelRate() {
        return mFuelConsumption.getMaxFuelRate(MechanicApp.getInstance().getVehicle());
    }
    
    /**
     * Leaves the trip starting, not active: Stats and sensors are reset here, but onTripStart and
     * the trip clock wait for the first ground speed update.
     */
    public synchronized void start() throws Exception {
        EcoRouteDevice ecoRoute = MechanicApp.getInstance().getEcoRouteDevice();
        ecoRoute.addVehicleDataListener(this);
        
        mActive = false;
        mStarting = true;
        
        mStats = new Stats();
        mStats.vehicleId = MechanicApp.getInstance().getVehicle().getId();
        
        mGroundSpeed.start();
        mFuelConsumption.start();
        mFuelEconomy.reset();
        
        // Seeds the maximum with the vehicle's figure, so FUEL_RATE percentages are scaled against
        // it until a larger sample arrives.
        mStats.maxFuelRate = getMaxVehicleFuelRate();
    }
    
    /**
     * Does nothing once the trip has left the starting state, so calling it after the first speed
     * update neither stops GroundSpeed nor notifies listeners.
     */
    public synchronized void abortStart() {
        if (mStarting) {
            mStarting = false;
            mGroundSpeed.abortStart();
            
            for (StatusListener listener : mListeners) {
                listener.onTripInitAbort(this);
            }
        }
    }
    
    /**
     * Runs even if start() was never called: mStats is then null, so nothing is saved, but
     * GroundSpeed and FuelConsumption are still stopped and every listener receives onTripStop.
     */
    public synchronized void stop() throws Exception {
        EcoRouteDevice ecoRoute = MechanicApp.getInstance().getEcoRouteDevice();
        ecoRoute.removeVehicleDataListener(this);
        
        mActive = false;
        // Both clocks are cancelled here, because clearing mActive alone would still let a tick
        // that is already queued fire.
        mTripClockHandler.removeMessages(MSG_TRIP_TIME);
        mTripClockHandler.removeMessages(MSG_STOPPED_CLOCK);
        if (mStats != null) {
            mStats.endDateTime = System.currentTimeMillis();
            MechanicDB db = MechanicApp.getInstance().getDb();
            final ObdDumpTable obdDumpTable = db.getTable(ObdRecord.class);
            db.insert(mStats);
            
        	// While recording, any records still cached are written in the background, and they and
        	// the rows flushed earlier are tied to this trip's id.
        	if (mRecordingVehicleData) {
        	    // Save any vehicle data records that may be lingering, even none: rows flushed
        	    // earlier still need this trip's id, taken now as a next start() replaces mStats.
        	    final long tripId = mStats.id;
	                new AsyncTask<Void, Void, Void>() {
	                    @Override
	                    protected Void doInBackground(Void... params) {
	                        synchronized (mDumpRecords) {
        	                    saveDumpRecords(tripId);
	                        }
	                        return null;
	                    }
	                }.execute();
        	} else if (mWasRecording) {
        		// We were recording data earlier, so there may be stale data
        		// still in the database.
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        obdDumpTable.deleteByTripId(INVALID_TRIP_ID);
                        return null;
                    }
                }.execute();
            }
        }
        
        mGroundSpeed.stop();
        mFuelConsumption.stop();
        for (StatusListener listener : mListeners) {
            listener.onTripStop(this);
        }
    }
    
    /**
     * Add a trip status listener.  NOTE: All listeners will have the
     * onTripInitStart() method called, no matter which initialization task
     * caused it.
     *
     * @param listener Listener to add.
     */
    public void addListener(StatusListener listener) {
        // Adding a listener that is already present is ignored, so each one receives an event only
        // once.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
        
        Log.v(TAG, "tripListeners.size=" + mListeners.size()); //$NON-NLS-1$
    }
    
    /**
     * Returns whether the listener was registered; removing one that is absent changes nothing.
     */
    public boolean removeListener(StatusListener listener) {
        boolean found = mListeners.contains(listener);
        if (found) {
            mListeners.remove(listener);
        }
        
        return found;
    }
    
    @Override
    public void onInitBegin(String message) {
        // Sets starting again even after an earlier error, so the next ground speed update can
        // still begin the trip.
        mStarting = true;
        for (StatusListener listener : mListeners) {
            listener.onTripInitStart(this, message);
        }
    }

    @Override
    public void onInitError(String message) {
        // With starting cleared, later ground speed updates no longer begin the trip or start the
        // trip clock.
        mStarting = false;
        for (StatusListener listener : mListeners) {
            listener.onTripInitError(this, message);
        }
    }

    /* (non-Javadoc)
     * @see com.garmin.android.apps.mech.api.speed.GroundSpeed.Listener#onGroundSpeedUpdate(float, float)
     */
    @Override
    public void onGroundSpeedUpdate(float metersPerSecond,
        float totalDistanceInMeters) {
        // The first update after start() turns a starting trip into an active one; mActive is set
        // before listeners receive onTripStart, so they see an active trip.
        if (mStarting) {
            mStarting = false;
            mActive = true;
            
            // Remember whether recording was on when the trip began.
            if (mRecordingVehicleData) {
            	// Overrides the latch left by any earlier trip, so stop() cleans up only when
            	// recording was on at the start or was switched on since.
            	mWasRecording = true;
            } else {
            	mWasRecording = false;
            }
            
            for (StatusListener listener : mListeners) {
                listener.onTripStart(this);
            }

            // The first trip time tick arrives one second after the trip begins.
            mTripClockHandler.sendEmptyMessageDelayed(MSG_TRIP_TIME, 1000L);
        }
        
        // The second argument is added on every call, so it is treated as the distance since the
        // previous update; the stopped clock passes 0.
        mStats.totalDistanceInMeters += totalDistanceInMeters;
        
        // A pending stop tick means the vehicle had stopped, so cancelling it ends the
        // stopped-time count and reports a resume.
        if (mTripClockHandler.hasMessages(MSG_STOPPED_CLOCK)) {
            mTripClockHandler.removeMessages(MSG_STOPPED_CLOCK);
            
            for (StatusListener listener : mListeners) {
                listener.onTripMovementResumed(this);
            }
        }
        
        float currentKph = Convert.mpsToKmh(metersPerSecond);

        if (currentKph > mStats.topSpeedKph) {
            mStats.topSpeedKph = currentKph;
        }
        
        mStats.totalKph += currentKph;
        // Running mean over all updates, including the zero-speed stop ticks; for example, 36 then
        // 54 kph give a total of 90 over 2 samples, so 45.
        mStats.averageKph = (float) (mStats.totalKph /
            ++mStats.numSpeedSamples);
        
        for (StatusListener listener : mListeners) {
            listener.onGroundSpeedUpdate(this, metersPerSecond);
        }
        
        // The fuel rate uses GroundSpeed's own current speed and acceleration rather than the
        // argument, and is timestamped with the monotonic elapsedRealtime clock.
        float speed = mGroundSpeed.getCurrentSpeed();
        float acceleration = mGroundSpeed.getCurrentAcceleration();
        float consumedFuelRate = mFuelConsumption.getFuelRate(MechanicApp.getInstance().getVehicle(),
            speed, acceleration);
        long timeInMillis = SystemClock.elapsedRealtime();
        mFuelEconomy.setUsingDevice(mFuelConsumption.isUsingDevice());
        mFuelEconomy.updateFuelRate(timeInMillis, consumedFuelRate, speed);
        
        VehicleSpeed vehicleSpeed = new VehicleSpeed();
        float maxSpeed = vehicleSpeed.getMaxValue().floatValue();
        // Percentages of VehicleSpeed's maximum, not clamped: with a maximum of 200, 50 kph gives
        // 25, and any speed above 200 gives more than 100.
        HistoryItem currentItem = new HistoryItem(HistoryItemType.CURRENT_SPEED.tag(),
            (int) (currentKph / maxSpeed * 100f));
        HistoryItem averageItem = new HistoryItem(HistoryItemType.AVERAGE_SPEED.tag(),
            (int) (mStats.averageKph / maxSpeed * 100f));
        for (StatusListener listener : mListeners) {
            listener.onTripHistoryItem(currentItem);
            listener.onTripHistoryItem(averageItem);
        }
    }

    /* (non-Javadoc)
     * @see com.garmin.android.apps.mech.api.speed.GroundSpeed.Listener#onMovementStopped()
     */
    @Override
    public void onMovementStopped() {
        for (StatusListener listener : mListeners) {
            listener.onTripMovementStopped(this);
        }
        
        // Starts the stopped clock with no delay; it ticks every second until a real ground speed
        // update finds it pending and cancels it, or until stop() removes it.
        mTripClockHandler.sendEmptyMessage(MSG_STOPPED_CLOCK);
    }

    /* (non-Javadoc)
     * @see com.garmin.android.apps.mech.api.speed.GroundSpeed.Listener#onAccelerationChange(float, float)
     */
    @Override
    public void onAccelerationChange(float metersPerSecond, float mps2) {
        for (StatusListener listener : mListeners) {
            listener.onAccelerationChange(this, metersPerSecond, mps2);
        }
    }

    /* (non-Javadoc)
     * @see com.garmin.android.apps.mech.api.mlg.FuelEconomy.SampleListener#onFuelEconomyUpdate(com.garmin.android.apps.mech.api.mlg.FuelEconomy.Sample)
     */
    @Override
    public void onFuelEconomyUpdate(FuelEconomy.Sample sample) {
        mStats.totalFuelEconomy += sample.instantFuelEconomy;
        mStats.totalFuelRate += sample.fuelRate;
        mStats.fuelUsed += sample.fuelUsage;
        // The running means share one counter, incremented once here and reused on the next line;
        // for example, economy samples of 10 then 20 give 30 over 2, so 15.
        mStats.averageFuelEconomy = mStats.totalFuelEconomy /
            ++mStats.fuelEconomySamples;
        mStats.averageFuelRate = mStats.totalFuelRate / mStats.fuelEconomySamples;
        // The best and maximum are updated before the percentages below are computed, so a sample
        // that sets a new best or maximum scores exactly 100.
        if (sample.instantFuelEconomy > mStats.bestFuelEconomy) {
            mStats.bestFuelEconomy = sample.instantFuelEconomy;
        }
        if (sample.fuelRate > mStats.maxFuelRate) {
            mStats.maxFuelRate = sample.fuelRate;
        }

        for (StatusListener fuelListener : mListeners) {
            fuelListener.onFuelEconomyUpdate(this, sample);
        }
        
        // The economy series are scaled to the best economy so far; for example, a best of 20 and
        // an average of 15 give 75.
        HistoryItem averageEconItem = new HistoryItem(HistoryItemType.AVERAGE_ECON.tag(),
            (int) Math.min(100f, mStats.averageFuelEconomy / mStats.bestFuelEconomy * 100f));
        HistoryItem instantEconItem = new HistoryItem(HistoryItemType.CURRENT_ECON.tag(),
            (int) Math.min(100f, sample.instantFuelEconomy / mStats.bestFuelEconomy * 100f));
        // Here the ratio is truncated to int before the clamp, unlike the two economy items above,
        // where the clamp applies to the float.
        HistoryItem fuelRateItem = new HistoryItem(HistoryItemType.FUEL_RATE.tag(),
            Math.min(100, (int) (sample.fuelRate / mStats.maxFuelRate * 100f)));
        
        for (HistoryItem item : new HistoryItem[]{ averageEconItem, instantEconItem, fuelRateItem }) {
            for (StatusListener listener : mListeners) {
                listener.onTripHistoryItem(item);
            }
        }
    }
    
    /* (non-Javadoc)
     * @see com.garmin.android.apps.mech.device.EcoRouteDevice.VehicleDataListener#onVehicleData(com.garmin.android.apps.mech.device.vehicle.VehicleData)
     */
    @Override
    public void onVehicleData(VehicleData vehicleData) {
        HistoryItem item = null;
        
        // Only RPM updates Stats; other PIDs produce at most one history item, and while recording
        // every reading is cached whatever its PID.
        switch (vehicleData.getPid()) {
            case Types.PID_ENGINE_RPM: {
                    int rpm = vehicleData.getValue().intValue();
                    mStats.totalRpm += rpm;
                    // Integer running mean; the average item is sent at once, while the current
                    // RPM item is sent only after the recording step below.
                    mStats.averageEngineRpm = (int) (mStats.totalRpm / ++mStats.rpmSamples);

                    // Both RPM series are percentages of the vehicle's redline, so a redline of
                    // 6000 and 3000 rpm give 50; revs above the redline exceed 100.
                    HistoryItem averageItem = new HistoryItem(HistoryItemType.AVERAGE_RPM.tag(),
                        (int) ((float) mStats.averageEngineRpm / MechanicApp.getInstance().getVehicle().getRedline() * 100f));
                    for (StatusListener listener : mListeners) {
                        listener.onTripHistoryItem(averageItem);
                    }
                    
                    if (rpm > mStats.maxEngineRpm) {
                        mStats.maxEngineRpm = rpm;
                    }

                    item = new HistoryItem(HistoryItemType.CURRENT_RPM.tag(),
                        (int) ((float) rpm / MechanicApp.getInstance().getVehicle().getRedline() * 100f));
                }
                break;
            // Speed readings produce no item here; the CURRENT_SPEED and AVERAGE_SPEED items come
            // from onGroundSpeedUpdate instead.
            case Types.PID_VEHICLE_SPEED: {
                }
                break;
            default: {
                    HistoryItemType hit = HistoryItemType.fromPid(vehicleData.getPid());
                    if (hit != null) {
                        // PIDs that map to a HistoryItemType, THROTTLE and LOAD among them, are
                        // cast to HasMinMaxValue and scaled to its maximum; a PID with no mapping
                        // produces no item.
                        HasMinMaxValue hasMinMax = (HasMinMaxValue) vehicleData;
                        int value = (int) (vehicleData.getValue().floatValue() /
                            hasMinMax.getMaxValue().floatValue() * 100f);
                        item = new HistoryItem(hit.tag(), value);
                    }
                }
                break;
        }
        
        if (mRecordingVehicleData) {
            // Locked as stop()'s background save locks the cache.
            synchronized (mDumpRecords) {
                // Cached rows carry INVALID_TRIP_ID because the trip has no saved id until stop();
                // saveDumpRecords assigns the real id later.
                mDumpRecords.add(new ObdRecord(Trip.INVALID_TRIP_ID, vehicleData.getSid(),
                        vehicleData.getPid(), vehicleData.getShortName(),
                        vehicleData.toStringValue(),
                        vehicleData.getUnitName()));

                // Flushing at 100 records bounds the cache; flushed rows keep INVALID_TRIP_ID
                // until stop() updates them.
                if (mDumpRecords.size() >= MAX_DUMP_CACHE) {
                    saveDumpRecords(INVALID_TRIP_ID);
                }
            }
        }
        
        if (item != null) {
            for (StatusListener listener : mListeners) {
                listener.onTripHistoryItem(item);
            }
        }
    }

    /**
     * Any tripId but INVALID_TRIP_ID is then given to every row still without one.
     */
    void saveDumpRecords(long tripId) {
        // The caller must hold the mDumpRecords lock, as both callers do, because the list is
        // inserted and then cleared.
        ObdDumpTable dumpTable = MechanicApp.getInstance().
            getDb().getTable(ObdRecord.class);
        try {
            dumpTable.batchInsert(MechanicApp.getInstance(), mDumpRecords);
            
            if (tripId != INVALID_TRIP_ID) {
                // Running after the insert means the final batch is covered along with every batch
                // flushed earlier.
                dumpTable.updateInvalidTripIds(tripId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Clearing in finally empties the cache even when the insert fails, so failed records
            // are dropped rather than retried on the next flush.
            mDumpRecords.clear();
        }
    }
}
