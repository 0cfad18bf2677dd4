package com.garmin.android.apps.mech.device.response;

/**
 * HD command response.
 * 
 */
public class HdCommandResponse extends DeviceResponse {
    
    protected int mResultCode;
    
    public HdCommandResponse() {
    }

    public HdCommandResponse(int packetId, int[] data) {
        super(packetId, data);
    }
    
    @Override
    public void set(int packetId, int[] data) {
        super.set(packetId, data);
        // Index 4; -1 for packets under five entries, which isSuccess treats as failure.
        mResultCode = (data.length >= 5 ? data[4] : -1);
    }
    
    public int getResultCode() {
        return mResultCode;
    }
    
    /**
     * Determines if the packet represents an undifferentiated
     * "success" result code of zero.
     */
    public boolean isSuccess() {
        // Only an exact zero counts; any other code, including -1, is failure.
        return (mResultCode == 0);
    }
    
} // class HdCommandResponse
