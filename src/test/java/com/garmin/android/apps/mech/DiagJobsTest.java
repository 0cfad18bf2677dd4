/*
 * Drives VehicleDiagActivity under Robolectric against a StandInDongle. It checks the self-test
 * status panel, the description dialog for a tapped code, the share chooser, the CSV export, and
 * that code requests stop once the screen is destroyed. Each test gets a fresh app and dongle from
 * TripJobsTest.freshApp. openDiag connects the dongle through MechMain and opens diagnostics from
 * its menu, keeping the controller in mDiagController so tests can recreate or destroy the screen.
 * codesShown also loads trouble codes and presses Get codes first. Dongle replies only arrive as
 * mDongle.advance moves it on, so every click is followed by an explicit advance.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.ListView;

import com.garmin.android.apps.mech.api.db.DiagCodeTable;
import com.garmin.android.apps.mech.model.DiagCode;
import com.garmin.android.apps.mech.stubs.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

/**
 * Job 21, the rest of vehicle diagnostics: the status panel, a code's description, sharing and
 * exporting the codes (getting and clearing them are in DongleJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class DiagJobsTest {

	/**
	 * Expected description of P0133, compared verbatim against the dialog message, the shared text
	 * and the quoted CSV field.
	 */
	private static final String P0133 = "O2 Sensor Circuit Slow Response (Bank 1 Sensor 1)";

	private StandInDongle mDongle;
	/**
	 * Set by openDiag and null before it; tests use it to recreate or destroy the screen they
	 * opened.
	 */
	private ActivityController<VehicleDiagActivity> mDiagController;

	@Before
	public void setUp() throws Exception {
		mDongle = TripJobsTest.freshApp();
	}

	@After
	public void tearDown() throws Exception {
		// The dongle is closed first, then pending background work is awaited, so nothing from
		// this test is still running when the next one starts.
		mDongle.close();
		BackgroundTasks.await();
	}

	@Test
	public void statusPanelShowsTheMonitorsFuelSystemAndSecondaryAir() {
		VehicleDiagActivity diag = openDiag();

		ListView tests = (ListView)diag.findViewById(R.id.self_test_list);
		// Robolectric lays out no list rows by itself; without populateItems getChildCount stays 0
		// and the loop below would build an empty string.
		shadowOf(tests).populateItems();
		// The stand-in's PID 01 reply: misfire, fuel system, components, catalyst, evaporative
		// system and both oxygen sensor tests are available and complete; the others are not.
		assertEquals(11, tests.getAdapter().getCount());
		// Builds one "name=checked;" entry per row in adapter order, so the expected string pins
		// both the order and each row's complete flag.
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < tests.getChildCount(); i++) {
			shown.append(TripJobsTest.text(tests.getChildAt(i), R.id.name)).append('=')
					.append(((CheckBox)tests.getChildAt(i).findViewById(R.id.complete)).isChecked()).append(';');
		}
		assertEquals("Misfire=true;Fuel system=true;Components=true;Catalyst=true;Heated catalyst=false;"
				+ "Evaporative system=true;Secondary air system=false;A/C refrigerant=false;Oxygen sensor=true;"
				+ "Oxygen sensor heater=true;EGR system=false;", shown.toString());
		assertEquals("Closed loop, using oxygen sensors", TripJobsTest.text(diag, R.id.fuel_sys_status));
		assertEquals("Upstream of the catalytic converter", TripJobsTest.text(diag, R.id.sec_air_status));
	}

	@Test
	public void tappingACodeShowsItsDescription() throws Exception {
		VehicleDiagActivity diag = codesShown("P0133", "U0046");
		ListView list = (ListView)diag.findViewById(android.R.id.list);
		// The list comes in no set order.
		int known = "P0133".equals(TripJobsTest.text(list.getChildAt(0), R.id.name)) ? 0 : 1;

		// Clicks the row whose name is P0133; the position and id passed are the same index.
		list.performItemClick(list.getChildAt(known), known, known);
		// The description is fetched as a background task, so the dialog only exists after the
		// await.
		BackgroundTasks.await();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("P0133", shadowOf(dialog).getTitle().toString());
		assertEquals(P0133, shadowOf(dialog).getMessage().toString());
		// The standard descriptions are not custom; the manufacturer's (P1xxx) are.
		DiagCodeTable table = MechanicApp.getInstance().getDb().getTable(DiagCode.class);
		// Looked up with a null locale, the same row the dialog text came from.
		assertFalse(table.findFirstByNameAndLocale("P0133", null).isCustom());
		assertTrue(table.findFirstByNameAndLocale("P1000", null).isCustom());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click on the positive button dismiss the dialog before the next click.
		TripJobsTest.idle(0);

		// The other code has no description. Robolectric's showDialog calls onPrepareDialog only
		// for a dialog it creates (Android calls it on every show), so the kept one is dropped.
		diag.removeDialog(105);
		// 1 - known picks the other row: known 0 gives row 1, known 1 gives row 0.
		list.performItemClick(list.getChildAt(1 - known), 1 - known, 1 - known);
		BackgroundTasks.await();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("U0046", shadowOf(dialog).getTitle().toString());
		assertEquals("No description found for code U0046", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void aDescriptionLookedUpDuringARotationShowsOnTheNewScreen() throws Exception {
		VehicleDiagActivity diag = codesShown("P0133");
		ListView list = (ListView)diag.findViewById(android.R.id.list);

		list.performItemClick(list.getChildAt(0), 0, 0);
		// Recreated right after the click and before the await, so the lookup finishes while the
		// first activity is gone and must reach the new one.
		mDiagController.recreate();
		BackgroundTasks.await();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Identity check: the dialog must belong to the recreated activity, not the destroyed one.
		assertTrue(dialog.getOwnerActivity() == mDiagController.get());
		assertEquals(P0133, shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void shareSendsTheCodesWithTheirDescriptionsThroughAChooser() throws Exception {
		VehicleDiagActivity diag = codesShown("P0133", "U0046");

		diag.onOptionsItemSelected(menuItem(diag, R.string.menuitem_diag_dtc_share_codes));
		BackgroundTasks.await();

		// The menu item starts the chooser directly, so it is the next started activity.
		Intent chooser = shadowOf((Activity)diag).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share codes using", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Vehicle diagnostic codes", send.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.startsWith("Diagnostic codes read from the vehicle:\n\n"));
		assertTrue(body, body.contains("\nP0133: " + P0133));
		assertTrue(body, body.contains("\nU0046: No description available"));
		// Header, blank line and one line per code: "header\n\nP0133: ...\nU0046: ..." splits into
		// 4 parts, and a trailing newline would not change this because split drops trailing empty
		// strings.
		assertEquals(body, 4, body.split("\n").length);
	}

	@Test
	public void exportWritesTheCodesToTheCsvAfterConfirming() throws Exception {
		VehicleDiagActivity diag = codesShown("P0133", "U0046");
		// Deleted first so the file read below holds only this export; on a first run there is
		// nothing to delete.
		File csv = new File(AppConstants.APP_DIR, "export/diagnostic_codes.csv");
		csv.delete();

		diag.onOptionsItemSelected(menuItem(diag, R.string.export));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The message names the full path as File.toString prints it.
		assertEquals("Export to " + csv + "?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// idle(0) runs the click handler; the await then lets the background write finish before
		// the file is read.
		TripJobsTest.idle(0);
		BackgroundTasks.await();

		String text = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.startsWith("code,description\n") && text.endsWith("\n"));
		assertTrue(text, text.contains("\nP0133,\"" + P0133 + "\"\n"));
		// The CSV wording for a code with no description differs from the share text's "No
		// description available".
		assertTrue(text, text.contains("\nU0046,\"No description found for code U0046\"\n"));
		// Header plus two rows gives 3; the final "\n" adds no part because split drops trailing
		// empty strings.
		assertEquals(text, 3, text.split("\n").length);
		assertEquals("2 records exported", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void codeRequestsStopWhenTheScreenCloses() {
		VehicleDiagActivity diag = openDiag();
		// With codes left unanswered, the request stays pending and, as DongleJobsTest shows, is
		// resent every 5 s.
		mDongle.setCodesAnswered(false);
		diag.findViewById(R.id.get_codes).performClick();
		mDongle.advance(Duration.ofMillis(500));

		mDiagController.pause().stop().destroy();
		// Only requests heard after the destroy are counted; earlier sends and resends are
		// excluded by the sublist.
		int before = mDongle.heard().size();
		// 11 s spans two of the 5 s resend ticks, so a surviving poll would show up at least
		// twice.
		mDongle.advance(Duration.ofMillis(11000));
		List<String> heard = mDongle.heard();
		assertEquals(0, Collections.frequency(heard.subList(before, heard.size()), "single 03/FF"));
	}

	/**
	 * Starts MechMain, connects and idles the dongle, then builds VehicleDiagActivity from the
	 * intent the menu click started. It advances the dongle 500 ms so the screen's first exchange
	 * is done before the caller reads it.
	 */
	private VehicleDiagActivity openDiag() {
		MechMain main = TripJobsTest.start();
		mDongle.connectAndIdle(main);
		shadowOf((Activity)main).clickMenuItem(R.string.menu_vehicle_diag);
		mDiagController = Robolectric.buildActivity(VehicleDiagActivity.class,
				shadowOf((Activity)main).getNextStartedActivity()).setup();
		mDongle.advance(Duration.ofMillis(500));
		return mDiagController.get();
	}

	/** Diagnostics with the given codes listed (Get codes pressed). */
	private VehicleDiagActivity codesShown(String... codes) {
		// Codes are set before the screen opens, so the status read on opening already reports
		// them and Get codes is enabled.
		mDongle.setTroubleCodes(codes);
		VehicleDiagActivity diag = openDiag();
		diag.findViewById(R.id.get_codes).performClick();
		mDongle.advance(Duration.ofMillis(500));
		// Fills the code list's rows so callers can read and click them.
		shadowOf((ListView)diag.findViewById(android.R.id.list)).populateItems();
		return diag;
	}

	/** The options menu item as the menu offers it: it must be there and enabled. */
	private static MenuItem menuItem(Activity activity, int id) {
		// onPrepareOptionsMenu runs after onCreateOptionsMenu, so the enabled state checked below
		// is the one the user would see. A missing item fails the test with a NullPointerException
		// at isEnabled.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(id);
		assertTrue(item.isEnabled());
		return item;
	}
}
