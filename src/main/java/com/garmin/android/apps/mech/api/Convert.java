/*
 * Provides stateless unit conversions for speed, distance, volume, fuel economy, temperature,
 * pressure, acceleration, power and mass. Each method multiplies or divides by a fixed factor, and
 * the temperature methods add or subtract an offset. The double constants and the float methods
 * carry separate factor literals, so changing one leaves the other unchanged.
 */
package com.garmin.android.apps.mech.api;

/**
 * Class to make various conversions
 */
public class Convert {

	public static final double KPH_TO_MPS = 0.2777777777777778;
	public static final double MPS_TO_KPH = 3.6;
	public static final double MPS_TO_MPH = 2.2369;
	public static final double MPH_TO_MPS = 0.447047252894631;
	public static final double MT_TO_KM = 0.001;
	/**
	 * 1 / 0.001 evaluates to 1000.0, so the value is 1000.
	 */
	public static final long METERS_TO_KM = (long) (1 / MT_TO_KM);

	public static float litersToGallons(final float liters) {
		return 0.26417205f * liters;
	}

	/**
	 * For example, 10 km/L gives 23.52 mpg. mpgToKml divides by the same factor, so the two
	 * methods undo each other.
	 */
	public static float kmlToMpg(final float kilometersPerLiter) {
		return 2.352146f * kilometersPerLiter;
	}

	public static float mpgToKml(final float milesPerGallon) {
		return milesPerGallon / 2.352146f;
	}

	public static float kmhToMps(final float kph) {
		return 0.27778f * kph;
	}

	public static float kmhToMph(final float kph) {
		return 0.6213712f * kph;
	}

	public static float mpsToMph(final float speedInMs) {
		return 2.2369363f * speedInMs;
	}

	public static float mphToMps(final float speedInMph) {
		return 0.44704f * speedInMph;
	}

	public static float mpsToKmh(final float speedInMs) {
		return 3.6f * speedInMs;
	}

	public static float metersToKm(final float meters) {
		return meters / 1000;
	}

	public static float metersToMiles(final float meters) {
		return meters / 1609.344f;
	}

	public static float metersToFeet(final float meters) {
		return 3.280840f * meters;
	}

	public static float milesToMeters(final float miles) {
		return 1609.344f * miles;
	}

	public static float celsiusToKelvin(final float degC) {
		return degC + 273.15f;
	}

	public static float kelvinToCelsius(final float degK) {
		return degK - 273.15f;
	}

	/**
	 * Scale plus offset: 0 gives 32 and 100 gives 212.
	 */
	public static float celsiusToFarenheit(final float c) {
		return 1.8f * c + 32.0f;
	}

	public static float kPaToPSI(final float kpa) {
		return 0.14503263f * kpa;
	}

	// kPa
	public static float psiToKPa(final float psi) {
		return 6.89500000f * psi;
	}

	public static float litersPerSecToGallonsPerSec(final float lps) {
		return 0.26417205f * lps;
	}

	/**
	 * For example, 9.80665 m/s² times 0.10197 gives about 1.0 g.
	 */
	public static float ms2ToG(final float ms2) {
		return 0.10197f * ms2;
	}

	/**
	 * Uses 746 W per horsepower, while ftLbPerSecondToHp uses 550 ft·lb/s per horsepower.
	 */
	public static float wattsToHp(final float watts) {
		return watts / 746f;
	}

	public static float ftLbPerSecondToHp(final float fp) {
		return fp / 550f;
	}

	public static float kgToLb(final float kg) {
		return kg * 2.2046225f;
	}

	public static float lbToKg(final float lb) {
		return lb / 2.2046225f;
	}

}
