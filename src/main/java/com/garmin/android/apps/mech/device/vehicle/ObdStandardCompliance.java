/*
 * Reads which OBD standard the vehicle reports from data byte 2 and maps it to a Type.
 * Unrecognised codes fall back to Unknown.
 */
package com.garmin.android.apps.mech.device.vehicle;

public class ObdStandardCompliance extends VehicleData  {
  
  public static enum Type {
    Unknown(0x00),
    ObdIICARB(0x01),
    ObdIIEPA(0x02),
    ObdAndObdII(0x03),
    ObdI(0x04),
    NonCompliant(0x05),
    Eobd(0x06),
    EobdAndObdII(0x07),
    EobdAndObd(0x08),
    EobdObdAndObdII(0x09),
    Jobd(0x0A),
    JobdAndObdII(0x0B),
    JobdAndEobd(0x0C),
    JobdEobdAndObdII(0x0D);


    private final int value;
    private Type(int val) { value = val; }
    /**
     * Linear scan over the constants; an id with no match, such as 0x0E, yields Unknown rather
     * than null.
     */
    public static Type from(int id) {
      for (Type t : values()) {
        if (t.value == id) return t;
      }
      return Unknown;
    }
  }

  private Type mType;

  public ObdStandardCompliance() {
    super(VehicleData.Category.NON_GAUGE);
  }
  
  @Override
  public Number getValue() {
    return 0;  // Cuz we have to return something
  }


  public Type getType() {
    return mType;
  }
  
  @Override
  protected void set(int[] data) {
    super.set(data);

    // A short response resets the type to Unknown instead of keeping the old one. getType returns
    // null only before the first call to set.
    if (data.length >= 3) {
      mType = Type.from(data[2]);
    } else {
      mType = Type.Unknown;
    }
    
  }
  
}
