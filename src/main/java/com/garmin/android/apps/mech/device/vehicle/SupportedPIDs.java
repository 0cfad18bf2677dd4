/*
 * Decodes a supported-PIDs response. Data bytes 2 to 5 form a 32-bit mask, read from the most
 * significant bit of byte 2 onward, and each set bit marks a PID that follows this object's own
 * PID. set hands the array to extractPIDs, which builds the PID list and also records whether the
 * final bit announces the next range.
 */
package com.garmin.android.apps.mech.device.vehicle;

import java.util.ArrayList;

public class SupportedPIDs extends VehicleData {

  private static final String TAG = SupportedPIDs.class.getSimpleName();
  private static final boolean DEBUG = false;

  
  private int[] mSupportedPIDs;
  private boolean mSupportsAdditionalPids;


  public SupportedPIDs() {
    super(VehicleData.Category.NON_GAUGE);
  }
  
  @Override
  public Number getValue() {
    return 0;
  }
  
  public int[] getSupportedPIDs() {
    return mSupportedPIDs;
  }
  
  public boolean supportsAdditionalPids() {
    return mSupportsAdditionalPids;
  }
  
  @Override
  protected void set(int[] data) {
    super.set(data);

    // With fewer than six entries the previous list is kept; it stays null until a full response
    // arrives.
    if (data.length >= 6) {
      mSupportedPIDs = extractPIDs(data);
    }
    
  }
  
  
  protected int[] extractPIDs(int[] data) {
    ArrayList<Integer> pidList = new ArrayList<Integer>();
    
    char[] chars = {
        (char) data[2],
        (char) data[3],
        (char) data[4],
        (char) data[5]
    };
    
    StringBuilder allBits = new StringBuilder();
    int pid = this.getPid();
    // Bit n, counting from 1, maps to pid + n: for PID 0x00 the first bit is PID 0x01, and for
    // 0x20 it is 0x21.
    int pidIdx = 1;
    
    for (int i = 0; i < chars.length; i++) {
      StringBuilder buf = new StringBuilder(Integer.toBinaryString(chars[i]));
      // Left-pads to eight digits so each byte covers exactly eight PID slots; without this, 0x05
      // would give only three bits and shift every later PID.
      while (buf.length() < 8)
        buf.insert(0, "0");
      
      String str = buf.toString();
      allBits.append(str);
      
      int len = str.length();
      for (int c = 0; c < len; c++) {
        char ch = str.charAt(c);
        if ('1' == ch) {
          pidList.add(pidIdx + pid);
        }
        pidIdx++;
      }
    }
    
    int[] pids = new int[pidList.size()];
    int len = pids.length;
    for (int i = 0; i < len; i++) {
      pids[i] = pidList.get(i);
    }

    // The last bit tells whether the next PID range is supported as well
    mSupportsAdditionalPids = allBits.length() >= 32 && allBits.charAt(31) == '1';
    
    return pids;
  }
  
}
