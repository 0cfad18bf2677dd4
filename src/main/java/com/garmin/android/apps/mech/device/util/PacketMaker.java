/*
 * Builds framed packets for a subsystem and formats arrays for logging. Both packet builders share
 * one framing: a DLE, the subsystem id, the payload length, the payload, a checksum, then DLE ETX,
 * where a length, payload value or checksum equal to 0x10 is sent twice. The checksum makes id,
 * length, payload and checksum sum to zero modulo 256.
 */
package com.garmin.android.apps.mech.device.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/** Some utility functions to help make OBD IOP packets and print them. */   
public class PacketMaker {
    private static final String TAG = PacketMaker.class.getSimpleName();

    public static final int IOP_DLE_BYTE = 0x10;
    public static final int IOP_ACK_BYTE = 0x06;
    public static final int IOP_NAK_BYTE = 0x15;
    public static final int IOP_ETX_BYTE = 0x03;

    /**
     * A null payload is treated as empty. Example: id 0x0A and payload {1, 2} sum to 15, so the
     * checksum is (byte)(-15) and the packet is {0x10, 0x0A, 2, 1, 2, -15, 0x10, 0x03}.
     */
    public static int[] toIntPacket(int subSystemId, int[] payload) {
        ArrayList<Integer> buf = new ArrayList<Integer>();

        if (payload == null) {
            payload = new int[] {};
        }

        int checksum = 0;
        int payloadSize = payload.length;

        buf.add(IOP_DLE_BYTE);
        buf.add(subSystemId);
        buf.add(payloadSize);
        if (IOP_DLE_BYTE == payloadSize) {
            buf.add(IOP_DLE_BYTE); 
        }
        // The doubled DLE escapes stay out of the sum; only id, length and payload values count.
        checksum += subSystemId + payloadSize;

        for (int i = 0; i < payloadSize; i++) {
            buf.add(payload[i]);
            if (IOP_DLE_BYTE == payload[i]) {
                //After any DLE is inserted in the data stream, insert another DLE
                buf.add(IOP_DLE_BYTE); 
            }

            checksum += payload[i];
        }

        // Add the final checksum to the packet
        byte cs = (byte) (0 - checksum);
        // The byte cast keeps the low eight bits as a signed value, so this int array holds
        // checksums of 0x80 and above as negatives.
        buf.add((int) cs);
        if (IOP_DLE_BYTE == cs) {
            buf.add(IOP_DLE_BYTE);
        }

        //Add the DLE + ETX
        buf.add(IOP_DLE_BYTE);
        buf.add(IOP_ETX_BYTE);

        int[] result = new int[buf.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (buf.get(i)).intValue();
        }
        return result;
    }

    /**
     * Same framing as toIntPacket, but payload must be non-null. ByteArrayOutputStream.write keeps
     * only the low eight bits, so a -15 checksum goes out as 0xF1, and signed payload bytes give
     * the same sum modulo 256.
     */
    public static byte[] toBytePacket(int subSystemId, byte[] payload) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int checksum = 0;
        int payloadSize = payload.length;

        baos.write(IOP_DLE_BYTE);
        baos.write(subSystemId);
        baos.write(payloadSize);
        if (IOP_DLE_BYTE == payloadSize) {
            baos.write(IOP_DLE_BYTE); 
        }

        checksum += subSystemId + payloadSize;
        for (int i = 0; i < payloadSize; i++) {
            baos.write(payload[i]);
            if (IOP_DLE_BYTE == payload[i]) {
                //After any DLE is inserted in the data stream, insert another DLE
                baos.write(IOP_DLE_BYTE); 
            }
            checksum += payload[i];
        }

        // Add the final checksum to the packet
        int cs = (byte) (0 - checksum);
        baos.write(cs);
        if (IOP_DLE_BYTE == cs) {
            baos.write(IOP_DLE_BYTE);
        }

        //Add the DLE + ETX
        baos.write(IOP_DLE_BYTE);
        baos.write(IOP_ETX_BYTE);
        byte[] result = baos.toByteArray();
        return result;
    }

    /**
     * Prints lowercase hex without a prefix, e.g. [10, a, 2]; a -15 checksum prints as fffffff1.
     */
    public static String toHexString(int[] ints) {                                          
    	ArrayList<String> buf = new ArrayList<String>();		
        for (int i = 0; i < ints.length; i++) {
            buf.add(Integer.toHexString(ints[i]));
        }
    	return buf.toString();
    }   

    /**
     * Bytes are sign-extended first, so (byte)0xF1 prints as 0xfffffff1.
     */
    public static String toHexString(byte[] ints) {                                          
    	ArrayList<String> buf = new ArrayList<String>();		
        for (int i = 0; i < ints.length; i++) {
            buf.add("0x" + Integer.toHexString(ints[i]));
        }
    	return buf.toString();
    }   

    /**
     * Returns null for a null array; otherwise decimal values such as [16, 10, 2].
     */
    public static String toString(int[] ints) {                                          
        String s = null;
        if (ints == null) {
        	s = null;
        } else {
        	ArrayList<Integer> buf = new ArrayList<Integer>();		
	        for (int i = 0; i < ints.length; i++) {
	            buf.add(ints[i]);
	        }
	    	s = buf.toString();
    	}
    	return s;
    }   

    public static String toString(byte[] bytes) {                                          
    	ArrayList<Byte> buf = new ArrayList<Byte>();		
        for (int i = 0; i < bytes.length; i++) {
            buf.add(bytes[i]);
        }
        return buf.toString();
    }   
	
}
