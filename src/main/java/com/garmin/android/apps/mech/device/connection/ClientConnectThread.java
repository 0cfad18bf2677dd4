/*
 * Opens an RFCOMM client connection to one device on its own thread and reports progress through
 * three callbacks that a subclass supplies. run calls onConnectStart and first tries a socket
 * bound to the UUID's service record. If that fails, it falls back to a createRfcommSocket(int)
 * method looked up by reflection on channel 1, giving each strategy RETRY_TRESHOLD attempts and
 * pausing RETRY_WAIT ms after each failure. When neither path connects, or setup itself throws,
 * onConnectException receives the error.
 */
package com.garmin.android.apps.mech.device.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.lang.reflect.Method;
import java.util.UUID;

public abstract class ClientConnectThread extends Thread {

  /**
   * Attempts per strategy, so run makes at most four connect attempts in total.
   */
  private static final int RETRY_TRESHOLD = 2;
  /**
   * Pause in milliseconds after each failed attempt, before the cancel flag is checked.
   */
  private static final long RETRY_WAIT = 120;

  private static final String TAG = ClientConnectThread.class.getSimpleName();

  private final BluetoothDevice mDevice;
  private final UUID mUuid;
  private BluetoothSocket mSocket;
  /**
   * Cleared by cancelConnect and read only after a failed attempt's pause.
   */
  private boolean mContinue;

  public ClientConnectThread(BluetoothDevice device, UUID uuid) {
    super(TAG);
    mDevice = device;
    mUuid = uuid;
    mSocket = null;
    mContinue = true;
  }

  @Override
  public void run() {
    try {
      onConnectStart();

      boolean connected = false;

      // try to connect normally first
      for (int i = 0; i < RETRY_TRESHOLD; i++) {
        try {
          mSocket = mDevice.createRfcommSocketToServiceRecord(mUuid);
          mSocket.connect();
          connected = true;
          // onConnected runs on this thread, and the break stops any further retries.
          onConnected(mSocket);
          break;
        } catch (Exception e) {
          e.printStackTrace();
          cancel(); // close the failed socket before the next one replaces it
          Thread.sleep(RETRY_WAIT);
          if (!mContinue) {
            return;
          }
        }
      }

      if (!connected) {
        Class<?> clazz = mDevice.getClass();
        // If the method is absent, getMethod throws, and the outer catch reports it through
        // onConnectException.
        Method m = clazz.getMethod("createRfcommSocket", int.class);

        for (int i = 0; i < RETRY_TRESHOLD; i++) {
          try {
            mSocket = (BluetoothSocket) m.invoke(mDevice, 1);
            mSocket.connect();
            connected = true;
            onConnected(mSocket);
            break;
          } catch (Exception e2) {
            e2.printStackTrace();
            cancel(); // close the failed socket before the next one replaces it
            Thread.sleep(RETRY_WAIT);
            if (!mContinue) {
              return;
            }
          }
        }

      }

      if (!connected) {
        onConnectException(new Exception("Failed to connect"));
      }

    } catch (Exception e) {
      e.printStackTrace();
      onConnectException(e);
    }
  }

  /**
   * This does not interrupt a connect in progress. If that attempt then succeeds, onConnected is
   * still called.
   */
  public synchronized void cancelConnect() {
    mContinue = false;
  }

  /**
   * Closes whichever socket was created last and swallows every error, including the one thrown
   * when no socket exists yet.
   */
  public void cancel() {
    try {
      mSocket.close();
    } catch (Exception e) {

    }
  }

  public abstract void onConnectStart();

  public abstract void onConnected(BluetoothSocket socket);

  public abstract void onConnectException(Throwable tr);
}
