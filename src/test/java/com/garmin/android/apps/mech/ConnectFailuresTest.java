/*
 * Covers the connection failures in MechMain against one shared EcoRouteDevice, whose state each
 * test reads through getState. Every test starts from TripJobsTest.freshApp and builds the main
 * screen with TripJobsTest.start. The helpers broadcast and dongleSends post one event and then
 * idle the looper, so its handlers have run before the next assert. tearDown closes the dongle and
 * waits for background work, so no connection or task carries over to the next test.
 */
package com.garmin.android.apps.mech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.garmin.android.apps.mech.device.DefaultConnectionListener;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.response.ResponseFactory;
import com.garmin.android.apps.mech.device.util.PacketMaker;
import com.garmin.android.apps.mech.stubs.StandInDongle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.UUID;

/**
 * Job 2's failure paths in MechMain: Bluetooth off, nothing found, connect failed, protocol scan
 * failed and an unknown command result. The stand-in dongle cannot fail, so the tests drive
 * Robolectric's Bluetooth shadows and broadcasts, or hand the app a dongle reply as its reader
 * thread does.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectFailuresTest {

	private StandInDongle mDongle;
	private BluetoothAdapter mAdapter;

	@Before
	public void setUp() throws Exception {
		mDongle = TripJobsTest.freshApp();
		// The default adapter is the one whose shadow the tests turn on and off.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@After
	public void tearDown() throws Exception {
		mDongle.close();
		BackgroundTasks.await();
	}

	@Test
	public void bluetoothOffAsksOnceToEnableItThenSearchesAndConnects() {
		shadowOf(mAdapter).setEnabled(false);
		MechMain main = TripJobsTest.start();
		ShadowActivity shadow = shadowOf((Activity)main);

		main.findViewById(R.id.hd_button).performClick();
		// The enable request and its request code are what receiveResult answers further down.
		ShadowActivity.IntentForResult ask = shadow.getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
		assertEquals(1001, ask.requestCode);
		// A second press while the question is open does not ask again.
		main.findViewById(R.id.hd_button).performClick();
		assertNull(shadow.getNextStartedActivityForResult());

		// Turned on before the OK result arrives, as happens when the user agrees.
		shadowOf(mAdapter).setEnabled(true);
		shadow.receiveResult(ask.intent, Activity.RESULT_OK, null);
		// An OK result goes straight to device discovery.
		assertEquals(EcoRouteDevice.State.DISCOVERING, EcoRouteDevice.getInstance().getState());
		mDongle.connectAndIdle(main);
		assertTrue(EcoRouteDevice.getInstance().isConnected());
	}

	@Test
	public void discoveryWithoutTheDongleShowsNothingFound() {
		// With no paired devices, discovery is the only way to find the dongle.
		shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>());
		MechMain main = TripJobsTest.start();

		main.findViewById(R.id.hd_button).performClick();
		assertTrue(mAdapter.isDiscovering());
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		// The connect button stays disabled while the search runs.
		assertFalse(main.findViewById(R.id.hd_button).isEnabled());
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Looking for the OBD-II adapter…", shadowOf(progress).getMessage().toString());
		// The device found here is not taken as the adapter, so discovery ends with "Adapter not
		// found".
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE,
				mAdapter.getRemoteDevice("00:11:22:33:44:66")));
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Adapter not found", shadowOf(dialog).getTitle().toString());
		// The search progress dialog is closed when the result dialog shows.
		assertFalse(progress.isShowing());
		assertEquals("Connect", TripJobsTest.text(main, R.id.hd_button));
		assertTrue(main.findViewById(R.id.hd_button).isEnabled());
	}

	@Test
	public void failedConnectToAFoundDongleOffersTryAgain() throws Exception {
		shadowOf(mAdapter).setBondedDevices(new HashSet<BluetoothDevice>());
		BluetoothDevice dongle = mAdapter.getRemoteDevice(StandInDongle.ADDRESS);
		// Robolectric hands out one socket for every device; a closed one refuses to connect. The
		// app's fallback socket (createRfcommSocket) fails while Bluetooth is off.
		dongle.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close();
		MechMain main = TripJobsTest.start();

		main.findViewById(R.id.hd_button).performClick();
		broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dongle));
		// Bluetooth is off during the connect attempts, so the fallback socket fails too.
		shadowOf(mAdapter).setEnabled(false);
		// 1 s before connecting, 8 s waiting for the UUID, then the connect attempts.
		mDongle.advance(Duration.ofSeconds(10));
		// Turned back on so the retry below can start discovery.
		shadowOf(mAdapter).setEnabled(true);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Connection failed", shadowOf(dialog).getTitle().toString());
		assertEquals("Could not connect to the OBD-II adapter.", shadowOf(dialog).getMessage().toString());
		assertEquals("Connect", TripJobsTest.text(main, R.id.hd_button));
		assertTrue(main.findViewById(R.id.hd_button).isEnabled());

		// "Try again" starts a new search.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TripJobsTest.idle(0);
		assertTrue(mAdapter.isDiscovering());
		// On a retry the found dongle is connected at once.
		broadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, dongle));
		assertEquals(EcoRouteDevice.State.CONNECTING, EcoRouteDevice.getInstance().getState());
	}

	@Test
	public void failedProtocolScanShowsItsDialog() {
		MechMain main = TripJobsTest.start();
		main.findViewById(R.id.hd_button).performClick();
		// Polls in 50 ms steps for up to 20 s and stops as soon as the protocol scan begins.
		for (int i = 0; i < 400 && EcoRouteDevice.getInstance().getState() != EcoRouteDevice.State.PROTO_SCAN; i++) {
			mDongle.advance(Duration.ofMillis(50));
		}
		assertEquals(EcoRouteDevice.State.PROTO_SCAN, EcoRouteDevice.getInstance().getState());

		// Kept so the test can check this progress dialog closes when the failure dialog opens.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		// A reply the app takes as a failed scan, as the dialog title below shows.
		dongleSends(0xA1, 0x00);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Protocol scan failed", shadowOf(dialog).getTitle().toString());
		assertFalse(progress.isShowing());
		assertEquals("Connect", TripJobsTest.text(main, R.id.hd_button));
		assertTrue(main.findViewById(R.id.hd_button).isEnabled());
	}

	@Test
	public void unknownCommandResultDisconnectsAndOffersReconnect() {
		MechMain main = TripJobsTest.start();
		mDongle.connectAndIdle(main);

		// A known failure (timeout) only shows in the error bar.
		dongleSends(0x01, 0x03);
		assertTrue(EcoRouteDevice.getInstance().isConnected());
		// The failure number in the error bar is the reply's second value, 3.
		assertTrue(TripJobsTest.text(main, R.id.errorBarText).startsWith("Command failed (3): "));

		// A result value the app does not know ends the connection.
		dongleSends(0x01, 0x07);
		// Half a second lets the disconnect and its dialog run.
		mDongle.advance(Duration.ofMillis(500));
		assertFalse(EcoRouteDevice.getInstance().isConnected());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Connection error", shadowOf(dialog).getTitle().toString());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TripJobsTest.idle(0);
		// Reconnect starts a new search.
		assertEquals(EcoRouteDevice.State.DISCOVERING, EcoRouteDevice.getInstance().getState());
		mDongle.connectAndIdle(main);
		assertEquals(3, mDongle.getConnectionCount());
	}

	@Test
	public void cancellingTheProgressStopsTheConnectAndTheScan() {
		MechMain main = TripJobsTest.start();
		main.findViewById(R.id.hd_button).performClick();
		// 1 s before connecting; then the wait for the UUID, which the user cancels.
		mDongle.advance(Duration.ofMillis(1500));
		assertEquals(EcoRouteDevice.State.CONNECTING, EcoRouteDevice.getInstance().getState());
		// Cancelling the progress dialog stops the connect attempt that is waiting.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// Ten seconds is past the UUID wait; the link never comes up.
		mDongle.advance(Duration.ofSeconds(10));
		assertFalse(mDongle.isLinkUp());
		assertEquals(EcoRouteDevice.State.DISCONNECTED, EcoRouteDevice.getInstance().getState());

		main.findViewById(R.id.hd_button).performClick();
		for (int i = 0; i < 400 && EcoRouteDevice.getInstance().getState() != EcoRouteDevice.State.PROTO_SCAN; i++) {
			mDongle.advance(Duration.ofMillis(50));
		}
		// This time the cancel comes during the protocol scan.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		TripJobsTest.idle(0);
		// Lets the dongle read what the app sent when the scan was cancelled.
		mDongle.step();
		// The dongle's record of received packets must include the one sent when the scan is
		// cancelled.
		assertTrue(mDongle.heard().toString(), mDongle.heard().contains("BD [9]"));
	}

	@Test
	public void aListenerMaySendAsSoonAsItHearsOfTheConnection() {
		final EcoRouteDevice device = EcoRouteDevice.getInstance();
		device.addConnectionListener(new DefaultConnectionListener() {
			@Override
			public void onConnected(BluetoothSocket socket) {
				try {
					// requestDeviceStatus declares IOException. It is rethrown as an
					// AssertionError, so a failed send is not silently dropped.
					device.requestDeviceStatus();
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		});
		// No main activity: the listener runs on the connect thread.
		device.startDeviceSearch();
		// Connects to the dongle directly, without a discovery broadcast.
		device.connectTo(mAdapter.getRemoteDevice(StandInDongle.ADDRESS));
		// Nine seconds covers the 1 s delay before connecting and the 8 s wait for the UUID.
		mDongle.advance(Duration.ofSeconds(9));
		// The dongle heard the status request sent from inside onConnected.
		assertTrue(mDongle.heard().toString(), mDongle.heard().contains("status"));
	}

	private static void broadcast(Intent intent) {
		// The idle lets the registered receivers run before the caller asserts.
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		TripJobsTest.idle(0);
	}

	/** A reply from the dongle, handed to the app as its reader thread hands it over. */
	private static void dongleSends(int... payload) {
		// The handler field is private, so it is read through reflection.
		Handler handler = ReflectionHelpers.getField(EcoRouteDevice.getInstance(), "mDeviceDataHandler");
		// Builds a packet from the payload with PacketMaker, parses it with ResponseFactory and
		// posts it to the device's handler as a message, as the reader thread posts replies.
		handler.obtainMessage(1002, ResponseFactory.fromData(PacketMaker.toIntPacket(0xBD, payload))).sendToTarget();
		// Runs the handler at once, so the app has acted on the reply when this returns.
		TripJobsTest.idle(0);
	}
}
