/*
 * A fallback vehicle with fixed weight, displacement, redline and gasoline fuel, whose fuel table
 * never learns or persists.
 */
package com.garmin.android.apps.mech.model;

import android.content.Context;

import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.api.mlg.MutableFuelTable;

public class DefaultUserVehicle extends UserVehicle
{
	private static final float DEFAULT_WEIGHT = 1500;
	private static final int DEFAULT_DISPLACEMENT = 2500;
	private static final int DEFAULT_REDLINE = 5500;

	private static final long serialVersionUID = 3517730251642736986L;

	private MutableFuelTable mFuelTable;
	
	public DefaultUserVehicle()
	{
		// The name comes from MechanicApp's string resources, so the app instance must exist.
		// UserVehicle.DEFAULT constructs one when UserVehicle is initialized.
		super(MechanicApp.getInstance().getString(R.string.default_vehicle_name), DEFAULT_WEIGHT, DEFAULT_DISPLACEMENT, DEFAULT_REDLINE, FuelType.Gasoline);
		mFuelTable = new NoOpFuelTable();
	}

	/* (non-Javadoc)
	 * @see com.garmin.android.apps.mech.model.UserVehicle#getFuelTable(android.content.Context)
	 */
	@Override
	public MutableFuelTable getFuelTable(Context ctx)
	{
		// Returns the held no-op table, skipping the base class's creation and loading by vehicle
		// id.
		return mFuelTable;
	}

	
}
