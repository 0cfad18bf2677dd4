/*
 * Reads DLE/ETX-framed packets from a connected Bluetooth socket on its own thread, posts each one
 * to a Handler, and writes raw bytes back. Each pass of run gathers one frame into a 256-entry
 * buffer, collapsing doubled DLE bytes and stopping after an unescaped DLE ETX. ResponseFactory
 * then tries to parse the frame. A recognised frame is posted as DEVICE_RESPONSE, and any other
 * frame goes out as MESSAGE_READ with its length in arg1. An IOException ends the thread through
 * onConnectionLost.
 */
package com.garmin.android.apps.mech.device.connection;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import com.garmin.android.apps.mech.device.response.DeviceResponse;
import com.garmin.android.apps.mech.device.response.HdCommandResponse;
import com.garmin.android.apps.mech.device.response.ResponseFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ConnectionThread extends Thread {

  private static final String TAG = ConnectionThread.class.getSimpleName();
  private static final boolean LOGV = false;

  public static final int MESSAGE_READ = 1001;
  public static final int DEVICE_RESPONSE = 1002;

  /**
   * Guards the reads of mContinue that run makes between frames.
   */
  private final Object mLock = new Object();
  private final BluetoothSocket mSocket;
  private final InputStream mInputStream;
  private final OutputStream mOutputStream;
  private final Handler mHandler;
  private boolean mContinue = true;

  public ConnectionThread(BluetoothSocket socket, Handler handler) {
    super(TAG);
    mSocket = socket;
    mHandler = handler;
    InputStream in = null;
    OutputStream out = null;
    try {
      in = socket.getInputStream();
      out = socket.getOutputStream();
    } catch (IOException e) {
      in = null;
      e.printStackTrace();
    }
    mInputStream = in;
    mOutputStream = out;
  }

  @Override
  public void run() {
		// Frames longer than 256 stored entries overflow into the ArrayIndexOutOfBoundsException
		// handler below.
		int[] buffer = new int[256];
		int val;

		boolean continueRun;
		synchronized (mLock) {
			continueRun = mContinue;
		}

		while (continueRun) {
			// Reset for each frame, so escape tracking never carries across frames.
			int prevVal = -1, prev2Val = -1;
			int i = 0;
			try {
				// a doubled DLE (0x10) is an escaped DLE; an unescaped DLE followed by ETX (0x03) ends the frame
				for (val = mInputStream.read(); val != -1; val = mInputStream.read()) {
					if (val == 16) {
						if (prevVal != 16)
							buffer[i++] = val;
						else
							val = -1; // the second DLE of a doubled pair: it may not start another pair
					} else {
						buffer[i++] = val;
					}
					// Example trace: 10 10 03 stores 10 03 and keeps reading, since the doubled
					// DLE left prevVal at -1. A lone 10 followed by 03 stores both bytes and ends
					// the frame, so the terminator stays in the frame.
					if (val == 3
							&& prevVal == 16
							&& prev2Val != 16) {
						break;
					}
					prev2Val = prevVal;
					prevVal = val;
				}

				// The copy holds exactly i entries. If the stream ends mid-frame, the partial
				// bytes collected so far are dispatched too.
				int[] bytes = new int[i];
				System.arraycopy(buffer, 0, bytes, 0, i);
				DeviceResponse resp = ResponseFactory.fromData(bytes);
				if (resp != null) {
					mHandler.obtainMessage(DEVICE_RESPONSE, resp).sendToTarget();
				} else {
					// arg1 carries the frame length, and arg2 is fixed at -1.
					mHandler.obtainMessage(MESSAGE_READ, i, -1, bytes).sendToTarget();
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				// A fixed response is posted in place of the oversized frame. Bytes after the
				// overflow point are then read as the start of the next frame.
				DeviceResponse resp = new HdCommandResponse(189, new int[] { 0, 0, 0, 0, 2 });
				mHandler.obtainMessage(DEVICE_RESPONSE, resp).sendToTarget();
			} catch (IOException e) {
				// Closing the socket through cancel also unblocks read with an IOException, so
				// this callback fires on a deliberate cancel as well.
				onConnectionLost(e);
				break;
			}

			synchronized (mLock) {
				continueRun = mContinue;
			}
		}
	}

  public void write(int b) throws IOException {
    // Only the low 8 bits of b are sent.
    mOutputStream.write((byte) b);
  }

  /**
   * Bytes are written one at a time exactly as given, with no framing or DLE escaping added. A
   * null array is ignored.
   */
  public void write(int[] buffer) throws IOException {
    if (buffer != null) {
      for (int i = 0; i < buffer.length; i++) {
        write(buffer[i]);
      }
    }
  }

  public abstract void onConnectionLost(Throwable tr);

  public void cancel() {
    if (mSocket != null) {
      try {
        mSocket.close();
      } catch (IOException e) {

      }
    }
    // run only sees the flag at its next frame boundary, which is why the socket is closed first.
    mContinue = false;
  }
}
