/*
 * Implements every EcoRoute connection callback as an empty method, so a subclass overrides only
 * the events it cares about and the rest are ignored.
 */
package com.garmin.android.apps.mech.device;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Default connection listener that implements all the listener methods with
 * empty implementations.
 */
public class DefaultConnectionListener implements EcoRouteDevice.ConnectionListener
{
	@Override
	public void onDeviceFound(BluetoothDevice device)
	{
		/* Unimplemented */
	}

	@Override
	public void onConnected(BluetoothSocket socket)
	{
		/* Unimplemented */
	}

	/**
	 * Swallows the failure; a subclass that needs to report connection errors must override this.
	 */
	@Override
	public void onConnectException(Throwable exc)
	{
		/* Unimplemented */
	}

	/**
	 * A lost connection goes unnoticed here unless a subclass overrides it.
	 */
	@Override
	public void onConnectionLost(Throwable t)
	{
		/* Unimplemented */
	}

	@Override
	public void onEcoRouteAccessoryFound(BluetoothDevice dongle)
	{
		/* Unimplemented */
	}

	@Override
	public void onDiscoveryFinished(BluetoothDevice dongle)
	{
		/* Unimplemented */
	}

	@Override
    public void onDiscoveryStarted()
    {
		/* Unimplemented */
    }

	@Override
	public void onPairedAccessoryFound(BluetoothDevice dongle)
	{
		/* Unimplemented */
	}

	@Override
    public void onRequestBluetoothEnable() {
		/* Unimplemented */
    }

	@Override
	public void onConnectStart() 
	{
		/* Unimplemented */
	}

	@Override
	public void onDiscoveryCanceled() 
	{
		/* Unimplemented */
	}

	/**
	 * Shutdown notices are dropped unless a subclass overrides this.
	 */
	@Override
	public void onDeviceShutdown() {
		/* Unimplemented */		
	}
}
