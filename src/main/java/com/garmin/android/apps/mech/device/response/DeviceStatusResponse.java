/*
 * Parses a device status reply: after the common fields and the result code, four status values
 * are read in order from indices 5 to 8: host protocol, device mode, OBD protocol and power cycle
 * count. Any index past the end of the packet yields -1 instead of throwing.
 */
package com.garmin.android.apps.mech.device.response;

/**
 * Response to a request for Device Status.
 * 
 */
public class DeviceStatusResponse extends HdCommandResponse {
    
    public static final int MODE_SYSTEM            = 0;
    public static final int MODE_TEST              = 1;
    public static final int MODE_FIRMWARE_UPDATE   = 2;
    public static final int MODE_INITIAL_SETUP     = 3;
    public static final int MODE_FAULT             = 4;
    
    private int mHostProtocol;
    private int mDeviceMode;
    private int mObdProtocol;
    private int mPowerCycleCount;
    
    public DeviceStatusResponse() {
    }

    public DeviceStatusResponse(int packetId, int[] data) {
        super(packetId, data);
        set(mPacketId, data);
    }

    public int getHostProtocol() {
        return mHostProtocol;
    }
    
    @Override
    public void set(int packetId, int[] data) {
        super.set(packetId, data);
        // Status values start at index 5, and each read moves the offset on by one, so the order
        // of the four assignments fixes which index each field gets.
        int offset = 5;
        mHostProtocol = valueAt(data, offset++);
        mDeviceMode = valueAt(data, offset++);
        mObdProtocol = valueAt(data, offset++);
        mPowerCycleCount = valueAt(data, offset++);
    }

    /**
     * Example: a seven-entry packet fills host protocol and device mode from indices 5 and 6,
     * while OBD protocol and power cycle count get -1.
     */
    private static int valueAt(int[] data, int index) {
        return (index < data.length ? data[index] : -1);
    }

    public int getDeviceMode() {
        return mDeviceMode;
    }
    
    public int getObdProtocol() {
        return mObdProtocol;
    }
    
    public int getPowerCycleCount() {
        return mPowerCycleCount;
    }

    @Override
    public String toString() {
        return String.format("{%s: hostProtocol=%d obdProtocol=%d deviceMode=%d super=%s}", 
                getClass().getSimpleName(),
                mHostProtocol,
                mObdProtocol, 
                mDeviceMode,
                super.toString());
    }

} // class DeviceStatusResponse
