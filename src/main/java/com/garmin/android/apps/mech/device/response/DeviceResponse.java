package com.garmin.android.apps.mech.device.response;

import com.garmin.android.apps.mech.device.util.PacketMaker;

import java.util.ArrayList;

/**
 * Generic device response.
 * 
 */
public class DeviceResponse {
    protected int mPacketId;
    private int mPayloadSize;
    private int mChecksum;
    private int[] mRawData;
    
    public DeviceResponse() {
    }

    public DeviceResponse(int packetId, int[] data) {
        // set is overridden by subclasses and runs here, before their own field initializers.
        this();
        set(packetId, data);
    }
    
    /**
     * Allows access to the raw response packet.
     */
    public int[] getRawData() {
        return mRawData;
    }
    
    /**
     * Packet Identifier.
     */
    public int getPacketId() {
        return mPacketId;
    }
    
    /**
     * Populates this response from a packet; subclasses override it to parse their own fields.
     * @param packetId Packet Identifier
     * @param data response packet data
     */
    public void set(int packetId, int[] data) {
        mPacketId = packetId;
        mRawData = data;
        // Index 5 is the payload size and index data.length - 3 the checksum; e.g. a 10-entry
        // packet has its checksum at index 7. Missing fields become -1.
        mPayloadSize = (data.length >= 6 ? data[5] : -1);
        mChecksum = (data.length >= 4 ? data[data.length - 3] : -1);
    }
    
    /**
     * Payload Size.
     */
    public int getPayloadSize() {
        return mPayloadSize;
    }
    
    /**
     * Checksum of the packet.
     */
    public int getChecksum() {
        return mChecksum;
    }
    
    @Override
    public String toString() {
        return String.format("{%s: packetId=%d payloadSize=%d checksum=%d rawData=%s}", 
                getClass().getSimpleName(),
                mPacketId, 
                mPayloadSize,
                mChecksum,
                PacketMaker.toString(mRawData));
    }
    
    /**
     * Builds a list of the zero-terminated strings in {@code data} from index {@code start}
     * up to {@code end}, or up to the end of the array if {@code end} is less than {@code start}.
     * Blank strings are skipped.
     * @param data response packet data
     * @param start first index to read
     * @param end index to stop at
     * @return {@code List}
     */
    protected static ArrayList<String> extractStrings(int[] data, int start, int end) {
        ArrayList<String> strings = new ArrayList<String>();
        StringBuilder str = new StringBuilder();
        // An end below start or past the array means reading to the end of data.
        if (end < start || end > data.length) {
            end = data.length;
        }
        for (int i = start; i < end; i++) {
            if (data[i] != 0) {
                str.append((char)data[i]);
            } else {
                // Text after the last zero is never added, so an unterminated final string is
                // dropped; whitespace-only strings are skipped too. E.g. 'A','B',0,0,'1',0 gives
                // ["AB", "1"].
                String nextStr = str.toString();
                if (nextStr.trim().length() > 0) {
                    strings.add(nextStr);
                }
                str = new StringBuilder();
            }
        } // for
        return strings;
    }

} // class DeviceResponse
