/*
 * Parses product information: the id at index 3, the version at index 5, and a name and software
 * version taken from zero-terminated strings from index 7 onward.
 */
package com.garmin.android.apps.mech.device.response;

import android.util.Log;

import java.util.ArrayList;

/**
 * Info about the device.
 * 
 * 
 */
public class ProductDataResponse extends DeviceResponse {
    private static final String TAG = ProductDataResponse.class.getSimpleName();
    
    private int mId;
    private int mVersion;
    private String mName;
    private String mSoftwareVersion;

    @Override
    public void set(int packetId, int[] data) {
        super.set(packetId, data);
        // Shorter packets only log a warning and leave all four fields as they were.
        if (data.length >= 8) {
            mId = data[3];
            mVersion = data[5];
            // An end of 0 lies before start, so the scan runs to the array end; a final string
            // with no zero terminator is dropped.
            ArrayList<String> strings = extractStrings(data, 7, 0);
            // With fewer than two strings, name and software version stay unchanged.
            if (strings.size() >= 2) {
                mName = strings.get(0);
                mSoftwareVersion = strings.get(1);
            }
        } else {
            Log.w(TAG, "product data response length is insufficient");
        }
    }

    public int getId() {
        return mId;
    }

    public int getVersion() {
        return mVersion;
    }

    public String getName() {
        return mName;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }
    
    @Override
    public String toString() {
        return String.format("{%s: id=%d version=%d name=%s softwareVersion=%s}", 
                getClass().getSimpleName(),
                mId, 
                mVersion,
                mName,
                mSoftwareVersion);
    }
    
} // class ProductDataResponse
