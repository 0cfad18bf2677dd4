/*
 * Singleton fuel table that fills its consumption-rate and acceleration lists from two bundled
 * asset files, then adds a speed-squared term to the base table's lookup. init must be called with
 * a Context before loading, since asset reads go through that context.
 */
package com.garmin.android.apps.mech.api.mlg;

import android.content.Context;

import java.util.ArrayList;

public class DefaultFuelTable extends FuelTable {
    
    static final String TAG = DefaultFuelTable.class.getSimpleName();
    
    public static DefaultFuelTable getInstance() {
        return sInstance;
    }
    
    /**
     * Sets the context first because loadDefaults opens assets through it; asset open or parse
     * failures propagate to the caller.
     */
    public static DefaultFuelTable init(Context ctx) throws Exception {
        sInstance.mContext = ctx;
        sInstance.loadDefaults();
        return sInstance;
    }
    
    
    private DefaultFuelTable() {
        super(null);
    }
    
    public FuelTable loadDefaults() throws Exception {
        mConsumptionRates = loadConsumptionRatesFromAsset("fuel_table/speeds_kph");
        mAccels = loadAccelerationsFromAsset("fuel_table/accels_kph");
        return this;
    }
    
    
    ArrayList<Acceleration> loadAccelerationsFromAsset(String filename) throws Exception {
        return loadAccelerationsFrom(mContext.getAssets().open(filename));
    }
    
    ArrayList<ConsumptionRateAtSpeed> loadConsumptionRatesFromAsset(String filename) throws Exception {
        return loadConsumptionRatesFrom(mContext.getAssets().open(filename));
    }
    
    @Override
    public float getFuelRate(float speed, float acceleration) {
        // At speed 100 the added term is 0.000001525*100*100 = 0.01525.
        return super.getFuelRate(speed, acceleration) + (0.000001525f * speed * speed);
    }
    
    
    private static final DefaultFuelTable sInstance = new DefaultFuelTable();

}
