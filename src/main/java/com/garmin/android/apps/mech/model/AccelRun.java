/*
 * Holds acceleration-run data. Sample records one reading stamped with the elapsed clock, and
 * Results collects a run's summary figures, histories and samples. A caller fills a Results with
 * its samples, sets endTime, then calls summarize once. summarize derives per-sample distance,
 * acceleration and torque and aggregates maxima and averages. It then calls timeBetweenSpeeds and
 * quarterMileTime, which read those derived values, normalizes rpmHistory in place and shifts
 * sample times to start at zero. The static percentage helpers convert between raw values and
 * 0–100 scales.
 */
package com.garmin.android.apps.mech.model;

import android.os.SystemClock;

import com.garmin.android.apps.mech.AppConstants;
import com.garmin.android.apps.mech.api.Convert;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Model class to represent an Acceleration Run
 * 
 */
public class AccelRun {

	public static class Sample implements Serializable{
		private static final long serialVersionUID = -5230023469765088877L;

		public long time;
		public float speed;
		public float rpm;
		public float power;
		public float torque;
		public float accel;
		public float distance;
		public Sample(float spd, float acc, float dist) {
			speed = spd;
			accel = acc;
			distance = dist;
			// Taken from SystemClock.elapsedRealtime, so times are milliseconds since boot and
			// differences between samples are not affected by wall-clock changes.
			time = SystemClock.elapsedRealtime();
		}
	}


	public static class Results implements Serializable {
		private static final long serialVersionUID = -4148785106865576011L;

		public long id;
		public long time;
		public long endTime;
		public long vehicleId;
		
		/** metric */
		public float totalDistance;
		public float startSpeed;
		public float finalSpeed;
		
		/** average acceleration */
		public float averageAcceleration;
		public float maxAcceleration;
		public float maxDeceleration;
		public float topSpeed;
		
		public float avgPower;
		public float maxPower;

		public float avgTorque;
		public float maxTorque;

		// times in milliseconds
		public long totalTime;
		/**
		 * These stay -1 unless summarize finds the speed or distance was reached.
		 */
		public long timeTo30 = -1;
		public long timeTo60 = -1;
		public long quarterMileTime = -1;
		
		public float speedRange;
		public int averageEngineRpm;
		public int maxEngineRpm;
		public int maxThrottlePosition;
		public int maxEngineLoad;
			
		/** time stamp in ms */
		public long startTime = SystemClock.elapsedRealtime();
		/**
		 * Wall-clock start, while startTime uses the elapsed clock and pairs with endTime to give
		 * totalTime.
		 */
		public long startDateTime = System.currentTimeMillis();

		// histories
		public ArrayList<Integer> rpmHistory = new ArrayList<Integer>();
		public ArrayList<Integer> loadHistory = new ArrayList<Integer>();
		public ArrayList<Integer> throttlePositionHistory = new ArrayList<Integer>();
		public ArrayList<Float> speedHistory = new ArrayList<Float>();
		public ArrayList<Float> accelHistory = new ArrayList<Float>();
		public ArrayList<Float> powerHistory = new ArrayList<Float>();
		public ArrayList<Float> torqueHistory = new ArrayList<Float>();

		public ArrayList<Sample> samples = new ArrayList<Sample>();
		
		/**
		 * Adds up per-sample distances, starting with the first sample's own distance, and returns
		 * the milliseconds from the first sample to the first one where the total reaches a
		 * quarter mile in meters. With fewer than two samples, or a run that is too short, it
		 * returns -1. Distances must already be per-interval meters, as summarize sets them.
		 */
		public static long quarterMileTime(ArrayList<Sample> samples) {
			long time = -1;
			int numSamples = samples.size();
			float quarterMile = .25f;
			quarterMile = Convert.milesToMeters(quarterMile);
			if (numSamples > 1) {
				Sample start = samples.get(0);
				float currentDistance = start.distance;
				for (int i = 1; i < numSamples; i++) {
					Sample end = samples.get(i);
					currentDistance += end.distance;
					if (currentDistance >= quarterMile) {
						time = Math.abs(end.time - start.time);
						break;
					}
				}
			}
			return time;
		}

		
		/**
		 * Calculates the elapsed time from startSpeed to endSpeed
		 * @param startSpeed
		 * @param endSpeed
		 * @param samples
		 * @return time in milliseconds
		 */
		public static long timeBetweenSpeeds(float startSpeed, float endSpeed, ArrayList<Sample> samples) {
			// Start is the latest sample whose speed exactly equals startSpeed, seen before both
			// ends are found. End is the first sample at or above endSpeed. The two may appear in
			// either order, hence the abs. Returns -1 when either speed never occurs.
			Sample start = null, end = null;
			long time = -1;
			int len = samples.size();
			for (int i = 0; i < len; i++) {
				Sample item = samples.get(i);
				if (item.speed == startSpeed) {
					start = item;
				}
				if (item.speed >= endSpeed && end == null) {
					end = item;
				}

				if (start != null && end != null) {
					time =  Math.abs(end.time - start.time);
					break;
				}
			}
			return time;
		}
		
		public static int normalizeRpm(UserVehicle vehicle, int rpm) {
			// Percent of redline, truncated: rpm 2750 with redline 5500 gives 2750/5500*100 = 50.
			return (int)((float)rpm / vehicle.getRedline() * 100f);
		}

		public static int deNormalizeRpm(UserVehicle vehicle, int rpm) {
			// Inverse of normalizeRpm: 50 with redline 5500 gives 2750. Truncation in both
			// directions means a round trip can lose precision.
			return (int)((vehicle.getRedline()*rpm)/100f);
		}
		
		public static int getSpeedPercentage(float speed) {
			return (int)( speed / AppConstants.MAX_MPS * 100f);
		}
		
		public static int getSpeedFromPercentage(int speed) {
			return (int)(speed * AppConstants.MAX_MPS / 100f);
		}

		public static int getHorsepowerPercentage(float hp) {
			return (int)((hp / AppConstants.MAX_WHP) * 100f);
		}
		
		public static int getHPFromPercentage(int hp) {
			return (int)((hp * AppConstants.MAX_WHP) / 100f);
		}
		
		/**
		 * Scales by the largest value in torqueHistory, not by a fixed constant: max 300 and tq 50
		 * give 150. An empty history gives 0.
		 */
		public static int getTorqueFromPercentage(int tq, ArrayList<Integer> torqueHistory) {
			int size = torqueHistory.size();
			float mt = 0;			
			for (int i = 0; i < size; i++) {
				int current = torqueHistory.get(i);
				if (current > mt) {
					mt = current;
				}
			}
			return (int)(tq * mt / 100f);
		}

		/**
		 * Adds into the given results' maxima, totals and histories, so it expects a fresh
		 * Results. Samples are modified in place and attached to results.
		 */
		public static Results summarize(UserVehicle vehicle, Results results, ArrayList<Sample> samples) {
			int numSamples = samples.size();
			float accelTotal = 0, speedTotal = 0, powerTotal = 0, torqueTotal = 0;

			// totalTime depends on the caller having set endTime. startTime defaults to the moment
			// the Results was constructed.
			if (numSamples > 0) {
				Sample firstSample = samples.get(0);
				Sample lastSample = samples.get(numSamples - 1);
				results.startSpeed = firstSample.speed;
				results.finalSpeed = lastSample.speed;
				// total elapsed time
				results.totalTime = results.endTime - results.startTime;
			}				
			
			Sample last;
			for (int i = 0; i < numSamples; i++) {
				Sample current = samples.get(i);
				last = i > 0 ? samples.get(i - 1) : null;

				if (last != null) {
					// distance and acceleration since the previous sample
					long dt = current.time - last.time;
					// Distance covered over the interval at the current speed: 20 m/s over 500 ms
					// gives 10 m. The first sample keeps the distance and accel it was constructed
					// with.
					current.distance = current.speed * (dt / 1000.f);

					// Per-second rate from a millisecond interval: 20 to 22 m/s over 500 ms gives
					// (2/500)*1000 = 4.
					current.accel = ((current.speed - last.speed) / dt) * 1000f;
					
					results.accelHistory.add(current.accel);
				}
				
				// Calculate torque from power and rpm
				if (current.rpm > 0 && current.power > 0) {
					// Uses the horsepower and pound-feet relation: power 200 at 5252 rpm gives
					// torque 200. It is skipped when rpm or power is not positive, so there is no
					// division by zero and torque keeps its existing value.
					current.torque = current.power * 5252 / current.rpm;
				}

				results.powerHistory.add(current.power);
				results.torqueHistory.add(current.torque);
				if (current.power > results.maxPower) {
					results.maxPower = current.power;
				}

				if (current.torque > results.maxTorque) {
					results.maxTorque = current.torque;
				}

				powerTotal += current.power;
				torqueTotal += current.torque;
				
				results.totalDistance += current.distance;
				accelTotal += current.accel ;

				if (current.accel > results.maxAcceleration) {
					results.maxAcceleration = current.accel;
				}

				if (current.speed > results.topSpeed) {
					results.topSpeed = current.speed;
				}

				if (current.distance > 0) {
					speedTotal += current.speed;
				}
			}

			float maxSpeed = Math.max(results.topSpeed, results.finalSpeed);
			results.speedRange = Math.abs(maxSpeed - results.startSpeed);
			// The average covers all samples, including the first, whose accel was not derived
			// here.
			results.averageAcceleration = numSamples > 0 ? (accelTotal / numSamples) : 0;
			results.avgPower = numSamples > 0 ? (powerTotal / numSamples) : 0;
			results.avgTorque = numSamples > 0 ? (torqueTotal / numSamples) : 0;

			// compute interesting times
			results.timeTo30 = timeBetweenSpeeds(0, Convert.mphToMps(30), samples); 
			results.timeTo60 = timeBetweenSpeeds(0, Convert.mphToMps(60), samples); 
			results.quarterMileTime = quarterMileTime(samples);
			 
			// finalize
			results.vehicleId = vehicle.getId();

			// get average engine rpm and postprocess to normalized rpm
			int avgRpm = 0;
			int rpmHistorySize = results.rpmHistory.size();
			for (int i = 0; i < rpmHistorySize; i++) {
				Integer current = results.rpmHistory.get(i);
				avgRpm += current;
				int newRpm = normalizeRpm(vehicle, current);
				// Each entry is overwritten with its percent of redline after its raw value is
				// added to the total, so a second summarize call would normalize the values again.
				results.rpmHistory.set(i, new Integer(newRpm));
			}

			// Average of the raw rpm values, using integer division.
			results.averageEngineRpm = rpmHistorySize > 0 ? (avgRpm / rpmHistorySize) : 0;

			// postprocess to zero-based sample times
			long zeroTime = 0;
			for (Sample s : samples) {
				// The first sample's time becomes the origin, so it ends at 0 and the others
				// become milliseconds after it. This runs after the timing calculations, which use
				// only differences.
				if (zeroTime == 0) {
					zeroTime = s.time;
				}
				s.time -= zeroTime;
			}
			results.samples = samples;

			return results;
		}
	}
	
}
