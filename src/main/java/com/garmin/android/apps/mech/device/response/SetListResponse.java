/*
 * Reads only the common fields and the result code at index 4, which getResultCode returns
 * unchanged.
 */
package com.garmin.android.apps.mech.device.response;

public class SetListResponse extends HdCommandResponse {
	
	public SetListResponse() {
	}
	
	public SetListResponse(int packetId, int[] data) {
        super(packetId, data);
    }

    @Override
	public int getResultCode() {
		return mResultCode;
	}

} // class SetListResponse
