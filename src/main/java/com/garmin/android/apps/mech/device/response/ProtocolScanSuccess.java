package com.garmin.android.apps.mech.device.response;

/**
 * Notification-style packet reporting a successful protocol scan.
 * Undifferentiated result code can be checked using {@link #getResultCode()}.
 * 
 */
public class ProtocolScanSuccess extends DeviceEvent {

    public ProtocolScanSuccess() {
    }

    /**
     * Pooled under id 160; the result code comes from index 4.
     */
    public ProtocolScanSuccess(int packetId, int[] data) {
        super(packetId, data);
    }

} // class ProtocolScanSuccess
