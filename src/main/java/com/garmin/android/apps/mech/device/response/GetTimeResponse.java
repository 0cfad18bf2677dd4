/*
 * Holds a time reply, parsing only the common fields and the result code.
 */
package com.garmin.android.apps.mech.device.response;

public class GetTimeResponse extends HdCommandResponse {
    
    public GetTimeResponse() {
    }
    
    public GetTimeResponse(int packetId, int[] data) {
        super(packetId, data);
    }

} // class GetTimeResponse
