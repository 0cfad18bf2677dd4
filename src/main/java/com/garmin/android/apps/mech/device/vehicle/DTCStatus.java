/*
 * Decodes the four status bytes at data[2..5] into a lamp flag, a stored-code count and per-system
 * test readiness. set updates all three together, or none of them when the response is short.
 * getSystemTestStatii hands out the internal array, which is empty until the first full response.
 */
package com.garmin.android.apps.mech.device.vehicle;

/**
 * DTC status: check engine light, number of DTCs and the
 * availability and completeness of the system tests.
 */

public class DTCStatus extends VehicleData {
    private boolean mCheckEngineLight;
    private int mNumDtcs;
    /**
     * Starts as an empty array rather than null, so callers can loop over it before any data
     * arrives.
     */
    private SystemTest[] mSystemTestStatii = new SystemTest[0];
    
    public enum SystemTestType {
        Misfire, FuelSystem, Components, Catalyst, HeatedCatalyst, EvapSystem, SecondaryAirSystem,
        ACRefrigerant, O2Sensor, O2SensorHeater, EGRSystem
    };

    public DTCStatus() {
        super(Category.NON_GAUGE);
    }

    public Number getValue() {
        return 0;
    }

    public boolean isCheckEngineLightOn() {
        return mCheckEngineLight;
    }
    
    public int getDtcCount() {
        return mNumDtcs;
    }
    
    public SystemTest[] getSystemTestStatii() {
        return mSystemTestStatii;
    }

    protected void set(int[] data) {
        super.set(data);
        // Needs the two header ints plus four status bytes; anything shorter leaves earlier values
        // untouched.
        if (data.length >= 6) {
        	final int byte0 = data[2]; // check engine light and DTC count
        	final int byte1 = data[3];
        	final int byte2 = data[4];
        	final int byte3 = data[5];
        	
        	mCheckEngineLight = isBitSet(byte0, 7);
        	// The count is read as base 2 from toBits(byte0) minus its first character, the one
        	// beside the lamp flag; if that string is '10000011' for 0x83, the result is
        	// '0000011', a count of 3.
        	mNumDtcs = Integer.valueOf(toBits(byte0).substring(1), 2);
        	
        	// Entries follow the enum order. The first three take availability from byte1 bits 0
        	// to 2 and incompleteness from bits 4 to 6; the rest pair each byte2 bit with the same
        	// byte3 bit.
        	mSystemTestStatii = new SystemTest[] {
           		new SystemTest(SystemTestType.Misfire, isBitSet(byte1, 0), !isBitSet(byte1, 4)),
        		new SystemTest(SystemTestType.FuelSystem, isBitSet(byte1, 1), !isBitSet(byte1, 5)),
        		new SystemTest(SystemTestType.Components, isBitSet(byte1, 2), !isBitSet(byte1, 6)),
        		new SystemTest(SystemTestType.Catalyst, isBitSet(byte2, 0), !isBitSet(byte3, 0)),
        		new SystemTest(SystemTestType.HeatedCatalyst, isBitSet(byte2, 1), !isBitSet(byte3, 1)),
        		new SystemTest(SystemTestType.EvapSystem, isBitSet(byte2, 2), !isBitSet(byte3, 2)),
        		new SystemTest(SystemTestType.SecondaryAirSystem, isBitSet(byte2, 3), !isBitSet(byte3, 3)),
        		new SystemTest(SystemTestType.ACRefrigerant, isBitSet(byte2, 4), !isBitSet(byte3, 4)),
        		new SystemTest(SystemTestType.O2Sensor, isBitSet(byte2, 5), !isBitSet(byte3, 5)),
        		new SystemTest(SystemTestType.O2SensorHeater, isBitSet(byte2, 6), !isBitSet(byte3, 6)),
        		new SystemTest(SystemTestType.EGRSystem, isBitSet(byte2, 7), !isBitSet(byte3, 7))
        	};
        }
    }

    /**
     * A set not-ready bit means incomplete, hence the negation when building complete.
     */
    public static class SystemTest {
        public SystemTestType type;
        public boolean available;
        public boolean complete;
        
        SystemTest(final SystemTestType type, final boolean available, final boolean complete) {
            this.type = type;
            this.available = available;
            this.complete = complete;
        }
    }
}
