package com.garmin.android.apps.mech.api.mlg;

/**
 * The FuelType enumeration is an enumeration of the types of fuel
 * that are supported.  Note that the stoichiometric information in
 * this class is very general.  These values don't take into account
 * the quality or brand of fuel or other additives.
 */
public enum FuelType
{
	/** Regular gasoline -- a general average. */
	Gasoline(14.7f, 719.7f),
	/** Diesel fuel. */
	Diesel(20.05f, 850.0f);

	private final float mStoichRatio;
	private final float mGramsPerLiter;

	private FuelType(float stoich, float gps) {
		mStoichRatio = stoich;
		mGramsPerLiter = gps;
	}

	/**
	 * Gets the stoichiometric ratio for this fuel type.
	 *
	 * @return Returns the stoichiometric ratio.
	 */
	public float stoichiometricRatio() {
		return mStoichRatio;
	}

	/**
	 * Gets the grams-per-liter value for this fuel type.
	 *
	 * @return Returns the grams per liter rate.
	 */
	public float gramsPerLiter() {
		return mGramsPerLiter;
	}

	/**
	 * Matches on ordinal, so reordering the constants changes which fuel a stored number means.
	 * Any value with no match, including negatives, falls back to Gasoline.
	 */
	public static FuelType from(int value) {
		for (FuelType type : values()) {
			if (type.ordinal() == value)
				return type;
		}
		return Gasoline;
	}
}
