/*
 * Turns Bluetooth discovery broadcasts into three callbacks for a subclass.
 * makeDiscoveryIntentFilter names the same three actions that onReceive tests, so a receiver
 * registered with it gets only those. onReceive reads each broadcast's action and calls
 * onDeviceFound with the device extra, onDiscoveryStarted or onDiscoveryFinished.
 */
package com.garmin.android.apps.mech;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Receives the Bluetooth discovery broadcasts and hands them to the three callbacks.
 * Register it with {@link #makeDiscoveryIntentFilter()}.
 */
public abstract class BluetoothDiscoveryListener extends BroadcastReceiver {

	public static IntentFilter makeDiscoveryIntentFilter() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		return filter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action falls through every branch and is ignored.
		final String action = intent.getAction();
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			onDeviceFound(device);
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			onDiscoveryStarted();
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			onDiscoveryFinished();
		}
	}

	protected abstract void onDeviceFound(BluetoothDevice device);

	protected abstract void onDiscoveryStarted();

	protected abstract void onDiscoveryFinished();
}
