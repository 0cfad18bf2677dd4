/*
 * Checks the main screen's options menu and the popup shown by a long press on its HD button, with
 * the app prepared by TripJobsTest.freshApp() before each test and the dongle closed after it.
 * Each test starts MechMain through TripJobsTest.start(), drives a menu item or a view, and reads
 * the activities the app then started from the Robolectric shadow of the application. Nothing is
 * connected in either test, so the assertions also pin which entries are enabled in that state.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.garmin.android.apps.mech.stubs.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.RuntimeEnvironment;

/** Jobs 4 and 7: the HD options popup and the options menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Set in setUp from TripJobsTest.freshApp() and closed in tearDown, so every test gets its
	 * own.
	 */
	private StandInDongle mDongle;

	@Before
	public void setUp() throws Exception {
		mDongle = TripJobsTest.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		// The dongle is closed first, and only then does the test wait for the queued background
		// work.
		mDongle.close();
		// Background writes of this test must not land in the next test's database.
		BackgroundTasks.await();
	}

	@Test
	public void optionsMenuListsTheScreensAndTestsOpensTheTestRoot() {
		MechMain main = TripJobsTest.start();
		RoboMenu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onPrepareOptionsMenu(menu);

		// Nine entries are expected, and the tests entry must be the last one, at index 8.
		assertEquals(9, menu.size());
		assertEquals(main.getString(R.string.menu_tests_activity), menu.getItem(8).getTitle().toString());
		// Not connected: the screens that need the dongle are off.
		assertFalse(menu.findItem(R.string.menu_gauges).isEnabled());
		assertFalse(menu.findItem(R.string.menu_accel_run).isEnabled());
		assertFalse(menu.findItem(R.string.menu_vehicle_diag).isEnabled());

		MenuItem tests = menu.findItem(R.string.menu_tests_activity);
		// A true return means the main screen handled the item itself. The activity it starts is
		// then recorded on the shadow application rather than launched.
		assertTrue(main.onOptionsItemSelected(tests));
		// getNextStartedActivity takes the oldest recorded start off the queue, so each call sees
		// a different intent.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(TestRootActivity.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void longPressOnTheHdButtonShowsItsOptions() {
		MechMain main = TripJobsTest.start();
		// performLongClick returns true only when a long-click listener consumed the press.
		assertTrue(main.findViewById(R.id.hd_button).performLongClick());

		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ViewGroup options = (ViewGroup) popup.getContentView();
		// With no connection, rescan is the only HD action the popup leaves enabled.
		assertTrue(options.findViewById(R.id.hd_rescan).isEnabled());
		assertFalse(options.findViewById(R.id.hd_connect).isEnabled());
		assertFalse(options.findViewById(R.id.hd_disconnect).isEnabled());

		Button tellMore = (Button) options.findViewById(R.id.hd_tell_more);
		assertEquals(main.getString(R.string.hdo_tell_more), tellMore.getText().toString());
		// One click must both dismiss the popup and start a single ACTION_VIEW intent for the
		// product URL string.
		tellMore.performClick();
		assertFalse(popup.isShowing());
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(main.getString(R.string.ecoroute_product_url), view.getDataString());
		// The queue is now empty, which proves the button started exactly one activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
