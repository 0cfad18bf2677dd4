/*
 * Listens for incoming RFCOMM connections under a service record for the given UUID and hands each
 * accepted socket to a subclass. The constructor registers the listener. If that fails, the server
 * socket stays null and run exits at once. Otherwise run blocks in accept, calling onConnected for
 * each socket on this thread, until accept throws, which closing the socket through cancel also
 * causes.
 */
package com.garmin.android.apps.mech.device.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public abstract class ServerAcceptThread extends Thread {

  private static final String TAG = ServerAcceptThread.class.getSimpleName();

  private final BluetoothServerSocket mServerSocket;
  private final BluetoothAdapter mBluetoothAdapter;
  private final UUID mUuid;

  public ServerAcceptThread(BluetoothAdapter adapter, UUID uuid) {
    super(TAG);
    mBluetoothAdapter = adapter;
    mUuid = uuid;

    BluetoothServerSocket tmp = null;
    try {
      // The service record is named after this class's simple name.
      tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(TAG, mUuid);
    } catch (IOException e) {
      e.printStackTrace();
    }
    mServerSocket = tmp;
  }

  @Override
  public void run() {
    Log.v(TAG, "BEGIN server accept thread");
    // Renames the thread to the concrete subclass's name, replacing the TAG given to super.
    setName(this.getClass().getSimpleName());

    BluetoothSocket socket = null;
    while (mServerSocket != null) {
      try {
        socket = mServerSocket.accept();
        Log.v(TAG, "socket=" + socket);
        if (socket != null) {
          // No further connection is accepted until onConnected returns.
          onConnected(socket, socket.getRemoteDevice());
        }
      } catch (IOException e) {
        Log.e(TAG, "Server accept() failed", e);
        // Any accept failure ends the thread. No retry is made.
        break;
      }
    }
  }

  public void cancel() {
    if (mServerSocket != null) {
      try {
        mServerSocket.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  public abstract void onConnected(BluetoothSocket socket, BluetoothDevice remoteDevice);
}
