/*
 * Exercises GaugesTab inside MechMain with the real PickGaugeActivity and a StandInDongle. It
 * covers swapping a gauge's pid, changing a dial type, choosing the gauge set, keeping it across a
 * restart, following reconnections, and the disconnected and promo views. freshApp sets the
 * vehicle values (2000 rpm, 60 speed, 90 coolant) that the text checks expect. picker and
 * returnResult act out the platform's start-for-result round trip in that order: picker stops
 * MechMain, builds the picker and saves its intent in mPickerIntent. returnResult restarts
 * MechMain, hands the picker's result to the tab with that intent and resumes MechMain. board and
 * shown read the tab's gauges and visible texts after each dongle advance.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.stubs.ScreenDump;
import com.garmin.android.apps.mech.stubs.StandInDongle;
import com.garmin.android.apps.mech.widget.DigitalDialGauge;
import com.garmin.android.apps.mech.widget.FullDialGauge;
import com.garmin.android.apps.mech.widget.Gauge;
import com.garmin.android.apps.mech.widget.Gauges;
import com.garmin.android.apps.mech.widget.HalfDialGauge;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Job 12, the gauges tab, through MechMain with its real tabs, the real PickGaugeActivity and
 * the stand-in dongle (stubs/). The board showing RPM and speed is DongleJobsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class GaugesJobsTest {
	private StandInDongle mDongle;
	/**
	 * Rebuilt by each test or helper that starts MechMain; picker and returnResult drive its
	 * lifecycle.
	 */
	private ActivityController<MechMain> mController;
	/** The intent of the picker the tab started last. */
	private Intent mPickerIntent;

	@Before
	public void setUp() throws Exception {
		freshApp();
	}

	/**
	 * Also used mid-test to start a new app and dongle after the old ones are closed.
	 */
	private void freshApp() throws Exception {
		mDongle = TripJobsTest.freshApp();
		mDongle.setRpm(2000);
		mDongle.setSpeed(60);
		mDongle.setCoolantTemp(90);
	}

	@After
	public void tearDown() throws Exception {
		mDongle.close();
		// Background writes of this test must not land in the next test's database.
		BackgroundTasks.await();
	}

	@Test
	public void tappingAGaugeSwapsItsPidThroughTheSinglePicker() {
		GaugesTab tab = connectedGaugesTab();

		// Gauge views carry ids from 1 in board order, so id 2 is the second gauge, which is index
		// 1 of board below.
		tab.findViewById(2).findViewById(R.id.dial).performClick();
		PickGaugeActivity picker = picker(tab);
		// The hidden button row marks single-pick mode; the menu's multi-pick mode shows it.
		assertEquals(View.GONE, picker.findViewById(R.id.buttonLayout).getVisibility());
		assertEquals(picker.getString(R.string.pick_gauge_label), TripJobsTest.text(picker, R.id.pick_gauge_label));
		row(picker, 0x05).performClick();
		returnResult(tab, picker);
		mDongle.advance(Duration.ofSeconds(2));

		List<Gauge> gauges = board(tab);
		assertEquals(2, gauges.size());
		assertTrue(gauges.get(1) instanceof HalfDialGauge);
		assertEquals(0x05, gauges.get(1).getPid());
		assertTrue(shown(tab).toString(), shown(tab).contains("[dial] RPM 2000 rpm"));
		assertTrue(shown(tab).toString(), shown(tab).contains("[dial] Coolant 90 \u00b0C"));
		// gauge.pids holds the board's pids in decimal and in order: 0x0C then 0x05 gives "12,5".
		assertEquals("12,5", MechanicApp.getInstance().getPreferences().getString("gauge.pids", null));

		// Swapped again after the board changed and the screen turned: the dongle polls the new
		// pid, not the old one.
		assertTrue(tab.findViewById(1).findViewById(R.id.dial).performLongClick());
		// Item 2 of the dial-type list is "Digital"; this changes the board before the screen
		// turns.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		mController.recreate();
		// recreate replaces MechMain and its tabs, so the tab is fetched again.
		tab = (GaugesTab)TripJobsTest.tab(mController.get(), "gauges");
		((View)board(tab).get(1)).findViewById(R.id.dial).performClick();
		picker = picker(tab);
		row(picker, 0x0F).performClick();
		returnResult(tab, picker);
		mDongle.advance(Duration.ofSeconds(2));
		assertTrue(EcoRouteDevice.getInstance().isReportingPID(0x0F));
		// The replaced pid is dropped from polling, not just hidden.
		assertFalse(EcoRouteDevice.getInstance().isReportingPID(0x05));
	}

	@Test
	public void longPressChangesTheDialType() {
		GaugesTab tab = connectedGaugesTab();

		assertTrue(tab.findViewById(1).findViewById(R.id.dial).performLongClick());
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(menu);
		assertEquals(Arrays.asList("Half dial", "Wide dial", "Digital", "Histogram"), items(menu));
		// Item 2 is "Digital", the third entry of the list checked above.
		shadowOf(menu).clickOnItem(2);
		mDongle.advance(Duration.ofSeconds(2));

		List<Gauge> gauges = board(tab);
		assertTrue(gauges.get(0) instanceof DigitalDialGauge);
		assertEquals(0x0C, gauges.get(0).getPid());
		assertTrue(shown(tab).toString(), shown(tab).contains("[dial] RPM 2000 rpm"));
		// Dial types are kept in the tab's private preferences, in board order: the first gauge is
		// now digital and the second still full.
		assertEquals("DIGITAL,FULL", tab.getPreferences(Activity.MODE_PRIVATE).getString("gauge.types", null));
	}

	@Test
	public void menuGaugesChoosesTheSetWhichSurvivesARestart() throws Exception {
		GaugesTab tab = connectedGaugesTab();

		// clickMenuItem returns true only when the menu handled the item.
		assertTrue(shadowOf((Activity)mController.get()).clickMenuItem(R.string.menu_gauges));
		PickGaugeActivity picker = picker(tab);
		assertEquals(View.VISIBLE, picker.findViewById(R.id.buttonLayout).getVisibility());
		row(picker, 0x05).performClick();
		// OK finishes the picker with the checked set; returnResult asserts it is finishing.
		picker.findViewById(R.id.ok).performClick();
		returnResult(tab, picker);
		mDongle.advance(Duration.ofSeconds(2));
		checkThreeGauges(tab);

		// A new process: the dongle and the app start again from their saved settings.
		mDongle.close();
		mController.pause().stop().destroy();
		freshApp();
		checkThreeGauges(connectedGaugesTab());
	}

	@Test
	public void coolantGaugeShowingWhileTheDongleConnectsFollowsIt() {
		// With the coolant pid saved before MechMain starts, the board shows its coolant gauge
		// before the dongle connects.
		MechanicApp.getInstance().getPreferences().edit().putString("gauge.pids", "12,5").commit();
		mController = Robolectric.buildActivity(MechMain.class).setup();
		TripJobsTest.idle(200);
		GaugesTab tab = (GaugesTab)TripJobsTest.tab(mController.get(), "gauges");
		mDongle.setCoolantTemp(70);
		// The fuel-rate mode pick after the supported-PID walk replaces the polling list.
		mDongle.connectAndIdle(mController.get());
		// The value set before connecting is shown; the later change below proves polling
		// continued after the connection.
		mDongle.advance(Duration.ofSeconds(2));
		assertTrue(shown(tab).toString(), shown(tab).contains("[dial] Coolant 70 \u00b0C"));

		mDongle.setCoolantTemp(95);
		mDongle.advance(Duration.ofSeconds(2));
		assertTrue(shown(tab).toString(), shown(tab).contains("[dial] Coolant 95 \u00b0C"));
	}

	@Test
	public void gaugeFollowsADongleThatReconnectedWhileAnotherTabShowed() {
		MechanicApp.getInstance().getPreferences().edit().putString("gauge.pids", "12,5").commit();
		connectedGaugesTab();
		// The trip tab is shown while the dongle disconnects and reconnects; the gauges tab is
		// only opened afterwards.
		TripJobsTest.tab(mController.get(), "trip");
		mController.get().findViewById(R.id.hd_button).performClick();
		mDongle.advance(Duration.ofSeconds(1));
		mDongle.connectAndIdle(mController.get());
		GaugesTab tab = (GaugesTab)TripJobsTest.tab(mController.get(), "gauges");
		mDongle.setCoolantTemp(77);
		mDongle.advance(Duration.ofSeconds(2));
		assertTrue(shown(tab).toString(), shown(tab).contains("[dial] Coolant 77 \u00b0C"));
	}

	@Test
	public void afterAFirstConnectionTheDisconnectedTabListsTheKnownData() {
		GaugesTab tab = connectedGaugesTab();

		mController.get().findViewById(R.id.hd_button).performClick();
		mDongle.advance(Duration.ofSeconds(1));

		assertEquals(View.GONE, tab.findViewById(R.id.connectedView).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.promoView).getVisibility());
		assertEquals(View.VISIBLE, tab.findViewById(R.id.disconnectedView).getVisibility());
		ListView list = (ListView)tab.findViewById(R.id.vehicle_data_list);
		assertEquals(VehicleData.availableVehicleData().size(), list.getAdapter().getCount());
		// Without this, an empty adapter would pass the size check as 0 == 0.
		assertTrue(list.getAdapter().getCount() > 0);
		VehicleData first = (VehicleData)list.getAdapter().getItem(0);
		// Builds row 0 directly from the adapter, without laying out the list.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(first.getName(), TripJobsTest.text(row, R.id.name));
		assertEquals(first.getDescription(), TripJobsTest.text(row, R.id.description));
	}

	@Test
	public void beforeAnyConnectionThePromoLinkOpensTheProductPage() {
		// No dongle connection is made, so the tab stays in its first-run state.
		mController = Robolectric.buildActivity(MechMain.class).setup();
		TripJobsTest.idle(200);
		Activity tab = TripJobsTest.tab(mController.get(), "gauges");

		assertEquals(View.VISIBLE, tab.findViewById(R.id.promoView).getVisibility());
		assertEquals(View.GONE, tab.findViewById(R.id.disconnectedView).getVisibility());
		tab.findViewById(R.id.promo_link).performClick();

		Intent web = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(tab.getString(R.string.ecoroute_product_url), web.getDataString());
	}

	// ------------------------------------------------------------------

	/** Starts the app, connects the dongle and opens the gauges tab. */
	private GaugesTab connectedGaugesTab() {
		// Idles 200 ms so MechMain and its tabs settle before the dongle connects.
		mController = Robolectric.buildActivity(MechMain.class).setup();
		TripJobsTest.idle(200);
		mDongle.connectAndIdle(mController.get());
		GaugesTab tab = (GaugesTab)TripJobsTest.tab(mController.get(), "gauges");
		mDongle.advance(Duration.ofSeconds(2));
		return tab;
	}

	/** RPM and speed on full dials as before, coolant added on a half dial, all live. */
	private void checkThreeGauges(GaugesTab tab) {
		List<Gauge> gauges = board(tab);
		assertEquals(3, gauges.size());
		List<Integer> pids = new ArrayList<Integer>();
		for (Gauge g : gauges) {
			pids.add(g.getPid());
			// The coolant gauge added through the picker is a half dial; RPM and speed keep their
			// full dials.
			assertTrue(g.toString(), g.getPid() == 0x05 ? g instanceof HalfDialGauge : g instanceof FullDialGauge);
		}
		// Sorted because the check covers which pids are on the board, not their order.
		Collections.sort(pids);
		assertEquals(Arrays.asList(0x05, 0x0C, 0x0D), pids);
		List<String> shown = shown(tab);
		assertTrue(shown.toString(), shown.contains("[dial] RPM 2000 rpm"));
		assertTrue(shown.toString(), shown.contains("[dial] Speed 60 km/h"));
		assertTrue(shown.toString(), shown.contains("[dial] Coolant 90 \u00b0C"));
	}

	/** The picker the tab started for request 2002, built from the started intent. */
	private PickGaugeActivity picker(GaugesTab tab) {
		// Takes the tab's next start-for-result, so each call consumes one picker start.
		ShadowActivity.IntentForResult started = shadowOf((Activity)tab).getNextStartedActivityForResult();
		assertNotNull(started);
		assertEquals(2002, started.requestCode);
		assertEquals(PickGaugeActivity.class.getName(), started.intent.getComponent().getClassName());
		// Kept so returnResult can deliver the result under the same intent.
		mPickerIntent = started.intent;
		// The picker covers the app, which is paused and stopped with its current tab.
		mController.pause().stop();
		return Robolectric.buildActivity(PickGaugeActivity.class, started.intent).setup().get();
	}

	/**
	 * Hands the finished picker's result back to the tab that asked for it, as the platform does
	 * when the app comes back: restarted, the result delivered, then resumed.
	 */
	private void returnResult(GaugesTab tab, PickGaugeActivity picker) {
		assertTrue(picker.isFinishing());
		// Restart comes before the result and resume after it, the order the platform uses when
		// the covering activity finishes.
		mController.restart();
		shadowOf((Activity)tab).receiveResult(mPickerIntent, shadowOf(picker).getResultCode(),
				shadowOf(picker).getResultIntent());
		mController.resume();
	}

	/**
	 * Fills the picker list and returns the checkable view of the row whose VehicleData has the
	 * given pid; if no row has it, the test fails with an AssertionError.
	 */
	static CompoundButton row(PickGaugeActivity picker, int pid) {
		ListView list = (ListView)picker.findViewById(R.id.list);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((VehicleData)list.getItemAtPosition(i)).getPid() == pid) {
				return (CompoundButton)list.getChildAt(i).findViewById(R.id.item);
			}
		}
		throw new AssertionError("no row for pid " + pid);
	}

	private static List<Gauge> board(GaugesTab tab) {
		// The board is whatever gauges sit inside connectedView at the time of the call.
		return Gauges.findGaugesIn((android.view.ViewGroup)tab.findViewById(R.id.connectedView));
	}

	private static List<String> shown(Activity tab) {
		// Collects the visible texts of the tab's whole window, starting from the decor view.
		return ScreenDump.visibleTexts(tab.getWindow().getDecorView(), 0);
	}

	/**
	 * The dialog's list items as strings, in adapter order.
	 */
	private static List<String> items(AlertDialog dialog) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
			out.add(String.valueOf(dialog.getListView().getAdapter().getItem(i)));
		}
		return out;
	}
}
