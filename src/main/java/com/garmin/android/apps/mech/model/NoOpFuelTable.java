/*
 * A fuel table that drops updates and answers rate queries from the shared DefaultFuelTable.
 */
package com.garmin.android.apps.mech.model;

import com.garmin.android.apps.mech.api.mlg.DefaultFuelTable;
import com.garmin.android.apps.mech.api.mlg.MutableFuelTable;

public class NoOpFuelTable extends MutableFuelTable
{
	public NoOpFuelTable()
	{
		// Passes a null context, since none of the overrides here use one.
		super(null);
	}

	/* (non-Javadoc)
	 * @see com.garmin.android.apps.mech.api.mlg.MutableFuelTable#updateFuelRate(long, float, float, float)
	 */
	@Override
	public void updateFuelRate(long vehicleId, float speed, float accel, float fuelRate)
	{
		// no-op
	}

	/* (non-Javadoc)
	 * @see com.garmin.android.apps.mech.api.mlg.MutableFuelTable#getFuelRate(float, float)
	 */
	@Override
	public float getFuelRate(float speed, float accel)
	{
		return DefaultFuelTable.getInstance().getFuelRate(speed, accel);		
	}
}
