package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TabActivity;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;

import com.garmin.android.apps.mech.stubs.StandInDongle;
import com.garmin.android.apps.mech.widget.TitledTextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TripJobsTest {
	private StandInDongle mDongle;
	private ShadowLocationManager mGps;
	private long mFixTime = 1000000L;

	@Before
	public void setUp() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("show.warning", false).putBoolean("show.tips", false)
				.putBoolean("auto.connect", false).putString("display.mode", "metric").commit();
		mDongle = StandInDongle.install();
		mGps = shadowOf((LocationManager)RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE));
	}

	@After
	public void tearDown() {
		mDongle.close();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void fix(double lat) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(10.0);
		l.setTime(mFixTime += 1000);
		l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
		mGps.simulateLocation(l);
		idle(1000);
	}

	private static String value(android.app.Activity a, int id) {
		return ((android.widget.TextView)a.findViewById(id).findViewById(R.id.value)).getText().toString();
	}

	@Test
	public void explore() {
		long t0 = System.currentTimeMillis();
		idle(10000);
		System.out.println("X clock moved " + (System.currentTimeMillis() - t0) + " stats=" + new com.garmin.android.apps.mech.api.trip.Trip.Stats().startDateTime + " now=" + t0);
		mGps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		TabActivity main = (TabActivity)Robolectric.buildActivity(MechMain.class).setup().get();
		idle(500);
		Button trip = (Button)main.findViewById(R.id.trip_start_stop);
		trip.performClick();
		idle(100);
		for (int i = 0; i < 5; i++) {
			fix(50.0 + i * 0.0002);
		}
		System.out.println("active=" + MechanicApp.getInstance().isTripActive() + " btn=" + trip.getText());
		TripStatsTab tab = (TripStatsTab)main.getLocalActivityManager().getCurrentActivity();
		System.out.println("speed=" + value(tab, R.id.trip_speed)
				+ " dist=" + value(tab, R.id.trip_distance));
		trip.performClick();
		idle(100);
		System.out.println("active=" + MechanicApp.getInstance().isTripActive() + " btn=" + trip.getText());
	}

	@Test
	public void exploreConnected() {
		TabActivity main = (TabActivity)Robolectric.buildActivity(MechMain.class).setup().get();
		mDongle.connectAndIdle(main);
		org.robolectric.shadows.ShadowLog.stream = System.out;
		mDongle.setSpeed(0);
		Button trip = (Button)main.findViewById(R.id.trip_start_stop);
		trip.performClick();
		mDongle.advance(Duration.ofSeconds(6));
		TripStatsTab tab = (TripStatsTab)main.getLocalActivityManager().getCurrentActivity();
		System.out.println("X active=" + MechanicApp.getInstance().isTripActive() + " btn=" + trip.getText()
			+ " speed=" + value(tab, R.id.trip_speed) + " dist=" + value(tab, R.id.trip_distance)
			+ " total=" + value(tab, R.id.trip_total_clock) + " stopped=" + value(tab, R.id.trip_stopped_clock));
		mDongle.setSpeed(90);
		mDongle.advance(Duration.ofSeconds(4));
		System.out.println("X active=" + MechanicApp.getInstance().isTripActive() + " btn=" + trip.getText()
			+ " speed=" + value(tab, R.id.trip_speed) + " dist=" + value(tab, R.id.trip_distance)
			+ " total=" + value(tab, R.id.trip_total_clock) + " stopped=" + value(tab, R.id.trip_stopped_clock));
		trip.performClick();
		mDongle.advance(Duration.ofMillis(200));
		System.out.println("X active=" + MechanicApp.getInstance().isTripActive() + " btn=" + trip.getText());
	}
}
