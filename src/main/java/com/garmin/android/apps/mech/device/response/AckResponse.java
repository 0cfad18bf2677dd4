/*
 * Reads an acknowledgement packet, taking the acknowledged packet id from index 3 after the common
 * fields are parsed.
 */
package com.garmin.android.apps.mech.device.response;

/**
 * ACK response.
 * 
 */
public class AckResponse extends DeviceResponse {

	private int mAckPacketId;
	
	public AckResponse() {
	}

	AckResponse(int packetId, int[] data) {
		super(packetId, data);
		set(mPacketId, data);
	}
	
	public int getAckPacketId() {
		return mAckPacketId;
	}
	
	@Override
	public void set(int packetId, int[] data) {
		super.set(packetId, data);
		// Packets shorter than four entries give -1.
		mAckPacketId = (data.length >= 4 ? data[3] : -1);
	}

} // class AckResponse
