package com.garmin.android.apps.mech.api.mlg;

import android.content.Context;
import android.util.Log;

import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.UserVehicle;

import java.io.IOException;

/**
 * Determines fuel consumption of a particular vehicle, based on available meta-data.
 * 
 * Depending on which PIDS or calculated values we are able to get from the vehicle, this class 
 * will use a couple of different techniques to determine a result for instantaneous fuel rate
 * (in liters/second).
 * 
 * 1) Direct from MAF: when the vehicle supports a MAF sensor and reports it directly, fuel rate is
 * based on the current amount of air flow into the engine.
 * 
 * 2) From the engine load: when the MAF sensor is not available, this class relies on the engine
 * load factor (indexed by RPM). When no usable PIDs are reported at all, the fuel rate is taken
 * from the vehicle's fuel table, based on the current speed and acceleration.
 * 
 * Figure 1
 *             _______       ___________      __________________      ___________
 * -----------|Direct |-----|Derived    |----|Derived          |----|Load only  |  
 * |           |MAF    |     |Airflow:   |    |Airflow:         |    |           |
 * |           --------      |MAF+Intake |    |Load+RPM+Intake  |    |Load+       -------> Fuel Rate
 * |            _______      |Temp.      |     ----------------     |Acceleration|      calculation
 * |           |Intake |-----           |      -------------------  ------------
 * -------------Pressure|                -----|Engine RPM and  |          
 *             |Manifold|                     |Engine          |                     
 *             |Pressure|                     |Displacement    |
 *              -------                       -------------------
 * Figure 1.
 */
public class FuelConsumption {
    private static final String TAG = FuelConsumption.class.getSimpleName();
    
    /*
     * Control logging from this class as VERBOSE logging is bad for performance.
     */
    private static final boolean LOGV = false;
    
    /**
     * Defines the primary mode of calculating airflow throughout the engine, starting with
     * the highest level measurement (the Mass Air Flow sensor) down to the combination of 
     * measurements used to derive it.
     *
     */
    public static enum AirflowCalcMode {
        /** 
         * No PIDs are required; the fuel rate comes from the vehicle's fuel table.
         */
        DefaultFuelTable(null),
        
        /** 
         * This mode consists of reading the airflow in a pass-through Mass Airflow sensor.
         * This value is read directly from the engine and represents the total amount of 
         * air flowing past the sensor and into the engine.
         */
        MafRateDirect(VehicleData.FUEL_RATE_MAF_DIRECT_PIDS),
        
        /**
         * When reading a MAF rate directly is not possible, we base our calculations
         * on the intake air temperature (IAT) and the intake manifold absolute pressure (IAP).
         */
        IatIap(VehicleData.FUEL_RATE_IAT_IAP_PIDS),
        /**
         * When reading a MAF rate directly is not possible, we base our calculations
         * on the engine RPM and the engine load.
         */
        LoadAndRpm(VehicleData.FUEL_RATE_LOAD_RPM_PIDS),
        /**
         * If we don't have access to the engine RPM, we will fall back to using the 
         * engine load only, with a default RPM.
         */
        LoadOnly(VehicleData.FUEL_RATE_LOAD_ONLY_PIDS);
        
        private final int[] mPids;
        private AirflowCalcMode(int[] pids) {
            mPids = pids;
        }
        
        public int[] requiredPids() {
            return mPids;
        }
    }
    
    private static final float MM_AIR = 28.97f;
    private static final float GAS_CONSTANT = 8.3144f;
    private static final float AVERAGE_EST_VE = 0.8f;

    boolean mUseMachine = false;
    Context mContext;
    EcoRouteDevice mDevice;
    
    
    /**
     * Determines if we are able to get the required amount of data
     * from the EcoRouteDevice to successfully enable the use of EcoRoute.
     */
    public static AirflowCalcMode pickAirflowRateCalcMode(EcoRouteDevice device) throws IOException {
        AirflowCalcMode mode = AirflowCalcMode.DefaultFuelTable;
        
        // values() runs in declaration order, and DefaultFuelTable has no PIDs, so the first later
        // constant whose PIDs are all supported wins; reordering the constants changes the
        // priority.
        for (AirflowCalcMode it : AirflowCalcMode.values()) {
            int[] pids = it.requiredPids();
            if (pids != null && VehicleData.pidsAreSupported(pids)) {
                // Only the chosen mode's PIDs are requested and made active on the device.
                VehicleData.needPids(pids);
                device.setActivePIDs(pids);
                mode = it;
                break;
            }
        }
        
        // Kept in a static field, so the last pick is shared by every instance in the process.
        sCurrentCalcMode = mode;
        
        return mode;
    }
    
    public static AirflowCalcMode currentCalcMode() {
        return sCurrentCalcMode;
    }


    public FuelConsumption(Context ctx, EcoRouteDevice device) {
        mContext = ctx;
        mDevice = device;
    }
    
    Snapshot mSnapshot = new Snapshot();
    
    boolean mRunning = false;
    boolean mUsingMafRate = false;
    boolean mGettingAirflow = false;
    
    /**
     * Picks the mode from the PIDs the device reports right now, in the order direct MAF, IAT/IAP
     * airflow, load with RPM, then load only. The new snapshot drops readings from any earlier
     * run.
     */
    public void start() throws Exception {
        final EcoRouteDevice ecoRoute = mDevice;
        
        mSnapshot = new Snapshot();
        
        // TODO: recurse through fallback list to figure out which algorithm to use
        // before checking for active PIDs
        
        boolean useMachine = VehicleData.supportsFuelConsumption();

        // first try MAF direct
        if (useMachine) {
            for (int pid : VehicleData.FUEL_RATE_MAF_DIRECT_PIDS) {
                // Stops at the first PID that is not reported; an empty PID list leaves useMachine
                // true.
                useMachine &= (useMachine && ecoRoute.isReportingPID(pid));
                if (!useMachine) { break; }
            }
            // mUsingMafRate is true only for direct MAF; mGettingAirflow is true for direct MAF or
            // IAT/IAP.
            mUsingMafRate = useMachine;
            mGettingAirflow = useMachine;
            
            // we can self-calculate airflow based on iat and iap
            if (!useMachine) {
                useMachine = true;
                for (int pid : VehicleData.FUEL_RATE_IAT_IAP_PIDS) {
                    useMachine &= (useMachine && ecoRoute.isReportingPID(pid));
                    if (!useMachine) { break; }
                }
                mGettingAirflow = useMachine;
            }

            if (!useMachine) {
                useMachine = true;
                for (int pid : VehicleData.FUEL_RATE_LOAD_RPM_PIDS) {
                    useMachine &= (useMachine && ecoRoute.isReportingPID(pid));
                    if (!useMachine) { break; }
                }
                
                if (!useMachine) {
                    // last resort - try load only
                    useMachine = true;
                    for (int pid : VehicleData.FUEL_RATE_LOAD_ONLY_PIDS) {
                        useMachine &= (useMachine && ecoRoute.isReportingPID(pid));
                        if (!useMachine) { break; }
                    }
                }
                // Neither load mode yields airflow, so getFuelRate uses getLoadBasedMafRate for
                // both.
                mGettingAirflow = false;
            }
        }
        
        mUseMachine = useMachine;
        
        if (useMachine) {
            // The listener is added only when a PID set matched; stop() removes it on the same
            // condition.
            ecoRoute.addVehicleDataListener(mVehicleListener);
        }
        
        mRunning = true;
    }
    
    public void stop() {
        if (mUseMachine) {
            MechanicApp.getInstance().getEcoRouteDevice().removeVehicleDataListener(mVehicleListener);
        }
        mRunning = false;
    }
    
    /**
     * Restarting rebuilds the snapshot and re-runs mode selection against the PIDs reported at
     * that moment.
     */
    public void reset() throws Exception {
        stop();
        start();
    }
    
    public boolean isUsingDevice() {
        return mUseMachine;
    }
    
    /**
     * Returns the maximum fuel rate achievable by this {@link UserVehicle} as measured
     * in Liters/Second
     * @param vehicle the vehicle to estimate the maximum fuel rate for
     * @return the maximum fuel rate in liters/second
     */
    public float getMaxFuelRate(UserVehicle vehicle) {
        
        // Synthetic full-throttle snapshot with redline RPM, load 100 and about 15 psi manifold
        // pressure. iat 5 is at or below 12, so getMafRate substitutes 25. The int cast drops the
        // fraction of the kPa value.
        Snapshot ss = new Snapshot();
        ss.rpm = vehicle.getRedline();
        ss.iat = 5;
        ss.map = (int) Convert.psiToKPa(15.0f);
        ss.maf = -1;
        ss.load = 100;
        
        float maf = getMafRate(vehicle, ss);
        
        FuelType ft = vehicle.getFuelType();
        if (null == ft) {
            Log.w(TAG, "FuelType for vehicle is null! Defaulting to Gasoline");
            ft = FuelType.Gasoline;
        }
        
        float faRatio = ft.stoichiometricRatio();
        float gpl = ft.gramsPerLiter();
        
        // Air g/s divided by the air/fuel ratio gives fuel g/s, and dividing by grams per liter
        // gives L/s; e.g. 14.7 g/s air, ratio 14.7 and 730 g/L give about 0.00137 L/s.
        float gpfSec = maf/faRatio;
        return (gpfSec/gpl);
    }
    
    // TODO need to handle situation in which we are unable to calculate fuel rate
    // we have condition in which the vehicle sleeps (engine off), yet still receives vehicle
    // data... how do we report (or not) in this case?
    public float getFuelRate(UserVehicle vehicle, float currentSpeed, float acceleration) {
        float fuelRate;
        
        final MutableFuelTable fuelTable = vehicle.getFuelTable(mContext);
        
        // Before start(), or after stop(), the rate is 0 and the table is not updated.
        if (!mRunning) {
            Log.w(TAG, "Must call start() on FuelConsumption before calling getFuelRate()");
            fuelRate = 0;
        }
        
        // In direct MAF mode the table stands in until the first MAF reading arrives.
        else if (mUseMachine && (!mUsingMafRate || mSnapshot.maf > -1)) {
            // is MAF available?
            final float maf;
            final Snapshot ss;
            
            // Computing while holding the lock keeps the fields from a single set of listener
            // updates together; the listener locks the same snapshot.
            synchronized(mSnapshot) {
                if (mGettingAirflow) {
                    maf = getMafRate(vehicle, mSnapshot);
                } else {
                    maf = getLoadBasedMafRate(vehicle, mSnapshot);
                }
                ss = mSnapshot;
            }
            
            FuelType ft = vehicle.getFuelType();
            if (null == ft) {
                Log.w(TAG, "FuelType for vehicle is null! Defaulting to Gasoline");
                ft = FuelType.Gasoline;
            }
            float faRatio = ft.stoichiometricRatio();
            float gpl = ft.gramsPerLiter();

            // L/s = L / (grams/s)/(grams/L)
            float gpfSec = maf/faRatio;
            fuelRate = gpfSec/gpl; // (grams/L) *(1kg/1e3 grams) 
            
            final float coolantTemp = ss.coolantTemp;
            // -1 is the unset value, so the correction applies only to reported readings below 64;
            // e.g. 24 degrees multiplies the rate by 0.96.
            if (coolantTemp > -1 && coolantTemp < 64.0f) {
                // correct for engine running cold based on the normal operating temperature of 64degC
                fuelRate *= (1+(0.001*(coolantTemp-64.0f)));            
            }
            
            // Measured rates are written back into the vehicle's table at this speed and
            // acceleration, and the table-only branch reads from that table.
            fuelTable.updateFuelRate(vehicle.getId(), currentSpeed, acceleration, fuelRate);
            
        } else {
            // With no usable PIDs, or no MAF reading yet, the table is only read, never updated.
            fuelRate = fuelTable.getFuelRate(currentSpeed, acceleration);
        }
        
        return fuelRate;
    }
    
    /**
     * @param ss the snapshot to read RPM and manifold pressure from
     * @return the product of RPM and manifold absolute pressure
     */
    static float getImap(Snapshot ss) {
        return (ss.rpm * ss.map);
    }
    
    private static final int DEFAULT_DIESEL_RPM = 3000;
    private static final int MIN_IAT = 12;
    private static final int DEFAULT_IAT = 25;
    private static final int DEFAULT_LOAD = 50;
    
    float getLoadBasedMafRate(UserVehicle vehicle, Snapshot ss) {
        // Sentinel or non-positive readings fall back to defaults: RPM 3000, IAT 25 for readings
        // of 12 or below, load 50, and MAP 0.01 so the product stays non-zero.
        int rpm  = (ss.rpm > 0)  ? ss.rpm  : DEFAULT_DIESEL_RPM;
        float iat = (ss.iat > MIN_IAT) ? ss.iat : DEFAULT_IAT;
        float load= (ss.load> 0.0)  ? ss.load: DEFAULT_LOAD;
        float map=  (ss.map > 0)  ? ss.map : 0.01f;

        // first adjust the load based on local temperature
        float adjLoad = (float) (load/Math.sqrt(298.0/Convert.celsiusToKelvin(iat)));
        float imap = (rpm*(map/Convert.celsiusToKelvin(iat)));
        float displacementLiters = vehicle.getEngineDisplacement()/1000f;
        // Same form as getMafRate with adjLoad in place of the fixed 0.8 volumetric efficiency;
        // 120 is 60 seconds per minute times two revolutions per intake.
        float maf = (imap/120)*(displacementLiters*adjLoad*MM_AIR/GAS_CONSTANT);
        
        // Pr = 0.05g/s
        //      0.012L/min
        // rpm = 1500
        // mm = 118.31982g/mol
        // Vp = 2.4L
        // K =  289.0F
        // load = 27.264
        // imap = M/((R/Vp)*(RPM/120.0F))
        // M = Pr*K
        // P = ((M*R*K)/Vp)
        // M = (P*Vp)(R*K)
        //   = (30.8*2.4)/(0.00832*289)
        //   = 30.85
        //
        // M = imap*Vp*(rpm/120)/R*K
        //   = 62.69*2.4*12.5/(0.00832*289.0)
        //   = 1869/2.4
        //   = 778.8f
        //
        // maf = ((1500/120)*24)*((28.97/8.31)(2.4))=>grams/m
        //     = (12.5*24)*((3.486)(2.4)
        //     = 300*(8.363)*(1/3600)
        //     = 0.697 g/s
        //
        // estimate ve base on an average rpm, on cylinder and 8.0, then the maf will be..
        //     = 0.8*maf
        //     = 0.557
        //        
        Log.v(TAG, String.format("getDieselMafRate(): load=%.2f adjLoad=%.2f imap=%.2f maf=%.2f", load, adjLoad, imap, maf));
        return maf;
    }
    
    float getMafRate(UserVehicle vehicle, Snapshot ss) {
        float maf;
        // Direct mode returns the raw reading; a snapshot without one (-1, as getMaxFuelRate's)
        // takes the airflow computed from RPM, MAP and IAT.
        if (mUsingMafRate && ss.maf > -1) {
            maf = ss.maf;
        } else {
            int iat =  (ss.iat > MIN_IAT) ? ss.iat : DEFAULT_IAT;

            // IMAP = RPM*MAP/IAT (Intake Manifold Absolute Pressure)
            // M = MAF in grams
            // Rs = specific gas constant 8.314/28.97=0.28703 (8.31451 J·mol-1·K-1)
            // Pi = Intake Manifold Absolute Pressure (kPa)
            // Ti = Intake Manifold Absolute Temperature (Kelvin)
            // T0 = 288.15K
            // Vp = Pump Displacement @ T0 (cc, L, etc)
            // Off = Volumetric Efficiency Offset
            //
            // PV = MRT
            // P = M(R/V)T -> M = P*(1/(R/V)*T)) -> M = P*V*(1/R*T) -> M = P*V*(MM/R*T)
            // 
            // Mdot = Mass flow into Engine = (PoVpN)/(2Ti)
            // N = Engine Speed (1/s) MUST be converted to rpm
            // ---------------------------------------------
            // Mdot = (N/2)(1/Ti)(Pi)(Vp)
            // Mdot = ((PiVp)/2)*(1/Ti)*N)
            // N = RPM/60
            //
            // (PiVp*RPM)/(120*Ti) = IMAP*ED*(MM/R)
            // VolumetricEfficency = 0.8
            // Fuel Rate (F) = (Mdot/14.7(typical fuel/air ratio))*Density Gasoline (0.73kg/L)kg/L
            //
            // mdot = grams/sec
            // density fuel = kg/L
            // 14.7 is stoich fuel/air ratio (g/g)
            //
            // Data unavailable - using 0.8 volumetric efficiency percentage (VE)
            //
            // Engine Size - (Capacity Dimension [Cubic CCs])
            //  - Cylinders
            //  - Valves per Cylinder
            //  - Valve Timing
            //  - Engine Stroke
            //  - Intake Air Temperature
            //  - Ambient Air Temperature??
            //
            // Mdot = (Mp * N * VE)
            //
            // (Manifold Air Pressure * Car Displacement) (grams per mole)
            //
            // Manifold Air Pressure (kPa) ======== kilo-Pascals
            // Car Displacement (cc, L)
            //

            float imap = ss.rpm * (ss.map / Convert.celsiusToKelvin(iat));
            float displacementLiters= vehicle.getEngineDisplacement()/1000f;
            // e.g. 1500 rpm, 100 kPa, 25 degrees (about 298 K) and displacement 2000: imap ≈ 503,
            // and maf ≈ 4.19 × 2.0 × 0.8 × 3.484 ≈ 23.4.
            maf = (imap/120)*(displacementLiters*AVERAGE_EST_VE*MM_AIR/GAS_CONSTANT);

            Log.v(TAG, String.format("getMafRate(): rpm=%d ED=%.2f iat=%d map=%d imap=%.2f maf=%.2f", ss.rpm, displacementLiters, iat, ss.map, imap, maf));
        }
        
        return maf;
    }
    


    /**
     * Each known PID overwrites one snapshot field under the snapshot lock, and other PIDs are
     * ignored. Load, MAP, IAT, RPM and speed are truncated to int.
     */
    final EcoRouteDevice.VehicleDataListener mVehicleListener = new EcoRouteDevice.VehicleDataListener()  {
        
        @Override
        public void onVehicleData(VehicleData data) {
            int pid = data.getPid();
            switch (pid) {
            case Types.PID_ENGINE_LOAD:
                synchronized(mSnapshot){ 
                    mSnapshot.load = data.getValue().intValue();
                }
                break;
                
            case Types.PID_COOLANT_TEMP:
                synchronized(mSnapshot){ 
                    mSnapshot.coolantTemp = data.getValue().floatValue();
                }
                break;

            case Types.PID_INTAKE_MANIFOLD_PRESSURE:
                synchronized(mSnapshot){ 
                    mSnapshot.map = data.getValue().intValue();
                }
                break;
                
            case Types.PID_INTAKE_AIR_TEMP:
                synchronized(mSnapshot){ 
                    mSnapshot.iat = data.getValue().intValue();
                }
                break;
                
            case Types.PID_ENGINE_RPM:
                synchronized(mSnapshot){ 
                    mSnapshot.rpm = data.getValue().intValue();
                }
                break;
            
            case Types.PID_VEHICLE_SPEED:
                synchronized(mSnapshot){
                    mSnapshot.kph = data.getValue().intValue();
                }
                break;
            
            case Types.PID_MAF_RATE:
                synchronized(mSnapshot){
                    mSnapshot.maf = data.getValue().floatValue();
                }
                break;
            
            }
            
        }
    };

    /**
     * -1 marks a value not yet reported, and the fallback checks in the rate methods treat it as
     * missing. RPM starts at 0, which getLoadBasedMafRate also replaces.
     */
    static class Snapshot {
        float maf = -1;
        int rpm = 0;
        int kph = 0;
        int iat = -1;
        int map = -1;
        int load = -1;
        float coolantTemp = -1;
        
        @Override
        public String toString() {
            return String.format("{Snapshot: maf=%.6f rpm=%d kph=%d iat=%d map=%d}", maf, rpm, kph, iat, map);
        }
    }

    // keep track of this VM wide
    private static AirflowCalcMode sCurrentCalcMode = AirflowCalcMode.DefaultFuelTable;
    
}
