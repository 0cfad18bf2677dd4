/*
 * Runs the dongle-dependent jobs through MechMain and its real tabs against a StandInDongle:
 * connection setup, live gauges, user and dongle-initiated disconnects, the About screen, reading
 * and clearing trouble codes, code-request resends, and connecting on a UUID broadcast. setUp
 * waits out earlier background work, sets metric display, installs the dongle and then builds
 * MechMain. Tests call connectAndIdle and then check three things: the dongle's heard() log of
 * requests in order, the EcoRouteDevice singleton's state and MechMain's views. Dongle time moves
 * only through advance and step calls, so each action is followed by one.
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
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.mlg.FuelConsumption;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.stubs.ScreenDump;
import com.garmin.android.apps.mech.stubs.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The jobs that need the dongle, through MechMain, its real tabs and the stand-in dongle
 * (stubs/): connecting, live gauges, disconnecting, a dongle shutdown, About and diagnostics.
 */
@RunWith(RobolectricTestRunner.class)
public class DongleJobsTest {

    private StandInDongle mDongle;
    private MechMain mMain;

    @Before
    public void setUp() throws Exception {
        // Waits for work left by an earlier test before its preferences are changed.
        BackgroundTasks.await();
        // Metric mode is what makes the gauges test expect "100 km/h".
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("display.mode", "metric").commit();
        // The dongle is installed before MechMain is built.
        mDongle = StandInDongle.install();
        mMain = Robolectric.buildActivity(MechMain.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        mDongle.close();
        // Background writes of this test must not land in the next test's database.
        BackgroundTasks.await();
    }

    @Test
    public void connectsThroughStatusProtocolScanReconnectAndSupportedPidWalk() {
        mDongle.connectAndIdle(mMain);

        EcoRouteDevice device = EcoRouteDevice.getInstance();
        assertTrue(device.isConnected());
        assertEquals("Disconnect", text(R.id.hd_button));
        // Setup mode on the first connection: a scan, then the dongle drops the link and the app
        // connects again.
        assertEquals(2, mDongle.getConnectionCount());
        List<String> heard = mDongle.heard();
        // Everything after the scan belongs to the second connection.
        int scan = heard.indexOf("scan");
        assertTrue(heard.toString(), scan > heard.indexOf("status"));
        List<String> second = heard.subList(scan + 1, heard.size());
        assertTrue(heard.toString(), second.contains("product data") && second.contains("status"));
        // indexOf gives -1 for a request never heard, so a missing "list 20" fails this check. A
        // missing "list 00,01,03,12" alone would still pass.
        assertTrue(heard.toString(), second.indexOf("list 20") > second.indexOf("list 00,01,03,12"));
        assertTrue(heard.toString(), second.indexOf("list 40") > second.indexOf("list 20"));
        assertEquals("OBD Stand-in", device.getProductData().getName());
        assertEquals(1, device.getObdProtocol());
        // The vehicle has a MAF sensor, so the fuel rate comes from it.
        assertEquals(FuelConsumption.AirflowCalcMode.MafRateDirect, FuelConsumption.currentCalcMode());
        assertTrue(device.isReportingPID(0x10));
        // The bonded dongle needed no discovery, so another app's discovery leaves the link alone.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        // 50 ms is enough for the broadcast to be handled; the link must still be up afterwards.
        mDongle.advance(Duration.ofMillis(50));
        assertTrue(device.isConnected());
    }

    @Test
    public void gaugesTabShowsTheVehiclesRpmAndSpeed() {
        mDongle.setRpm(3000);
        mDongle.setSpeed(100);
        mDongle.connectAndIdle(mMain);

        mMain.getTabHost().setCurrentTabByTag("gauges");
        // Two seconds of polling lets the switched-to tab receive values to draw.
        mDongle.advance(Duration.ofSeconds(2));

        // Reads the texts of the tab activity shown inside MechMain, not MechMain's own window.
        List<String> texts = ScreenDump.visibleTexts(
                mMain.getLocalActivityManager().getCurrentActivity().getWindow().getDecorView(), 0);
        assertTrue(texts.toString(), texts.contains("[dial] RPM 3000 rpm"));
        assertTrue(texts.toString(), texts.contains("[dial] Speed 100 km/h"));
    }

    @Test
    public void hdButtonDisconnects() {
        mDongle.connectAndIdle(mMain);

        mMain.findViewById(R.id.hd_button).performClick();
        mDongle.advance(Duration.ofSeconds(1));

        assertFalse(EcoRouteDevice.getInstance().isConnected());
        assertFalse(mDongle.isLinkUp());
        assertEquals("Connect", text(R.id.hd_button));
        // A disconnect the user asked for is not reported as a lost connection.
        assertEquals("", text(R.id.errorBarText));
    }

    @Test
    public void dongleShutdownShowsAToastAndStopsTheTrip() {
        mDongle.setSpeed(50);
        mDongle.connectAndIdle(mMain);
        // The trip is started with the vehicle moving at 50 and is confirmed active before the
        // shutdown.
        mMain.findViewById(R.id.trip_start_stop).performClick();
        mDongle.advance(Duration.ofSeconds(2));
        assertTrue(MechanicApp.getInstance().isTripActive());

        mDongle.shutdown();
        // step delivers the shutdown message; the advance then lets the app react to the dropped
        // link.
        mDongle.step();
        mDongle.advance(Duration.ofSeconds(1));

        assertEquals(mMain.getString(R.string.device_shutdown), ShadowToast.getTextOfLatestToast());
        assertFalse(MechanicApp.getInstance().isTripActive());
        assertFalse(EcoRouteDevice.getInstance().isConnected());
        assertEquals("Connect", text(R.id.hd_button));
    }

    @Test
    public void aboutShowsTheDonglesNameVersionProtocolAndFuelRateMode() {
        mDongle.setProductData("Test Dongle", "3.21");
        mDongle.connectAndIdle(mMain);

        shadowOf((Activity) mMain).clickMenuItem(R.string.menu_about);
        Intent about = shadowOf((Activity) mMain).getNextStartedActivity();
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();

        // device_status shows the product name and version on two lines.
        assertEquals("Test Dongle\n3.21", ((TextView) activity.findViewById(R.id.device_status)).getText().toString());
        String vehicle = ((TextView) activity.findViewById(R.id.vehicle_status)).getText().toString();
        // Only the start of the fuel-rate line is fixed; the MAF check covers the rest.
        assertTrue(vehicle, vehicle.startsWith("OBD protocol: ISO 9141-2\nFuel rate: calculated from "));
        assertTrue(vehicle, vehicle.contains("MAF"));
    }

    @Test
    public void diagnosticsGetTheCodesAndClearThem() {
        mDongle.setTroubleCodes("P0133", "P0014", "U0046", "C0123");
        mDongle.connectAndIdle(mMain);

        shadowOf((Activity) mMain).clickMenuItem(R.string.menu_vehicle_diag);
        VehicleDiagActivity diag = Robolectric.buildActivity(VehicleDiagActivity.class,
                shadowOf((Activity) mMain).getNextStartedActivity()).setup().get();
        // Lets the status reply arrive, which decides whether Get codes is enabled.
        mDongle.advance(Duration.ofMillis(500));
        // PID 01 reports four codes with the check-engine light on.
        assertTrue(diag.findViewById(R.id.get_codes).isEnabled());

        diag.findViewById(R.id.get_codes).performClick();
        mDongle.advance(Duration.ofMillis(500));
        ListView list = (ListView) diag.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Compared as a set because the list comes in no set order.
        Set<String> shown = new HashSet<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
        assertEquals(new HashSet<String>(Arrays.asList("P0133", "P0014", "U0046", "C0123")), shown);

        diag.findViewById(R.id.reset_cel).performClick();
        // Clearing asks first; the latest dialog is that confirmation.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        mDongle.advance(Duration.ofMillis(500));

        assertTrue(mDongle.getTroubleCodes().isEmpty());
        assertFalse(EcoRouteDevice.getInstance().getDTCStatus().isCheckEngineLightOn());
        // With no codes left and the light off, Get codes is disabled again.
        assertFalse(diag.findViewById(R.id.get_codes).isEnabled());
        // No "clear failed" dialog: the light went off.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == confirm);
    }

    @Test
    public void codeRequestRepeatsOncePerTickUntilAllFiveCodesArrive() {
        mDongle.setTroubleCodes("P0133", "P0014", "U0046", "C0123", "P0300");
        mDongle.connectAndIdle(mMain);
        shadowOf((Activity) mMain).clickMenuItem(R.string.menu_vehicle_diag);
        VehicleDiagActivity diag = Robolectric.buildActivity(VehicleDiagActivity.class,
                shadowOf((Activity) mMain).getNextStartedActivity()).setup().get();
        mDongle.advance(Duration.ofMillis(500));

        // Unanswered requests make the app resend; the count starts after everything heard so far.
        mDongle.setCodesAnswered(false);
        int before = mDongle.heard().size();
        diag.findViewById(R.id.get_codes).performClick();
        mDongle.advance(Duration.ofMillis(16000));
        List<String> heard = mDongle.heard();
        // The first request and one resend every 5 s.
        assertEquals(4, java.util.Collections.frequency(heard.subList(before, heard.size()), "single 03/FF"));

        mDongle.setCodesAnswered(true);
        // Once answered, one more 5 s tick resends and delivers all five codes.
        mDongle.advance(Duration.ofMillis(5000));
        ListView list = (ListView) diag.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void uuidBroadcastConnectsWithoutWaitingForTheFallback() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("show.warning", false).putBoolean("show.tips", false).commit();
        mMain.findViewById(R.id.hd_button).performClick();
        mDongle.advance(Duration.ofMillis(1500));
        // Still connecting after 1.5 s: the link is not up before the broadcast.
        assertEquals(EcoRouteDevice.State.CONNECTING, EcoRouteDevice.getInstance().getState());

        android.bluetooth.BluetoothDevice dongle = android.bluetooth.BluetoothAdapter.getDefaultAdapter()
                .getRemoteDevice(StandInDongle.ADDRESS);
        // The broadcast carries the bonded dongle's device and a service UUID list, as the
        // platform sends after an SDP query.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_UUID)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, dongle)
                .putExtra(android.bluetooth.BluetoothDevice.EXTRA_UUID, new android.os.Parcelable[] {
                        new android.os.ParcelUuid(java.util.UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")) }));
        mDongle.advance(Duration.ofMillis(1000));
        // Up within 1 s of the broadcast.
        assertTrue(mDongle.isLinkUp());
    }

    /**
     * Reads a TextView of MechMain by id.
     */
    private String text(int id) {
        return ((TextView) mMain.findViewById(id)).getText().toString();
    }
}
