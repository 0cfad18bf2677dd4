package com.garmin.android.apps.mech.device.response;

public class ProtocolStartScanResponse extends HdCommandResponse {
	
	public ProtocolStartScanResponse() {
	}
	
	/**
	 * Pooled under id 8; result code at index 4, -1 when the packet is shorter.
	 */
	public ProtocolStartScanResponse(int packetId, int[] data) {
        super(packetId, data);
    }
	
    /**
     * Returns the result code as received.
     */
    @Override
	public int getResultCode() {
		return mResultCode;
	}

} // class ProtocolStartScanResponse
