/*
 * Reads a voltage value at index 5 and a temperature value at index 6 when built with packet data;
 * an index past the end gives -1.
 */
package com.garmin.android.apps.mech.device.response;

/**
 * Voltage Temperature response.
 * 
 * 
 */
public class VoltageTemperatureResponse extends DeviceResponse {
    
    private int mVoltageADC;
    private int mTempADC;
    
    /**
     * Both values are parsed only in the constructor below; the inherited set fills just the
     * common fields.
     */
    public VoltageTemperatureResponse() {
    }

    public VoltageTemperatureResponse(int packetId, int[] data) {
        super(packetId, data);
        int offset = 5;
        mVoltageADC = (offset < data.length ? data[offset] : -1);
        offset++;
        mTempADC = (offset < data.length ? data[offset] : -1);
        offset++;
    }

    public int getVoltageADC() {
        return mVoltageADC;
    }
    
    public int getTempADC() {
        return mTempADC;
    }
    
} // class VoltageTemperatureResponse
