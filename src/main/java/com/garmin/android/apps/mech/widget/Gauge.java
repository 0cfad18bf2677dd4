/*
 * Contract for views that take VehicleData and carry an integer pid for lookup.
 */
package com.garmin.android.apps.mech.widget;

import com.garmin.android.apps.mech.device.vehicle.VehicleData;

public interface Gauge {
    public void setValue(VehicleData v);

    public void setPid(int pid);

    public int getPid();
}
