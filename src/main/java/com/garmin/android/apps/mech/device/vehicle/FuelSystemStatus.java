package com.garmin.android.apps.mech.device.vehicle;

/**
 * Fuel System Status
 * Returns:
 * <ul>
 * <li>Open loop - insufficient engine temperature</li>
 * <li>Closed loop - using oxygen sensor feedback to determine fuel mix</li>
 * <li>Open loop - engine load or accel causing clamp to fuel mix</li>
 * <li>Open loop - system failure</li>
 * <li>Closed loop - using at least one oxygen sensor but there is a fault in 
 *     the feedback system</li>
 * </ul>
 */

public class FuelSystemStatus extends VehicleData {
    /**
     * Null until a message with both status bytes has been set.
     */
    private Status mFuelSys1Status;
    private Status mFuelSys2Status;
    
    public enum Status {
        Unknown, OpenLoopLowTemp, ClosedLoopOnO2Sensor, OpenLoopEngineLoad, OpenLoopSysFailure, ClosedLoopWithFault
    };

    public FuelSystemStatus() {
        super(Category.NON_GAUGE);
    }

    public Number getValue() {
        return 0;
    }
    
    public Status getFuelSystem1Status() {
        return mFuelSys1Status;
    }
    
    public Status getFuelSystem2Status() {
        return mFuelSys2Status;
    }
    
    /**
     * Checks bits 0 to 4 in order and returns the first set one. With none of them set, the result
     * is Unknown.
     */
    protected static Status toStatus(int v) {
        Status result = Status.Unknown;
        if (isBitSet(v, 0)) {
            result = Status.OpenLoopLowTemp;
        } else if (isBitSet(v, 1)) {
            result = Status.ClosedLoopOnO2Sensor;
        } else if (isBitSet(v, 2)) {
            result = Status.OpenLoopEngineLoad;
        } else if (isBitSet(v, 3)) {
            result = Status.OpenLoopSysFailure;
        } else if (isBitSet(v, 4)) {
            result = Status.ClosedLoopWithFault;
        }
        return result;
    }

    protected void set(int[] data) {
        super.set(data);
        if (data.length >= 4) {
            // data[2] is fuel system 1 and data[3] is fuel system 2.
            mFuelSys1Status = toStatus(data[2]);
            mFuelSys2Status = toStatus(data[3]);
        }
    }
}
