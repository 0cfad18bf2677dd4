package com.garmin.android.apps.mech.api.mlg;

import android.content.Context;

import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.db.FuelRateEntry;
import com.garmin.android.apps.mech.api.db.FuelRatesTable;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import java.util.ArrayList;

/**
 * A user-specific table that supplements the default fuel table.  This allows values to be
 * overridden.
 */
public class MutableFuelTable extends FuelTable
{
	private static final long serialVersionUID = 3501078936873426346L;
	static final String TAG = MutableFuelTable.class.getSimpleName();
	static final boolean LOGV = false;

	/**
	 * Per-vehicle overrides keyed by speed and acceleration index. Cells without an entry fall
	 * back to DefaultFuelTable.
	 */
	ArrayList<FuelRateEntry> mFuelRateEntries = new ArrayList<FuelRateEntry>();
	boolean mDirty = false;

	/**
	 * Creates a new instance of a vehicle-specific fuel table.
	 *
	 * @param context
	 */
	public MutableFuelTable(Context context) {
		super(context);
	}

	/**
	 * Gets whether the fuel table has been modified.
	 *
	 * @return Whether this table has been modified.
	 */
	public boolean isDirty() {
		return mDirty;
	}

	/**
	 * Attempts to load the saved fuel table for the specified vehicle id.
	 * @param vehicleId The vehicle id.
	 */
	public void load(long vehicleId) {
		MechanicDB db = MechanicApp.getInstance().getDb();
		FuelRatesTable table = db.getTable(FuelRateEntry.class);
		// If the table is unavailable, the current entries are kept as they are.
		if (table != null)
			mFuelRateEntries = table.findByVehicleId(vehicleId);
	}

	/**
	 * Attempts to save the fuel table for the specified vehicle id.
	 * @param vehicleId The vehicle id.
	 */
	public void save(long vehicleId) throws Exception {
		MechanicDB db = MechanicApp.getInstance().getDb();
		FuelRatesTable table = db.getTable(FuelRateEntry.class);
		if (table != null) {
			synchronized (mFuelRateEntries) {
				table.updateRates(mFuelRateEntries);
			}
		}
	}

	@Override
	public float getFuelRate(float speed, float accel) {
		int speedIndex = getSpeedIndex(speed);
		int accelIndex = getAccelIndex(accel);

		float fuelRate;
		FuelRateEntry entry = findFuelRateEntry(speedIndex, accelIndex);
		if (entry != null)
			fuelRate = entry.rate;
		else
			fuelRate = DefaultFuelTable.getInstance().getFuelRate(speed, accel);

		return fuelRate;
	}

	/**
	 * Updates a fuel rate for the specified vehicle, speed, and acceleration.
	 *
	 * @param vehicleId
	 *            The vehicle id to use.
	 * @param speed
	 *            The speed.
	 * @param accel
	 *            The acceleration.
	 * @param fuelRate
	 *            The fuel rate.
	 */
	public void updateFuelRate(long vehicleId, float speed, float accel, float fuelRate) {
		int speedIndex = getSpeedIndex(speed);
		int accelIndex = getAccelIndex(accel);

		FuelRateEntry rate = findFuelRateEntry(speedIndex, accelIndex);
		if (rate != null) {
			// The float comparison is exact, and setting the same value again sets modified back
			// to false.
			rate.modified = rate.rate != fuelRate;
			rate.rate = fuelRate;
		} else {
			rate = new FuelRateEntry();
			rate.id = 0;
			rate.vehicleId = vehicleId;
			rate.speedIndex = speedIndex;
			rate.accelIndex = accelIndex;
			rate.rate = fuelRate;
			rate.modified = true;

			mFuelRateEntries.add(rate);
		}

		// Once set, mDirty stays true, so every later call schedules another save even when
		// nothing changed.
		if (!mDirty)
			mDirty = rate.modified;

		if (mDirty)
			UserVehicleStorage.scheduleSaveFuelTable(vehicleId, this);
	}

	protected FuelRateEntry findFuelRateEntry(int speedIndex, int accelIndex) {
		FuelRateEntry found = null;
		// The linear scan returns the first match, so any later entry with the same key is never
		// read.
		for (FuelRateEntry entry : mFuelRateEntries) {
			if (entry.speedIndex == speedIndex && entry.accelIndex == accelIndex) {
				found = entry;
				break;
			}
		}
		return found;
	}

	/**
	 * Clears all fuel rates for the given speed/acceleration matrix.
	 *
	 * @param rates
	 */
	protected void clearFuelRates(ArrayList<ConsumptionRateAtSpeed> rates) {
		// Zeroes every cell in place, which changes the caller's rows.
		for (ConsumptionRateAtSpeed spd : rates) {
			int size = spd.getAccelFuelRateCount();
			for (int i = 0; i < size; ++i)
				spd.setAccelFuelRate(i, 0.f);
		}
	}

}
