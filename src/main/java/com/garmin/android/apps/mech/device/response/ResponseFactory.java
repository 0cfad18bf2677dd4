/*
 * Turns a raw packet into a typed response by looking its packet id up in a static map holding one
 * shared instance per known id, then filling that instance with set. Because instances are reused,
 * each call for a given id overwrites the object returned by the previous call for that id.
 * Unknown ids get a fresh object.
 */
package com.garmin.android.apps.mech.device.response;

import android.util.Log;

import com.garmin.android.apps.mech.device.util.PacketMaker;

import java.util.HashMap;

/**
 * Device response factory.
 * 
 */
public class ResponseFactory {
    
    private static boolean LOGV = false;
    private static final String TAG = ResponseFactory.class.getSimpleName();
    
    private static final HashMap<Integer, DeviceResponse> sResponsePool = new HashMap<Integer, DeviceResponse>();
    
    static {
        sResponsePool.put(255, new ProductDataResponse());
        sResponsePool.put(6, new AckResponse());
        sResponsePool.put(21, new NakResponse());
        sResponsePool.put(0, new DeviceStatusResponse());
        sResponsePool.put(7, new VoltageTemperatureResponse());
        sResponsePool.put(8, new ProtocolStartScanResponse());
        sResponsePool.put(9, new AbortScanResponse());
        sResponsePool.put(160, new ProtocolScanSuccess());
        sResponsePool.put(161, new ProtocolScanFailure());
        sResponsePool.put(144, new DeviceShutdownEvent());
        sResponsePool.put(128, new SaeJ1979Event());
    }
    
    public static DeviceResponse fromData(int[] data) {
        DeviceResponse response = null;
        // Null input or packets of fewer than four entries return null.
        if (data != null && data.length >= 4) {
            if (LOGV) Log.v(TAG, "data=" + PacketMaker.toHexString(data));
            final int rcvdPacketId = data[1];
            final boolean isEcoRoutePacket = 189 == rcvdPacketId;
            // ecoRoute command packets carry the actual response type at index 3
            final int packetId = (isEcoRoutePacket ? data[3] : rcvdPacketId); 
            // Example: data[1]=189 with data[3]=0 selects the pooled DeviceStatusResponse, while
            // data[1]=6 selects AckResponse directly.
            response = sResponsePool.get(packetId);
            if (response == null) {
                // Unknown ecoRoute ids become HdCommandResponse, so the result code at index 4 is
                // read.
                if (isEcoRoutePacket) {
                    response = new HdCommandResponse(packetId, data);
                } else {
                    response = new DeviceResponse(packetId, data);
                }
            }
            response.set(packetId, data);
        }
        return response;
    }

} // class ResponseFactory
