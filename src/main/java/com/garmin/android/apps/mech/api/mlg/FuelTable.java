package com.garmin.android.apps.mech.api.mlg;

import android.content.Context;
import android.util.Log;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.util.LineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The FuelTable holds fuel consumption rates indexed by speed and
 * acceleration.
 */
public abstract class FuelTable
{
	private static final String TAG = FuelTable.class.getSimpleName();

	/* Default fuel rate table
	 */
	public final static int MDB_RTE_SPEED_INCREMENT = 5;
	static final int MDB_RTE_NUM_EXTRA_SPEED_INCREMENTS = 2;
	static final int MDB_RTE_MAX_SPEED_KPH = 155;
	static final int MDB_RTE_MAX_SPEED_MPH = 105;
	/**
	 * Speed rows: 155 / 5 + 2 = 33 for KPH and 105 / 5 + 2 = 23 for MPH. Row lookups here always
	 * use the KPH count.
	 */
	static final int MDB_RTE_NUM_SPEED_INCREMENTS_KPH = MDB_RTE_MAX_SPEED_KPH / MDB_RTE_SPEED_INCREMENT
	        + MDB_RTE_NUM_EXTRA_SPEED_INCREMENTS;
	static final int MDB_RTE_NUM_SPEED_INCREMENTS_MPH = MDB_RTE_MAX_SPEED_MPH / MDB_RTE_SPEED_INCREMENT
	        + MDB_RTE_NUM_EXTRA_SPEED_INCREMENTS;

	static final float MDB_RTE_LOWEST_FUEL_RATE = 0.0f;
	static final float MDB_RTE_HIGHEST_FUEL_RATE = 0.021030065f;

	static final int MDB_RTE_FUEL_RATE_NUM_BITS = 10;													// 10 bits of fuel rate

	static final float MDB_RTE_FUEL_RATE_RANGE = (MDB_RTE_HIGHEST_FUEL_RATE - MDB_RTE_LOWEST_FUEL_RATE);
	/**
	 * Maps the rate range onto 0..1024 (1 << 10), so half the highest rate maps to 512.
	 */
	static final float MDB_RTE_FUEL_RATE_MULTIPLIER = (1 << MDB_RTE_FUEL_RATE_NUM_BITS) / MDB_RTE_FUEL_RATE_RANGE;

	public final static float MDB_RTE_FUEL_ACCELERATION_INCREMENT_KPH = 0.5f;							// delta-KPH/sec/sec
	public final static float MDB_RTE_FUEL_ACCELERATION_INCREMENT_MPH = 0.5f;							// delta-MPH/sec/sec
	public static final int MDB_RTE_FUEL_MAX_ACCELERATION_KPH = 14;
	public static final int MDB_RTE_FUEL_MAX_ACCELERATION_MPH = 9;
	public static final int MDB_RTE_FUEL_MIN_ACCELERATION_KPH = -6;
	public static final int MDB_RTE_FUEL_MIN_ACCELERATION_MPH = -5;
	public final static int MDB_RTE_FUEL_ACCELERATION_INCREMENT_SCALE_KPH = 1;
	public final static int MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_KPH = 2;
	/**
	 * (14 - (-6)) * 2 + 1 = 41 entries, with zero acceleration at index 6 * 2 = 12. The MPH values
	 * give 29 entries, with zero at 10.
	 */
	public static final int MDB_RTE_FUEL_NUM_ACCELERATION_INCREMENTS_KPH	// acceleration increments delta-KPH
	= ((MDB_RTE_FUEL_MAX_ACCELERATION_KPH - MDB_RTE_FUEL_MIN_ACCELERATION_KPH) * MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_KPH) + 1;
	public final static int MDB_RTE_FUEL_ZERO_ACCELERATION_INDEX_KPH =
	        -MDB_RTE_FUEL_MIN_ACCELERATION_KPH * MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_KPH;
	public final static int MDB_RTE_FUEL_ACCELERATION_INCREMENT_SCALE_MPH = 1;
	public final static int MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_MPH = 2;
	public static final int MDB_RTE_FUEL_NUM_ACCELERATION_INCREMENTS_MPH =	// acceleration increments delta-MPH
	((MDB_RTE_FUEL_MAX_ACCELERATION_MPH -
			MDB_RTE_FUEL_MIN_ACCELERATION_MPH) * MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_MPH) + 1;
	public final static int MDB_RTE_FUEL_ZERO_ACCELERATION_INDEX_MPH =
	        -MDB_RTE_FUEL_MIN_ACCELERATION_MPH * MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_MPH;

	/**
	 * How many extra acceleration increments to add to both the
	 * positive and negative rates (min/max is offset and this compensates for it).
	 */
	public static final int MDB_RTE_NUM_EXTRA_ACCELERATION_INCREMENTS = 1;

	/**
	 * The constructor leaves mConsumptionRates null, so a subclass must assign it before any
	 * lookup.
	 */
	protected Context mContext;
	protected ArrayList<ConsumptionRateAtSpeed> mConsumptionRates;
	protected ArrayList<Acceleration> mAccels;

	public FuelTable(Context context) {
		mContext = context;
	}

	/**
	 * Gets the fuel rate (amount of fuel used in time) per the given speed and
	 * acceleration.
	 *
	 * @param speed
	 *            The speed to look up.
	 * @param accel
	 *            The acceleration; positive values are acceleration and
	 *            negative values are deceleration.
	 * @return The fuel rate from the table.
	 */
	public float getFuelRate(float speed, float accel) {
		int speedIndex = getSpeedIndex(speed);
		int accelIndex = getAccelIndex(accel);

		// accelIndex goes straight into the row, without the Acceleration remapping in
		// getAccelerationFuelRate. A row shorter than the index throws IllegalArgumentException.
		ConsumptionRateAtSpeed cras = getConsumptionRate(speedIndex);
		return cras.getAccelFuelRate(accelIndex);
	}

	/**
	 * Maps the specified speed to the corresponding fuel table speed index,
	 * capped at the last speed increment.
	 *
	 * @param speed The speed to map.
	 * @return The speed index.
	 */
	public int getSpeedIndex(float speed) {
		int maxIndex = MDB_RTE_NUM_SPEED_INCREMENTS_KPH - 1;
		// Adding 2 moves each 5-unit boundary down by 2: speed 2.9 gives 0, 3.0 gives 1, and 200
		// is capped at 32. The cast truncates toward zero, so speeds at or below -7 give a
		// negative index, which getConsumptionRate rejects.
		int speedIndex = (int) ((MDB_RTE_NUM_EXTRA_SPEED_INCREMENTS + speed) / MDB_RTE_SPEED_INCREMENT);
		return Math.min(maxIndex, speedIndex);
	}

	/**
	 * Gets the fuel table acceleration/deceleration index for the
	 * specified acceleration, clamped to the table range.
	 *
	 * @param accel The acceleration to map.
	 * @return The acceleration index.
	 */
	public int getAccelIndex(float accel) {
		// Bounds are -6 * 2 = -12 and 14 * 2 = 28, so the span -12..28 covers indexes 0..40.
		final float MIN_ACCEL = MDB_RTE_FUEL_MIN_ACCELERATION_KPH * MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_KPH;
		final float MAX_ACCEL = MDB_RTE_FUEL_MAX_ACCELERATION_KPH * MDB_RTE_FUEL_ACCELERATION_SCALE_FACTOR_KPH;
		final int ACCEL_MULTIPLIER = MDB_RTE_FUEL_ACCELERATION_INCREMENT_SCALE_KPH;
		final int NUM_INCREMENTS = MDB_RTE_FUEL_NUM_ACCELERATION_INCREMENTS_KPH;

		int accelIndex;
		if (accel < MIN_ACCEL)
			accelIndex = 0;
		else if (accel > MAX_ACCEL)
			accelIndex = NUM_INCREMENTS - 1;
		else
			accelIndex = (int) ((accel - MIN_ACCEL + ACCEL_MULTIPLIER / 2f) / ACCEL_MULTIPLIER);

		return accelIndex;
	}

	/**
	 * Gets the speed in meters per second for the specified speed index.
	 * @param idx The index of the speed to get.
	 * @param imperial Whether to get the imperial rate.
	 * @return The speed in meters per second.
	 */
	public float getSpeedInMsForIndex(int idx, boolean imperial) {
		// The index is always taken as km/h: index 6 is 30 km/h, about 8.33 m/s.
		float speedKph = idx * MDB_RTE_SPEED_INCREMENT;
		return (float) (speedKph * Convert.KPH_TO_MPS);
	}

	public int getMinAccelerationIndex(boolean imperial) {
		return MDB_RTE_FUEL_ZERO_ACCELERATION_INDEX_KPH;
	}

	/**
	 * Gets the maximum speed index value.
	 * @param imperial Whether to get the imperial value.
	 * @return
	 */
	public int getMaxSpeedIndex(boolean imperial) {
		return mConsumptionRates.size() - 1;
	}

	public ArrayList<ConsumptionRateAtSpeed> getConsumptionRates() {
		return mConsumptionRates;
	}

	/**
	 * Gets a fuel consumption rates at the specified speed index.
	 * @param speedIndex
	 * @return
	 */
	public ConsumptionRateAtSpeed getConsumptionRate(int speedIndex) {
		ArrayList<ConsumptionRateAtSpeed> rates = getConsumptionRates();
		if (speedIndex < 0 || speedIndex > rates.size() - 1)
			throw new IllegalArgumentException(String.format("specified index %d is out of bounds", speedIndex));
		return rates.get(speedIndex);
	}

	public ArrayList<Acceleration> getAccelerations() {
		return mAccels;
	}

	/**
	 * Gets the scaled index based on the hard-coded range.  This is an equivalent
	 * operation to getAccelerationAtIndex(accelIndex).getAccelIndex() where the
	 * acceleration table index are not ordered correctly.
	 * @param accelIndex
	 * @return
	 */
	public int getScaledAccelerationIndex(int accelIndex) {
		// Offsets a position by the zero index: 0 gives -12, 12 gives 0, and 40 gives 28.
		return -MDB_RTE_FUEL_ZERO_ACCELERATION_INDEX_KPH + accelIndex
		        * MDB_RTE_FUEL_ACCELERATION_INCREMENT_SCALE_KPH;
	}

	/**
	 * Gets the acceleration at the specified array index.
	 * @param accelIndex
	 * @return
	 */
	public Acceleration getAccelerationAtIndex(int accelIndex) {
		ArrayList<Acceleration> accels = getAccelerations();
		Acceleration accel = null;
		// The test excludes size - 1, so that index, like any out-of-range one, logs a warning and
		// returns the last entry. An empty list throws from get(-1).
		if (0 <= accelIndex && accelIndex < accels.size() - 1) {
			accel = accels.get(accelIndex);
		} else {
			Log.w(TAG, String.format("Acceleration index %d is out of range.", accelIndex));
			accel = accels.get(accels.size() - 1);
		}
		return accel;
	}

	/**
	 * Gets the fuel consumption rate at a given speed and acceleration index.
	 * @param consumptionRate
	 * @param accelIndex
	 * @return
	 */
	public float getAccelerationFuelRate(ConsumptionRateAtSpeed consumptionRate, int accelIndex) {
		Acceleration acc = getAccelerationAtIndex(accelIndex);
		// List positions need not match row columns, so the stored index selects the rate.
		int realIndex = acc.getAccelIndex();
		return consumptionRate.getAccelFuelRate(realIndex);
	}

	ArrayList<ConsumptionRateAtSpeed> getMetricConsumptionRates() {
		return mConsumptionRates;
	}

	protected ArrayList<Acceleration> loadAccelerationsFrom(InputStream in) throws Exception {
		final ArrayList<Acceleration> accels = new ArrayList<Acceleration>();
		LineReader.readAndClose(in, new LineReader.LineHandler() {
			@Override
			public boolean onReadLine(String line) {
				if (line.trim().length() == 0 || line.startsWith("#"))
					return true;  // skip blank lines and comments

				// Only lines with exactly two fields are kept, and others are dropped silently. A
				// non-integer field makes Integer.valueOf throw NumberFormatException out of
				// onReadLine.
				String[] accelDecel = line.split(",");
				if (accelDecel.length == 2)
					accels.add(new Acceleration(Integer.valueOf(accelDecel[0].trim()),
					        Integer.valueOf(accelDecel[1].trim())));
				return true;
			}
		});
		return accels;
	}

	protected ArrayList<ConsumptionRateAtSpeed> loadConsumptionRatesFrom(InputStream in) throws Exception {
		final ArrayList<ConsumptionRateAtSpeed> speeds = new ArrayList<ConsumptionRateAtSpeed>();
		final ArrayList<Float> rates = new ArrayList<Float>();
		LineReader.readAndClose(in, new LineReader.LineHandler() {
			@Override
			public boolean onReadLine(String line) {
				// A whitespace-only line is not skipped here, and Float.valueOf rejects it with
				// NumberFormatException.
				if (line.length() == 0 || line.startsWith("#"))
					return true;
				// Each line becomes one speed row. The buffer can be reused because
				// ConsumptionRateAtSpeed copies it into its own array.
				rates.clear();
				String[] items = line.split(",");
				for (String item : items)
					rates.add(Float.valueOf(item));
				speeds.add(new ConsumptionRateAtSpeed(rates));
				return true;
			}
		});
		return speeds;
	}

	public static class Acceleration {
		private int mAccelIndex;
		private int mDecelIndex;

		Acceleration(int accel, int decel) {
			mAccelIndex = accel;
			mDecelIndex = decel;
		}

		/**
		 * Gets the acceleration index to use.
		 * @return
		 */
		public int getAccelIndex() {
			return mAccelIndex;
		}

		/**
		 * Gets the deceleration index to use.
		 * @return
		 */
		public int getDecelIndex() {
			return mDecelIndex;
		}
	}

	public static class ConsumptionRateAtSpeed {
		private float[] mAccelRates;

		ConsumptionRateAtSpeed(ArrayList<Float> rates) {
			int size = rates.size();
			mAccelRates = new float[size];
			for (int i = 0; i < size; ++i)
				mAccelRates[i] = rates.get(i);
		}

		public float getAccelFuelRate(int accelIndex) {
			if (accelIndex < 0 || accelIndex > mAccelRates.length - 1)
				throw new IllegalArgumentException(String.format("specified index %d is out of bounds", accelIndex));
			return mAccelRates[accelIndex];
		}

		public void setAccelFuelRate(int accelIndex, float rate) {
			if (accelIndex < 0 || accelIndex > mAccelRates.length - 1)
				throw new IllegalArgumentException(String.format("specified index %d is out of bounds", accelIndex));
			mAccelRates[accelIndex] = rate;
		}

		public int getAccelFuelRateCount() {
			return mAccelRates.length;
		}

		<T extends OutputStream> T writeTo(T out) throws IOException {
			if (mAccelRates != null) {
				// Values are separated by a comma and a space, with eight decimals, and the last
				// one carries an f suffix. No line break is written. An empty row throws at index
				// -1.
				for (int i = 0; i < mAccelRates.length - 1; ++i)
					out.write(String.format("%.8f, ", mAccelRates[i]).getBytes());
				out.write(String.format("%.8ff", mAccelRates[mAccelRates.length - 1]).getBytes());
			}
			return out;
		}
	}

}
