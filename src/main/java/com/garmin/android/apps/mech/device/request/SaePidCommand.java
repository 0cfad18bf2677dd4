/*
 * Holds one request made of an ECU address, a SID, a PID, an extra byte and an optional length,
 * and turns it into ints. 0xFF marks an unused byte. A length of -1 means the count of bytes
 * before the first 0xFF. toIntArray always yields five entries, and toSingleCommandIntArray
 * prefixes them with 2.
 */
package com.garmin.android.apps.mech.device.request;

public class SaePidCommand {
  private int mEcuToLog;
  private int mSid = 0xFF;
  private int mPid = 0xFF;
  private int mExtra = 0xFF;
  /**
   * -1 asks toIntArray to derive the length rather than use a stored value.
   */
  private int mLength = -1;

  public SaePidCommand(int ecu, int sid, int pid, int extra) {
    mEcuToLog = ecu;
    mSid = sid;
    mPid = pid;
    mExtra = extra;
  }

  public SaePidCommand(int ecu, int sid, int pid, int extra, int length) {
    mEcuToLog = ecu;
    mSid = sid;
    mPid = pid;
    mExtra = extra;
    mLength = length;
  }

  public SaePidCommand(int ecu, int sid, int pid) {
    // Leaving extra at 0xFF gives a derived length of 2 when sid and pid are both set.
    this(ecu, sid, pid, 0xFF);
  }

  public int getEcuToLog() {
    return mEcuToLog;
  }

  public int getSid() {
    return mSid;
  }

  public int getPid() {
    return mPid;
  }

  public int getExtra() {
    return mExtra;
  }

  public int getLength() {
    return mLength;
  }

  public int[] toSingleCommandIntArray() {
    int[] ints = toIntArray();
    int[] retInts = new int[ints.length + 1];
    // The marker 2 comes first, so the result has six entries.
    retInts[0] = 2;
    for (int i = 0; i < ints.length; i++) {
      retInts[i+1] = ints[i];
    }
    return retInts;
  }

  public int[] toIntArray() {
    int[] pidCmd = {mSid, mPid, mExtra};
    int length = mLength;
    // Example: sid 0x01, pid 0x0C and extra 0xFF give length 2, while three non-0xFF bytes give 3.
    if (length == -1) {
      for (length = 0; length < pidCmd.length; length++) {
        if (pidCmd[length] == 0xFF) {
          break;
        }
      }
    }

    // Unused bytes are still sent as 0xFF, and the length tells which ones count.
    return new int[] {mEcuToLog, length, mSid, mPid, mExtra};
  }

  @Override
  public String toString() {
    return String.format("{%s: ecu=%d sid=%d pid=%d extra=%d len=%d}",
        this.getClass().getSimpleName(), mEcuToLog, mSid, mPid, mExtra, mLength);
  }
}
