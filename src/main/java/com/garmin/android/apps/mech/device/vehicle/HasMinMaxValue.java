package com.garmin.android.apps.mech.device.vehicle;

/**
 * Bounds for getValue. Implementations return Integer or Float, so callers should compare through
 * Number.
 */
public interface HasMinMaxValue {
	
	/**
	 * Get the maximum value for this {@link VehicleData}.
	 */
	public Number getMaxValue();

	/**
	 * Get the minimum value for this {@link VehicleData}.
	 */
	public Number getMinValue();
}
