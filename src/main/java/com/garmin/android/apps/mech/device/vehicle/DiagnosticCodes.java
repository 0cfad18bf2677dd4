package com.garmin.android.apps.mech.device.vehicle;

import android.util.Log;

import com.garmin.android.apps.mech.device.util.PacketMaker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Diagnostic trouble codes, 3 per message, over one or more messages.
 * 
 * <pre>
 * byte 0         type of DTC (0x43 active, 0x47 pending)
 * byte 1&2       3 DTC codes
 * byte 3&4       "
 * byte 5&6       "
 * 
 * format of these bytes
 * -------------------------
 * bits 15-14: 0 = P, 1 = C, 2 = B, 3 = U
 * bits 13-12: first digit
 * bits 11-0:  remaining three hex digits
 * 
 * [0x0014] = P0014
 * [0xc046] = U0046
 * </pre>
 */
public class DiagnosticCodes extends VehicleData implements MultiPartVehicleData {
    /**
     * parse keeps at most 15 codes per DTC type and drops any beyond that.
     */
    private static final int DTCINDEXMAX = 15;
    private static final int DTCTYPEACTIVE  = 0;
    private static final int DTCTYPEPENDING = 1;
    private static final int DTCTYPEMAX = 2;

	private static final String TAG = DiagnosticCodes.class.getSimpleName();
	private int[] mDtcCount = new int[DTCINDEXMAX];
	private short[][] mDtcCode;
	private boolean mFull;
    private int mAddCount;
    private int mExpectedDtcCount;
	private ArrayList<ArrayList<Integer>> mLines;
    private HashSet<Item> mItems;
    
    /**
     * Equality and hash use only the code text, so a code reported as both active and pending
     * appears once in the set.
     */
    public static class Item {
        public String code;

        Item(String s) {
            code = s;
        }
        
        public String toString() {
        	return code;
        }

        public boolean equals(Object other) {
            if (other == null) {
                return false;
            }
            if (other == this) {
                return true;
            }        	
            if (!(other.getClass().equals(this.getClass()))) {
                return false;
            }
            return ((Item)other).code.equals(code);
        }

        public int hashCode() {
            return code.hashCode();
        }
    }

	
	public DiagnosticCodes() {
		super(Category.NON_GAUGE);

	    mDtcCode = new short[DTCTYPEMAX][DTCINDEXMAX];
	    mFull = false;
	    mAddCount = 0;
	    mExpectedDtcCount = 0;
	    mLines = new ArrayList<ArrayList<Integer>>();
        mItems = new HashSet<Item>();
	}
	
	public Number getValue() {
	    int result = 0;
	    for (int count: mDtcCount) {
	        result += count;
	    }
	    return result;
	}
	
	protected void set(int[] data) {
		super.set(data);
		add(data);
	}

	/**
	 * Every message is stored, and all stored messages are parsed again once enough have arrived.
	 * The items therefore reflect every message since the last reset.
	 */
	public void add(int[] data) {
        final String msg = String.format("add(%d): data=%s", mAddCount, PacketMaker.toString(data));
        Log.v(TAG, msg);
        
        ArrayList<Integer> line = new ArrayList<Integer>();
        for (int i: data) {
            line.add(i);
        }
        mLines.add(line);
        
        boolean milOn = false;
        // Each message holds three codes. An expected count of 7 gives max(1, 3) - 1 = 2, so
        // parsing starts on the third add. Any expected count up to 3 parses on the first add.
        final int expectedMessages = Math.max(1, (mExpectedDtcCount + 2) / 3) - 1;
        if (mAddCount >= expectedMessages) {
            parse();
            for (int i=0; i < mDtcCount.length; ++i) {
                if (mDtcCount[i] > 0) {
                    milOn = true;
                }
            }
            // If no codes were parsed, there is nothing further to wait for.
            if (!milOn) {
                mFull = true;
            }
        }
        // A type whose count is zero always satisfies this check.
        int n = mItems.size();
        for (int i=0; i < mDtcCount.length; ++i) {
            if (n >= mDtcCount[i]) {
                mFull = true;
            }
        }
        // Never reports full before the expected number of messages has been added, whatever the
        // checks above found.
        if (mFull && mAddCount < expectedMessages) {
            mFull = false;
        }
        
		mAddCount++;

	}

	public boolean isFull() {
		return mFull;
	}

	/**
	 * Clears the stored messages but not the parsed items, counts or full flag; those change only
	 * on the next add or parse.
	 */
	public void reset() {
		mAddCount = 0;
		mExpectedDtcCount = 1;
		mLines.clear();
	}

	/**
	 * Returns a list of Item objects.  These contain a parsed version of the
	 * packet data expressed as a DTC code, such as C0123.
	 * 
	 * @return the parsed DTC items
	 */
    public ArrayList<Item> getItems() {
        // Returns a copy of the set, in no defined order.
        final ArrayList<Item> alist = new ArrayList<Item>(mItems);
        return alist;
    }
    
    public int getExpectedDtcCount() {
        return mExpectedDtcCount;
    }
    
    public void setExpectedDtcCount(final int expectedDtcCount) {
        mExpectedDtcCount = expectedDtcCount;
    }

	public int getTotalDtcCount() {
	    int result = 0;
	    for (int cc: mDtcCount) {
	        result += cc;
	    }
	    return result;
	}

	/**
	 * Rebuilds the counts and items from every stored message, so repeated calls do not add
	 * duplicates.
	 */
	public void parse() {
        Log.v(TAG, "parse()");
        
        final char[] prefix = new char[] { 'P', 'C', 'B', 'U' }; // 0=P, 1=C, 2=B, 3=U
        final char[] code = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
        
        Arrays.fill(mDtcCount, 0);
        mItems.clear();
        
	    for (ArrayList<Integer> line: mLines) {
	        int []message = toIntArray(line);
			// A message needs the type byte plus three two-byte codes. Shorter messages, and types
			// other than 0x43 and 0x47, are skipped.
			if (message.length >= 7) {
				int dtcType;
				if (message[0] == 0x43) {
					dtcType = DTCTYPEACTIVE;
				} else if (message[0] == 0x47) {					
					dtcType = DTCTYPEPENDING;
				} else {				
					continue;
				}
	    	    for (int i=0; i < 3; ++i) {
    	    	    if (mDtcCount[dtcType] < DTCINDEXMAX) {
    	        	    // Codes come big-endian from bytes 1-2, 3-4 and 5-6; a zero code is
    	        	    // padding. The short can be negative (e.g. 0xC046), but every field below
    	        	    // is masked after shifting, so indexing still works.
    	        	    short dtcCode = (short) ((message[i*2+1] << 8) | message[i*2+2]);
    		        	if (dtcCode != 0) {
    		        	    // save the code
    		        	    mDtcCode[dtcType][mDtcCount[dtcType]] = dtcCode;
    		        	    
    		        	    // translate the code and save as an item.
				            // Take byte0, translate to bits, analyze first two bits
					        // First: byte0 >> 14 and 0x03 -- should give "0", "1", "2", "3"
					        // Second: byte0 >> 12 and 0x03 -- should give "0", "1", "2", "3"

                            char a = prefix[((dtcCode >> 14) & 0x03)];
                            // Only two bits are used, so the first digit is always 0-3.
                            char b = code[((dtcCode >> 12) & 0x03)];
                            char c = code[((dtcCode >> 8) & 0x0f)];
                            char d = code[((dtcCode >> 4) & 0x0f)];
                            char e = code[(dtcCode & 0x0f)];
    		                mItems.add(new Item(""+a+b+c+d+e));
    		                
    			            mDtcCount[dtcType] += 1;
    		        	}
    	    	    }
    	    	}
			}
		}
		
	}
	   
    public String toString() {
        return String.format("{%s: items=%s}", 
            this.getClass().getSimpleName(), mItems);
    }

    private static int[] toIntArray(ArrayList<Integer> al) {
        final int size = al.size();
        final int[] result = new int[size];
        for (int i=0; i < size; ++i) {
            result[i] = al.get(i);
        }
        return result;
    }
}
