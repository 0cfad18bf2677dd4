/*
 * Application singleton holding the app's shared state: the device connection, the database, the
 * current trip and the selected vehicle. onCreate builds these in order: device, default fuel
 * table, database (whose listener only logs), then vehicle storage backed by that database, which
 * is then used to reload the vehicle id saved in preferences. setVehicle persists the choice and
 * notifies one registered listener. startTrip and stopTrip toggle the trip under the app lock, and
 * onTerminate releases the device and closes the database.
 */
package com.garmin.android.apps.mech;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.mlg.DefaultFuelTable;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import java.nio.ByteOrder;

public class MechanicApp extends Application {
	public static final boolean LOGV = true;

	public static interface VehicleChangedListener {
		void onVehicleChanged(UserVehicle vehicle);
	}

	private EcoRouteDevice mDevice = EcoRouteDevice.getInstance();

	private MechanicDB mDb;

	private UserVehicle mCurrentVehicle;

	private Trip mCurrentTrip;

	/**
	 * Assigned in the constructor, so getInstance works for any code that runs after the framework
	 * creates the application object.
	 */
	private static MechanicApp sInstance;

	private static final String TAG = MechanicApp.class.getSimpleName();

	/**
	 * Holds a single listener; each call to setVehicleChangedListener replaces the previous one,
	 * and null removes it.
	 */
	private VehicleChangedListener mVehicleChangedListener;

	public static MechanicApp getInstance() {
		return sInstance;
	}

	public MechanicApp() {
		sInstance = this;
	}

	public void setVehicleChangedListener(VehicleChangedListener l) {
		mVehicleChangedListener = l;
	}

	public EcoRouteDevice getEcoRouteDevice() {
		return mDevice;
	}

	public Trip getCurrentTrip() {
		return mCurrentTrip;
	}

	public MechanicDB getDb() {
		return mDb;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created before the try block, so the trip exists even if later setup throws.
		mCurrentTrip = new Trip(this);

		try {
			Log.v(TAG, "Byte order is " + ByteOrder.nativeOrder());

			mDevice.onCreate(this);

			DefaultFuelTable.init(this);

			mDb = new MechanicDB(this);

			mDb.setDatabaseListener(new MechanicDB.Listener() {
				@Override
				public void onBeforeDatabaseCreate(MechanicDB db) {
					Log.v(TAG, "onBeforeDatabaseCreate()");
				}

				@Override
				public void onAfterDatabaseCreate(MechanicDB db) {
					Log.v(TAG, "onAfterDatabaseCreate()");
				}

				@Override
				public void onAfterDatabaseUpgrade(MechanicDB db, int oldVersion, int newVersion) {
					Log.v(TAG, "onAfterDatabaseUpgrade(): oldVersion=" + oldVersion + " newVersion=" + newVersion);
				}

				@Override
				public void onBeforeDatabaseUpgrade(MechanicDB db, int oldVersion, int newVersion) {
					Log.v(TAG, "onBeforeDatabaseUpgrade(): oldVersion=" + oldVersion + " newVersion=" + newVersion);
				}
			});

			// Storage is initialised with the database before any lookup, since findById below
			// depends on it.
			UserVehicleStorage.init(mDb);

			// A stored id of -1, or no stored id at all, means no vehicle was chosen, and
			// getVehicle then falls back to DEFAULT.
			final long currentVehicleId = getPreferences().getLong("current.vehicle", -1L);
			if (currentVehicleId != -1L) {
				mCurrentVehicle = UserVehicleStorage.findById(currentVehicleId);
			} else {
				mCurrentVehicle = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any setup failure is rethrown unchecked, so the application fails to start rather
			// than run without its database or device.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		mDevice.onTerminate();
		mDb.close();
	}

	public SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public boolean isTripActive() {
		return mCurrentTrip.isActive();
	}

	public void setTripActive(boolean active) {
		mCurrentTrip.setActive(active);
	}

	/**
	 * Sets the current vehicle.
	 */
	public void setVehicle(UserVehicle car) {
		final SharedPreferences prefs = getPreferences();
		// Setting the same instance again does nothing: no preference write, no save and no
		// notification.
		if (car != mCurrentVehicle) {
			mCurrentVehicle = car;
			// Neither null nor the DEFAULT vehicle is stored; both clear the saved id, so the next
			// start loads no vehicle.
			if (null != car && UserVehicle.DEFAULT != car) {
				prefs.edit().putLong("current.vehicle", car.getId()).commit();
				try {
					// A failure to save the vehicle state is only printed; the new vehicle stays
					// current and the listener is still told.
					car.saveState(this);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				prefs.edit().remove("current.vehicle").commit();
			}
			if (null != mVehicleChangedListener) {
				// The listener receives getVehicle(), so clearing the vehicle with null reports
				// DEFAULT rather than null.
				mVehicleChangedListener.onVehicleChanged(getVehicle());
			}
		}
	}

	public UserVehicle getVehicle() {
		return mCurrentVehicle != null ? mCurrentVehicle : UserVehicle.DEFAULT;
	}

	/**
	 * Returns true only when this call started the trip; an already active trip is left alone and
	 * false is returned. Synchronized with stopTrip so two callers cannot both act on the same
	 * state change.
	 */
	public synchronized boolean startTrip() throws Exception {
		boolean started = false;
		if (!mCurrentTrip.isActive()) {
			started = true;
		}
		if (started) {
			mCurrentTrip.start();
		}
		return started;
	}

	/**
	 * Mirror of startTrip: returns true only if this call stopped an active trip.
	 */
	public synchronized boolean stopTrip() throws Exception {
		boolean stopped = false;
		if (mCurrentTrip.isActive()) {
			stopped = true;
		}
		if (stopped) {
			mCurrentTrip.stop();
		}
		return stopped;
	}
}
