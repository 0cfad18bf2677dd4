/*
 * Base for unsolicited device events, adding a result code read from index 4 after the common
 * fields are parsed.
 */
package com.garmin.android.apps.mech.device.response;

/**
 * Unsolicited device event.
 *
 */
public class DeviceEvent extends DeviceResponse {
    protected int mResultCode;
    
    public DeviceEvent() {
    }

    public DeviceEvent(int packetId, int[] data) {
        super(packetId, data);
    }
    
    @Override
    public void set(int packetId, int[] data) {
        super.set(packetId, data);
        // Packets of fewer than five entries give -1.
        mResultCode = (data.length >= 5 ? data[4] : -1);
    }
    
    public int getResultCode() {
        return mResultCode;
    }

} // class DeviceEvent
