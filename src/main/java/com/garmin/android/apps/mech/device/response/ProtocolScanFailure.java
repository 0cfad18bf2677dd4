package com.garmin.android.apps.mech.device.response;

/**
 * Notification-style packet reporting a failed protocol scan.
 * Undifferentiated result code can be checked using {@link #getResultCode()}.
 * 
 */
public class ProtocolScanFailure extends DeviceEvent {

    public ProtocolScanFailure() {
    }
    
    /**
     * Pooled under id 161; the result code comes from index 4.
     */
    public ProtocolScanFailure(int packetId, int[] data) {
        super(packetId, data);
    }

} // class ProtocolScanFailure
