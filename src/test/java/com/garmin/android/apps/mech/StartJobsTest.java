package com.garmin.android.apps.mech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TabWidget;

import com.garmin.android.apps.mech.stubs.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 (start: tabs, title, startup warning, intro tip) and 5 (pairing PIN) through MechMain. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {
	private StandInDongle mDongle;
	/**
	 * Default preferences of the Robolectric application, the store the warning's OK and Cancel
	 * results are checked in.
	 */
	private SharedPreferences mPrefs;

	@Before
	public void setUp() throws Exception {
		// freshApp turns the warning and tips off, so a test that wants them must clear the keys
		// afterwards, as the first test does.
		mDongle = TripJobsTest.freshApp();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() throws Exception {
		mDongle.close();
		BackgroundTasks.await();
	}

	// ------------------------------------------------------------------
	// Job 1: start
	// ------------------------------------------------------------------

	@Test
	public void freshStartShowsTabsVehicleTitleWarningAndTip() throws Exception {
		// Removing both keys, rather than setting them, lets the app use its defaults, and the
		// assertions below expect both screens to show.
		mPrefs.edit().remove("show.warning").remove("show.tips").commit();
		// The title checked below is built from this vehicle's name: "Mechanic: Coupe".
		MechanicApp.getInstance().setVehicle(VehicleInfoTabTest.add("Coupe"));

		MechMain main = TripJobsTest.start();
		// The intro tip is a popup window, not a dialog, so it is fetched from the application's
		// shadow.
		PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(tip.isShowing());
		assertEquals(main.getString(R.string.main_intro_text), TripJobsTest.text(tip.getContentView(), R.id.intro_text));

		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(4, tabs.getTabCount());
		assertTrue(TripJobsTest.tab(main, "trip") instanceof TripStatsTab);
		assertTrue(TripJobsTest.tab(main, "gauges") instanceof GaugesTab);
		assertTrue(TripJobsTest.tab(main, "fuel.economy") instanceof FuelEconomyTab);
		assertTrue(TripJobsTest.tab(main, "vehicle.info") instanceof VehicleInfoTab);
		assertEquals("Mechanic: Coupe", TripJobsTest.text(main, R.id.title));


		// The warning is a plain Dialog with its own checkbox, OK and Cancel views, looked up by
		// id rather than as standard alert buttons.
		Dialog warning = ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(main.getString(R.string.startup_warning_title), shadowOf(warning).getTitle().toString());
		((CheckBox)warning.findViewById(R.id.checkbox)).setChecked(true);
		warning.findViewById(R.id.ok).performClick();
		// idle(0) runs what the click posted to the main looper before the state checks.
		TripJobsTest.idle(0);
		assertFalse(warning.isShowing());
		assertFalse(main.isFinishing());
		// getBoolean defaults to true, so reading false proves OK with the box checked wrote the
		// key and the next start skips the warning.
		assertFalse(mPrefs.getBoolean("show.warning", true));
	}

	@Test
	public void cancelOnTheStartupWarningClosesTheAppAndItShowsAgainNextTime() {
		mPrefs.edit().remove("show.warning").commit();
		MechMain main = TripJobsTest.start();
		Dialog warning = ShadowDialog.getLatestDialog();
		// The box counts only with OK.
		((CheckBox)warning.findViewById(R.id.checkbox)).setChecked(true);
		warning.findViewById(R.id.cancel).performClick();
		TripJobsTest.idle(0);
		assertFalse(warning.isShowing());
		assertTrue(main.isFinishing());
		// After Cancel the key reads true despite the checked box, so the warning returns on the
		// next launch.
		assertTrue(mPrefs.getBoolean("show.warning", true));
	}

	// ------------------------------------------------------------------
	// Job 5: pairing PIN
	// ------------------------------------------------------------------

	@Test
	public void pairingRequestForTheFoundDongleIsAnsweredWith1234() {
		MechMain main = TripJobsTest.start();
		main.findViewById(R.id.hd_button).performClick();
		TripJobsTest.idle(100);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice dongle = adapter.getRemoteDevice(StandInDongle.ADDRESS);
		// A device at an address other than StandInDongle.ADDRESS, used to check that requests
		// from other devices get no PIN.
		BluetoothDevice other = adapter.getRemoteDevice("00:11:22:33:44:66");

		pairingRequest(other);
		assertNull(shadowOf(other).getPin());
		pairingRequest(dongle);
		// The PIN is set as the bytes of "1234" on the dongle's shadow device.
		assertArrayEquals("1234".getBytes(), shadowOf(dongle).getPin());
		// Answered silently: no prompt to pair by hand.
		assertNull(ShadowToast.getLatestToast());
	}

	private static void pairingRequest(BluetoothDevice device) {
		// Sends the broadcast raised on a pairing request for the given device; idle(0) then runs
		// the receiver on the main looper before the caller asserts.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
				.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		TripJobsTest.idle(0);
	}
}
