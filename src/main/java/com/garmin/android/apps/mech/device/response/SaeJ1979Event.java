package com.garmin.android.apps.mech.device.response;

/**
 * SAE J1979 event. Holds the request that was sent (ECU address, length, mode, PID and optional data),
 * the responding ECU address and response data when present, and the trailing tick count and frame count.
 * 
 */
public class SaeJ1979Event extends DeviceEvent {
    
    private int mRequestEcuAddress;
    private int mRequestLength;
    private int[] mRequestData = new int[3]; // Mode (SID), PID#, Optional Data
    
    private int mEcuAddress; // ECU address for which following data applies (response)
    private int mResponseLength;
    private int[] mResponseData;
    
    private int[] mTickCount = new int[4];
    private int mFrameCount;

    public SaeJ1979Event() {
    }

    public SaeJ1979Event(int packetId, int[] data) {
        // set runs here, once the field initializers have made the arrays it fills.
        set(packetId, data);
    }
    
    @Override
    public void set(int packetId, int[] data) {
        super.set(packetId, data);
        // Request block at indexes 5-9: ECU address, length, mode, PID, optional data; -1 for each
        // entry past the end.
        int offset = 5;
        // REQUEST PAYLOAD ------------------------------------------------------------------------------
        mRequestEcuAddress = valueAt(data, offset++);
        mRequestLength = valueAt(data, offset++);
        mRequestData[0] = valueAt(data, offset++); // Mode (SID)
        mRequestData[1] = valueAt(data, offset++); // PID #
        mRequestData[2] = valueAt(data, offset++); // Optional Data
        
        // RESPONSE PAYLOAD ------------------------------------------------------------------------------
        if (data.length > offset + 2) { // response ECU address and length are read only if more data follows
            // Needs at least 13 entries, so indexes 10 and 11 exist with more after; otherwise
            // address and length keep their earlier values.
            mEcuAddress = data[offset++]; // ECU address for which following data applies (response)
            mResponseLength = data[offset++]; // how much data we'll be pulling out right here
        }
        
        // The frame may lack its data or carry a wrong response length, so the loop below
        // also stops at the end of the packet.
        mResponseData = new int[Math.max(0, Math.min(mResponseLength, data.length))];
        // Copy and trailer run only with at least two entries left; the copy stops at the packet
        // end, leaving remaining entries 0.
        if (data.length > offset + 1) {
            for (int i = 0; i < mResponseData.length && offset < data.length; i++) {
                mResponseData[i] = data[offset++];
            }
            // Skips 0xFF filler but never consumes the final entry.
            for (; offset < (data.length - 1) && data[offset] == 0xFF; offset++) {
                //skip over filler bytes
            }
            // Tick and frame counts need at least seven entries left; e.g. a 24-entry packet needs
            // offset 17 or less. Otherwise they keep earlier values.
            if (offset < (data.length - 6)) {
                mTickCount[0] = data[offset++];
                mTickCount[1] = data[offset++];
                mTickCount[2] = data[offset++];
                mTickCount[3] = data[offset++];
                mFrameCount = data[offset++];
            }
        }
    }
    
    private static int valueAt(int[] data, int index) {
        return (index < data.length ? data[index] : -1);
    }
    
    public int getRequestEcuAddress() {
        return mRequestEcuAddress;
    }
    
    public int getRequestLength() {
        return mRequestLength;
    }
    
    public int[] getRequestData() {
        // returns the entire uninterpreted request block, requestData
        return mRequestData;
    }
    
    public int getRequestSID() {
        return mRequestData[0];
    }
    
    public int getRequestPID() {
        return mRequestData[1];
    }
    
    public int getEcuAddress() {
        return mEcuAddress;
    }
    
    public int getResponseLength() {
        return mResponseLength;
    }
    
    public boolean hasResponseData() {
        // True for any instance that has been set, even with an empty array.
        return mResponseData != null;
    }
    
    public int[] getResponseData() {
        return mResponseData;
    }
    
    public int[] getTickCount() {
        return mTickCount;
    }
    
    public int getFrameCount() {
        return mFrameCount;
    }
    
    @Override
    public String toString() {
        return String.format("{%s: sid=%d pid=%d}",
                getClass().getSimpleName(),
                getRequestSID(),
                getRequestPID());
    }

} // class SaeJ1979Event
