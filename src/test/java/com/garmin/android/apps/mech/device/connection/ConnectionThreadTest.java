/*
 * Runs a real ConnectionThread over a Robolectric Bluetooth socket and checks how it splits the
 * incoming bytes into responses. A separate thread writes three frames built by PacketMaker into
 * the socket's input feeder. The thread under test posts each decoded object through a Handler
 * whose sendMessageAtTime puts msg.obj into a blocking queue instead of the main looper. The test
 * then takes the three objects in order, waiting up to five seconds for each, and checks their
 * types and contents.
 */
package com.garmin.android.apps.mech.device.connection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garmin.android.apps.mech.device.response.DeviceResponse;
import com.garmin.android.apps.mech.device.response.NakResponse;
import com.garmin.android.apps.mech.device.response.SaeJ1979Event;
import com.garmin.android.apps.mech.device.util.PacketMaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.OutputStream;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The reader's unframing of the dongle's bytes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionThreadTest {

    @Test
    public void framesReadAsTheDongleSentThem() throws Exception {
        // Clears Robolectric's shared Bluetooth device state before a socket is made.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        final LinkedBlockingQueue<Object> posted = new LinkedBlockingQueue<Object>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                // Queuing here means no looper has to run: posts from the reader thread reach the
                // test at once.
                return posted.add(msg.obj);
            }
        };
        // A lost connection is ignored here; only the posted frames are checked.
        new ConnectionThread(socket, handler) {
            @Override
            public void onConnectionLost(Throwable tr) {
            }
        }.start();

        // RPM 1028 (A and B both 0x10); the last byte makes the checksum 0x10 too.
        final int[] rpm = PacketMaker.toIntPacket(0xBD, new int[] {0x80, 0x00, 0xF1, 0x02, 0x01, 0x0C, 0xFF,
                0xE8, 0x04, 0x41, 0x0C, 0x10, 0x10, 0x4D});
        final int[] status = PacketMaker.toIntPacket(0xBD, new int[] {0x00, 0x00, 0x01, 0x00, 0x01, 0x05});
        final int[] nak = PacketMaker.toIntPacket(0x15, new int[] {0xBD});
        final OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        Thread dongle = new Thread() {
            @Override
            public void run() {
                try {
                    // The frames go in byte by byte and back to back, so the reader cannot count
                    // on its reads lining up with frame borders.
                    for (int b : rpm) feeder.write(b);
                    for (int b : status) feeder.write(b);
                    for (int b : nak) feeder.write(b);
                    feeder.flush();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        dongle.start();
        // join only waits until every byte is fed; the polls below still wait, because decoding
        // happens on the ConnectionThread.
        dongle.join();

        SaeJ1979Event event = (SaeJ1979Event) posted.poll(5, TimeUnit.SECONDS);
        // Only the reply bytes 0x41 0x0C 0x10 0x10 from the middle of the first frame are handed
        // on.
        assertArrayEquals(new int[] {0x41, 0x0C, 0x10, 0x10}, event.getResponseData());
        assertEquals(0, ((DeviceResponse) posted.poll(5, TimeUnit.SECONDS)).getPacketId());
        // The single payload byte of the third frame comes back as the acknowledged packet id.
        assertEquals(0xBD, ((NakResponse) posted.poll(5, TimeUnit.SECONDS)).getAckPacketId());
    }
}
