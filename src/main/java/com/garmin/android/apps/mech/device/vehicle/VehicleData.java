package com.garmin.android.apps.mech.device.vehicle;

import android.util.Log;

import com.garmin.android.apps.mech.device.util.PacketMaker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Base for one decoded OBD response. Static maps hold one shared instance per known PID, plus the
 * supported subset and the PID reference counts.
 */
public abstract class VehicleData {

  private static final String TAG = VehicleData.class.getSimpleName();

  /**
   * Global for all instances; getUnitName() and VehicleSpeed.toStringValue() read it on every
   * call.
   */
  public static LanguageMode languageMode = LanguageMode.IMPERIAL;

  /**
   * Category enumeration
   * 
   */
  public enum Category {
    /** Non-gauge values */
    NON_GAUGE,
    /** Uncategorized values */
    GENERIC,
    /** Temperature */
    TEMPERATURE,
    /** Percentages */
    PERCENTAGE,
    /** Pressure */
    PRESSURE,
    /** Degrees */
    DEGREES,
    /** RPM */
    RPM,
    /** Speed, MPH/KPH */
    SPEED
  }

  /**
   * LanguageMode enumeration
   * 
   */
  public enum LanguageMode {
      /** imperial */
      IMPERIAL,
      /** metric */
      METRIC
  }


  /**
   * Pool used to keep around instances of VehicleData
   */
  private static final HashMap<Integer, VehicleData> sVehicleDataPool = new HashMap<Integer, VehicleData>();


  /**
   * VehicleData that this OBD2 device supports.
   */
  private static final HashMap<Integer, VehicleData> sSupportedVehicleData = new HashMap<Integer, VehicleData>();


  /**
   * Non-vehicular Data.
   */
  private static final HashMap<Integer, VehicleData> sNonGaugeMessages = new HashMap<Integer, VehicleData>();
  
  
  /**
   * Reference counts for PIDs we need
   */
  private static final HashMap<Integer, Integer> sPidReferenceCounts = new HashMap<Integer, Integer>();


  static {
    // Initialize
    sVehicleDataPool.put(0x0C, new EngineRPM());
    sVehicleDataPool.put(0x0D, new VehicleSpeed());
    sVehicleDataPool.put(0x05, new CoolantTemp());
    sVehicleDataPool.put(0x0E, new TimingAdvance());
    sVehicleDataPool.put(0x04, new EngineLoad());
    sVehicleDataPool.put(0x10, new MAFRate());
    sVehicleDataPool.put(0x11, new ThrottlePosition());
    sVehicleDataPool.put(0x0F, new IntakeAirTemperature());
    sVehicleDataPool.put(0x0A, new FuelPressure());
    sVehicleDataPool.put(0x0B, new IntakeManifoldPressure());
    sVehicleDataPool.put(0x51, new FuelType());
    sVehicleDataPool.put(0x06, new FuelTrim());
    sVehicleDataPool.put(0x08, new FuelTrim());
    sVehicleDataPool.put(0x07, new FuelTrim());
    sVehicleDataPool.put(0x09, new FuelTrim());
    sVehicleDataPool.put(0x33, new BarometricPressure());
    sVehicleDataPool.put(0x22, new FuelRailPressure());
    sVehicleDataPool.put(0x46, new AmbientAirTemperature());
    sVehicleDataPool.put(0x52, new EthanolFuelPercentage());

    // Set SID and PIDs for the objects we initialized above.
    for (Integer pid : sVehicleDataPool.keySet()) {
      // Every pooled instance gets SID 0x01 and its map key as PID. The copy that follows makes
      // every pooled PID count as supported until setSupportedPIDs() replaces the set.
      sVehicleDataPool.get(pid).setSid(0x01).setPid(pid);
    }

    // These are the supported gauges
    sSupportedVehicleData.putAll(sVehicleDataPool);

    // Non-gauge messages
    sNonGaugeMessages.put(0x03, new DiagnosticCodes());
    // Keyed by SID, not PID; from() looks these up by sid for modes 0x03, 0x04 and 0x09.
    sNonGaugeMessages.put(0x04, new ClearedDiagnosticCodes());
    sNonGaugeMessages.put(0x09, new VehicleVin());
  }


  
  
  /**
   * Retrieves all of the available VehicleData of this library
   * 
   * @return collection of available VehicleData
   */
  public static Collection<VehicleData> availableVehicleData() {
    // A live view of the pool map, not a copy.
    return sVehicleDataPool.values();
  }



  /**
   * Returns the supported PIDs
   * 
   * @return a collection of supported PIDs
   */
  public static Collection<VehicleData> supportedVehicleData() {
    // A live view; it reflects later setSupportedPIDs() and addSupportedPIDs() calls.
    return sSupportedVehicleData.values();
  }



  /**
   * Retrieve a single VehicleData object by its PID
   * 
   * @param pid
   *          the pid for which we need an object
   * @return the VehicleData representing the pid, or null if none was found
   */
  public static VehicleData findVehicleDataByPid(int pid) {
    return sVehicleDataPool.get(pid);
  }



  /**
   * Whether the given <code>pid</code> is supported or not.
   * 
   * @param pid
   *          the pid for which we query the supported PIDs
   * @return true if the <code>pid</code> is supported
   */
  public static boolean pidIsSupported(int pid) {
    for (VehicleData vd : supportedVehicleData()) {
      if (vd.getPid() == pid)
        return true;
    }
    return false;
  }



  /**
   * Whether all of the PIDs in <code>gaugePids</code> are supported.
   * 
   * @param gaugePids
   *          a list of pids to check against supported PIDs
   * @return true if all of the PIDs in <code>gaugePids</code> are supported
   */
  public static boolean pidsAreSupported(int[] gaugePids) {
    // An empty array returns true. A duplicate entry is counted once per occurrence, so it still
    // matches the length.
    ArrayList<Integer> list = new ArrayList<Integer>();

    for (int gp = 0; gp < gaugePids.length; gp++) {
      if (pidIsSupported(gaugePids[gp]))
        list.add(gaugePids[gp]);
    }

    return list.size() == gaugePids.length;
  }



  /**
   * Replaces the supported PIDs.
   * 
   * @param pids
   *          with an array of the PIDs to be set as supported.
   */
  public synchronized static void setSupportedPIDs(int[] pids) {
    // Clearing first makes PIDs absent from pids unsupported; null pids leaves nothing supported.
    sSupportedVehicleData.clear();
    addSupportedPIDs(pids);
  }



  /**
   * Adds to the supported PIDs
   * 
   * @param pids
   *          An array of the PIDs to be set as supported.
   */
  public synchronized static void addSupportedPIDs(int[] pids) {
    if (pids != null) {
      for (int pid : pids) {
        // PIDs without a pooled instance are skipped silently, so only decodable PIDs become
        // supported.
        VehicleData d = sVehicleDataPool.get(pid);
        if (null != d) {
          sSupportedVehicleData.put(pid, d);
        }
      }
    }
  }
  
  
  /*
   * MAF, RPM and speed needed
   */
  public static final int[] FUEL_RATE_MAF_DIRECT_PIDS = {
    0x10, 0x0C, 0x0D
  };
  
  
  /*
   * RPM, MAP, IAT and speed needed
   */
  public static final int[] FUEL_RATE_IAT_IAP_PIDS = {
    0x0C, 0x0B, 0x0F, 0x0D
  };
  
  
  /*
   * Load, RPM and speed needed
   */
  public static final int[] FUEL_RATE_LOAD_RPM_PIDS = {
    0x04, 0x0C, 0x0D
  };
  
  
  /*
   * Load and speed only needed
   */
  public static final int[] FUEL_RATE_LOAD_ONLY_PIDS = {
    0x04, 0x0D
  };
  
  
  
  /**
   * True if at least one of the four PID sets is fully supported.
   */
  public static boolean supportsFuelConsumption() {
    
    return pidsAreSupported(FUEL_RATE_MAF_DIRECT_PIDS)
        || pidsAreSupported(FUEL_RATE_IAT_IAP_PIDS)
        || pidsAreSupported(FUEL_RATE_LOAD_RPM_PIDS)
        || pidsAreSupported(FUEL_RATE_LOAD_ONLY_PIDS)
        ;
    
  }
  
  
  
  
  /**
   * S-IDs we know have multiple parts
   */
  public static final int[] MULTI_PART_SIDS = {
        0x03, 0x07, 0x09
  };
  
  
  /**
   * from() uses this to route data through add() instead of set().
   */
  public static boolean isMultiPartSID(int sid) {
    for (int i : MULTI_PART_SIDS) {
      if (i == sid) {
        return true;
      }
    }
    
    return false;
  }


  /**
   * Creates VehicleData instances depending on the SID and PID
   * 
   * @param sid the SID of the response
   * @param pid the PID of the response
   * @param data the response data
   * @param listener notified before the data is set, may be null
   * 
   * @return A VehicleData instance
   */
  public static final VehicleData from(int sid, int pid, int[] data, ResponseCreateListener listener) {
    // Pooled PIDs return the same shared instance on every call, so each response overwrites the
    // previous values. The cases below create a fresh object instead. Null data or an unknown
    // sid/pid returns null.
    VehicleData vd = null;

    if (data != null)
      switch (sid) {
      case 0x01:
      case 0x02:
        switch (pid) {
        case 0x00:
        case 0x20:
        case 0x40:
          vd = new SupportedPIDs();
          break;
        case 0x01:
          vd = new DTCStatus();
          break;
        case 0x03:
          vd = new FuelSystemStatus();
          break;
        case 0x12:
          vd = new SecondaryAirStatus();
          break;
        default:
          vd = sVehicleDataPool.get(pid);
          break;
        }
        break;

      case 0x03:
      case 0x04:
      case 0x09:
        // Any pid maps to the one shared instance for the SID.
        vd = sNonGaugeMessages.get(sid);
        break;
      }

    if (vd != null) {
      // SID and PID are stamped before decoding, so set() can read getPid(), as SupportedPIDs
      // does.
      vd.setSid(sid).setPid(pid);

      // The listener runs before the new data is applied, so shared instances still hold their
      // previous values.
      if (listener != null)
        listener.beforeSet(vd, sid, pid, data);
      
      // Instances for SIDs 0x03 and 0x09 must implement MultiPartVehicleData or the cast throws
      // ClassCastException; SID 0x04 goes through set().
      if (isMultiPartSID(sid)) {
        ((MultiPartVehicleData) vd).add(data);
      } else {
        vd.set(data);
      }
    }

    return vd;
  }
  
  
  /**
   * Adds the <b>pid</b> to the list of PIDs that we need.
   * <br><br>
   * Updates the internally-kept reference count for the <b>pid</b>.
   * @param pid PID that we need and whose reference count should be incremented
   */
  public static void needPid(int pid) {
    // Get reference count
    Integer refCount = sPidReferenceCounts.get(pid);
    // A first request starts from zero; each call adds one and should be paired with
    // dontNeedPid().
    if (refCount == null)
      refCount = new Integer(0);
    
    refCount = refCount+1;
    sPidReferenceCounts.put(pid, refCount);
    
    Log.v(TAG, "needPid(): Ref count for pid " + pid + " is " + refCount);
  }
  
  
  /**
   * Indicate that we need each pid in <b>pids</b>.
   * 
   * @param pids array of PIDs that we need
   */
  public static void needPids(int[] pids) {
    for (int pid : pids) {
      needPid(pid);
    }
  }
  
  
  /**
   * Decreases the reference count for the <b>pid</b>.
   * <br><br>
   * If the reference count reaches <=0, the reference count is removed.
   * 
   * @see VehicleData#dontNeedPids(int[])
   * 
   * @param pid PID whose reference count should be decremented
   */
  public static void dontNeedPid(int pid) {
    // Get reference count
    Integer refCount = sPidReferenceCounts.get(pid);

    if (refCount != null) {
      refCount = refCount - 1;
      // At zero the entry is removed, so getReferencedPids() no longer lists the PID.
      if (refCount <= 0)
        sPidReferenceCounts.remove(pid);
      else
        sPidReferenceCounts.put(pid, refCount);
      
      Log.v(TAG, "dontNeedPid(): Ref count for pid " + pid + " is " + refCount);
      
    } else {
      // Releasing an unreferenced PID only logs; counts never go below zero.
      Log.v(TAG, "Reference count removed for non-referenced PID " + pid);
    }
  }
  
  
  /**
   * For each pid in <b>pids</b>, it calls
   * {@link VehicleData#dontNeedPid(int)}
   * 
   * @param pids array of PIDs whose reference count should be decremented
   */
  public static void dontNeedPids(int[] pids) {
    for (int pid : pids) {
      dontNeedPid(pid);
    }
  }
  
  
  /**
   * Retrieves the reference count for <b>pid</b>.
   * 
   * @param pid PID whose reference count should be obtained
   * @return reference count for the <b>pid</b>, or zero if it has been removed ({@link VehicleData#dontNeedPid(int)} reduces the reference count to zero)
   */
  public static int getReferenceCountFor(int pid) {
    Integer val = sPidReferenceCounts.get(pid);
    // A removed or never-needed PID reports zero.
    return val != null ? val : 0;
  }
  
  
  /**
   * Removes all reference counts for all PIDs
   */
  public static void clearPidReferenceCounts() {
    sPidReferenceCounts.clear();
  }
  
  
  /**
   * Retrieves all PIDs that we consider to be "referenced" (that we need).
   * 
   * @return list of referenced PIDs.
   */
  public static ArrayList<Integer> getReferencedPids() {
    ArrayList<Integer> pids = new ArrayList<Integer>();
    
    for (int pid : sPidReferenceCounts.keySet()) {
      if (sPidReferenceCounts.get(pid) > 0)
        pids.add(pid);
    }
    
    return pids;
  }



  /**
   * Left-pads to at least eight binary digits: 5 gives "00000101"; values above 255 give longer
   * strings.
   */
  protected static String toBits(int data) {
    String bits = Integer.toBinaryString(data);
    while (bits.length() < 8)
      bits = "0" + bits;

    return bits;
  }



  /**
   * Bit 0 is the least significant; isBitSet(0x04, 2) is true.
   */
  protected static boolean isBitSet(int d, int i) {
    return (d & (1 << i)) != 0;
  }


  /** The mode that this instance represents */
  private int mSid;

  /** The PID that this instance represents */
  private int mPid;

  /** The DATA that this instance holds */
  private int[] mData;

  protected Category mCategory = Category.GENERIC;

  private String mName = getClass().getSimpleName();

  private String mShortName = getClass().getSimpleName();

  private String mDescription = "";

  private String mMetricUnitName = "";
  private String mImperialUnitName = "";
  
  
  /**
   * mData stays null until set() when the shorter constructors are used.
   */
  protected VehicleData(int mode, int pid, int[] data, Category cat) {
    mSid = mode;
    mPid = pid;
    mData = data;
    mCategory = cat;
  }



  protected VehicleData(Category cat, int[] data) {
    this(0, 0, data, cat);
  }



  protected VehicleData(Category cat) {
    this(cat, null);
  }



  protected VehicleData() {
    this(Category.GENERIC, null);
  }



  public int getSid() {
    return mSid;
  }



  public VehicleData setSid(int sid) {
    mSid = sid;
    return this;
  }



  public int getPid() {
    return mPid;
  }



  public VehicleData setPid(int pid) {
    mPid = pid;
    return this;
  }



  /**
   * The obd2 response value
   * 
   * @return The obd2 value
   */
  public abstract Number getValue();



  public Category getCategory() {
    return mCategory;
  }

  /*
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return String.format("{%s: %s %s}", getName(), toStringValue(), getUnitName());
  }


  /**
   * Gets a human-readable name for this object.
   * 
   * @return A human-readable name for this object.
   */
  public String getName() {
    return mName;
  }



  public void setName(String name) {
    mName = name;
  }



  public String getShortName() {
    return mShortName;
  }



  public void setShortName(String name) {
    mShortName = name;
  }



  /**
   * Gets a human-readable description for this object or an empty string if
   * there is no available description.
   * 
   * @return A human-readable description of this object or an empty string.
   */
  public String getDescription() {
    return mDescription;
  }



  public void setDescription(String desc) {
    mDescription = desc;
  }



  /**
   * Given a percentage value (0 - 100), returns the appropriate percentage for
   * the current PID gauge.
   * 
   * @param percentage
   *          to convert
   * @return equivalent percentage
   */
  public int normalizeGaugeValue(int percentage) {
    // Identity by default; subclasses with a signed range override it.
    return percentage;
  }



  /**
   * This is the human-readable value representing this object's value.
   * 
   * @return The human-readable string
   */
  public String toStringValue() {
    return PacketMaker.toString(mData);
  }



  /**
   * Retrieves the measurement unit name appropriate to the given LanguageMode.
   * 
   * @see VehicleData#setMetricUnitName(String)
   * @see VehicleData#setImperialUnitName(String)
   * 
   * @return The measurement unit name appropriate to the given LanguageMode
   */
  public String getUnitName() {
    // Any mode other than METRIC yields the imperial name.
    return (languageMode == LanguageMode.METRIC) ? mMetricUnitName : mImperialUnitName;
  }



  /**
   * Sets the measurement unit name for Metric mode
   * 
   * @param name
   *          to set
   * @see VehicleData#getUnitName()
   * @see VehicleData#setImperialUnitName(String)
   */
  public void setMetricUnitName(String name) {
    mMetricUnitName = name;
  }



  /**
   * Sets the measurement unit name for Imperial mode
   * 
   * @param name
   *          to set
   * @see VehicleData#getUnitName()
   * @see VehicleData#setMetricUnitName(String)
   */
  public void setImperialUnitName(String name) {
    mImperialUnitName = name;
  }



  /**
   * Subclasses call this first so the raw packet is kept for toStringValue(); they read value
   * bytes from index 2.
   */
  protected void set(int[] data) {
    mData = data;
  }

  
  /**
   * Called by from() after SID and PID are set, before the data is applied.
   */
  public interface ResponseCreateListener {
    public void beforeSet(VehicleData vd, int sid, int pid, int[] data);
  }

}
