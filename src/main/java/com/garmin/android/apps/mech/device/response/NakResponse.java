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
    }

    public int getAckPacketId() {
        return mAckPacketId;
    }
    
    @Override
    public void set(int packetId, int[] data) {
        super.set(packetId, data);
        // Index 3 holds the packet id that was refused; packets shorter than four entries give -1.
        mAckPacketId = (data.length >= 4 ? data[3] : -1);
    }

} // class NakResponse
