/*
 * Enumerates the series a trip can chart, each pairing a tag string, long and short label resource
 * ids, a colour, a PID and whether a connected device is needed. Trip builds HistoryItem values
 * from tag(), and the static lookups map a tag, an ordinal or a PID back to a constant, returning
 * null when nothing matches. The array helpers turn ordinals into constants and, when no device is
 * connected, drop those that need one.
 */
package com.garmin.android.apps.mech.api.trip;

import com.garmin.android.apps.mech.AppConstants;
import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.device.Types;

import java.util.ArrayList;

public enum HistoryItemType {
    CURRENT_RPM("rpm", R.string.legend_rpm_long, R.string.legend_rpm, AppConstants.CLR_ENGINE_RPM, Types.PID_ENGINE_RPM, true),
    /**
     * Entries without a matching PID share 0xFFFFFFFF, so fromPid on that value yields the first
     * of them in declaration order, which is AVERAGE_RPM.
     */
    AVERAGE_RPM("average.rpm", R.string.legend_avg_rpm_long, R.string.legend_avg_rpm, AppConstants.CLR_AVERAGE_RPM, 0xFFFFFFFF, true),
    CURRENT_ECON("instant.econ", R.string.legend_instant_econ_long, R.string.legend_instant_econ, AppConstants.CLR_INSTANT_ECON, 0xFFFFFFFF, false),
    AVERAGE_ECON("average.econ", R.string.legend_average_econ_long, R.string.legend_average_econ, AppConstants.CLR_AVERAGE_ECON, 0xFFFFFFFF, false),
    CURRENT_SPEED("speed", R.string.legend_speed_long, R.string.legend_speed, AppConstants.CLR_CURRENT_SPEED, Types.PID_VEHICLE_SPEED, false),
    AVERAGE_SPEED("avgSpeed", R.string.legend_avg_speed_long, R.string.legend_avg_speed, AppConstants.CLR_AVERAGE_SPEED, 0xFFFFFFFF, false),
    THROTTLE("throttle", R.string.legend_throttle_long, R.string.legend_throttle, AppConstants.CLR_THROTTLE_POS, Types.PID_THROTTLE_POS, true),
    LOAD("engine.load", R.string.legend_load_long, R.string.legend_load, AppConstants.CLR_ENGINE_LOAD, Types.PID_ENGINE_LOAD, true),
    FUEL_RATE("fuel.rate", R.string.legend_fuel_rate_long, R.string.legend_fuel_rate, AppConstants.CLR_FUEL_RATE, 0xFFFFFFFF, true),
    ;
    
    private final String mTag;
    private final int mLongNameId;
    private final int mShortNameId;
    private final int mColor;
    private final int mPid;
    private final boolean mNeedsDevice;
    
    /**
     * Ordinals follow declaration order, so from(int) and the array helpers resolve differently if
     * constants are inserted or reordered.
     */
    private HistoryItemType(String tag, int longNameId, int shortNameId, int color, int pid, boolean needsDevice) {
        mTag = tag;
        mLongNameId = longNameId;
        mShortNameId = shortNameId;
        mColor = color;
        mPid = pid;
        mNeedsDevice = needsDevice;
    }
    
    public String tag() {
        return mTag;
    }
    
    public int longNameResId() {
        return mLongNameId;
    }
    
    public int shortNameResId() {
        return mShortNameId;
    }
    
    public int color() {
        return mColor;
    }
    
    public boolean needsDevice() {
        return mNeedsDevice;
    }
    
    public int pid() {
        return mPid;
    }
    
    /**
     * Linear scan comparing each constant's tag with equals; an unknown or null tag returns null
     * rather than throwing.
     */
    public static HistoryItemType from(String tag) {
        for (HistoryItemType hit : values()) {
            if (hit.tag().equals(tag)) {
                return hit;
            }
        }
        
        return null;
    }
    
    /**
     * Returns null for an ordinal outside 0 to 8, negative values included, instead of indexing
     * values() and throwing.
     */
    public static HistoryItemType from(int ordinal) {
        for (HistoryItemType hit : values()) {
            if (hit.ordinal() == ordinal) {
                return hit;
            }
        }
        
        return null;
    }
    
    /**
     * Returns the first constant in declaration order whose PID matches, or null.
     */
    public static HistoryItemType fromPid(int pid) {
        for (HistoryItemType hit : values()) {
            if (hit.pid() == pid) {
                return hit;
            }
        }
        
        return null;
    }
    
    /**
     * Keeps input order and duplicates and silently drops ordinals that match no constant; for
     * example {8, 42, 0} gives [FUEL_RATE, CURRENT_RPM].
     */
    public static HistoryItemType[] from(int[] ordinals) {
        ArrayList<HistoryItemType> actives = new ArrayList<HistoryItemType>();
        for (int t : ordinals) {
            HistoryItemType hit = from(t);
            if (hit != null) {
                actives.add(hit);
            }
        }
        
        return actives.toArray(new HistoryItemType[actives.size()]);
    }
    
    public static HistoryItemType[] from(int[] ordinals, boolean deviceConnected) {
        ArrayList<HistoryItemType> actives = new ArrayList<HistoryItemType>();
        for (int t : ordinals) {
            HistoryItemType hit = from(t);
            if (hit == null) {
                continue;
            }
            // Constants needing a device are kept only while one is connected; for example {0, 2}
            // with deviceConnected false gives just [CURRENT_ECON], since CURRENT_RPM needs a
            // device.
            if (hit.needsDevice()) {
                if (deviceConnected) {
                    actives.add(hit);
                }
            } else {
                actives.add(hit);
            }
        }
        
        return actives.toArray(new HistoryItemType[actives.size()]);
    }
    
    public static HistoryItemType[] available(boolean deviceConnected) {
        HistoryItemType[] retVal = null;
        if (deviceConnected) {
            // values() returns a fresh array on each call, so callers may modify the result
            // without affecting the enum.
            retVal = values();
        } else {
            // Without a device, only the four constants with needsDevice false remain:
            // CURRENT_ECON, AVERAGE_ECON, CURRENT_SPEED and AVERAGE_SPEED.
            ArrayList<HistoryItemType> availableItems = new ArrayList<HistoryItemType>();
            for (HistoryItemType hit : values()) {
                if (!hit.needsDevice()) {
                    availableItems.add(hit);
                }
            }
            
            retVal = availableItems.toArray(new HistoryItemType[availableItems.size()]);
        }
        
        return retVal;
    }
}
