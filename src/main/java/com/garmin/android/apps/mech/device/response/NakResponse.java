package com.garmin.android.apps.mech.device.response;

/**
 * NAK response.
 * 
 * 
 */
public class NakResponse extends DeviceResponse {

    private int mAckPacketId;
    
    public NakResponse() {
    }

    NakResponse(int packetId, int[] data) {
        super(packetId, data);
        // Read from index 3 here only, not in set; -1 when fewer than four entries.
        mAckPacketId = (data.length >= 4 ? data[3] : -1);
    }

    public int getAckPacketId() {
        return mAckPacketId;
    }
    
} // class NakResponse
