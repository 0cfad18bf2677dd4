/*
 * Marks a clear-codes response; it parses no reading, and its getValue returns 0.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class ClearedDiagnosticCodes extends VehicleData {
    public ClearedDiagnosticCodes() {
        super(Category.NON_GAUGE);
    }

    public ClearedDiagnosticCodes(int sid, int pid, int[] data, Category cat) {
        super(sid, pid, data, cat);
    }

    public Number getValue() {
        return 0;
    }
}
