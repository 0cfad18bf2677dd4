package com.garmin.android.apps.mech.device.response;

/**
 * Response to an abort protocol scan request.
 * This response only indicates whether the abort request succeeded.
 *
 */
public class AbortScanResponse extends HdCommandResponse {
    
    /**
     * Pooled by ResponseFactory under id 9; isSuccess reports the abort outcome.
     */
    public AbortScanResponse() {
    }
    
    public AbortScanResponse(int packetId, int[] data) {
        super(packetId, data);
    }

} // class AbortScanResponse
