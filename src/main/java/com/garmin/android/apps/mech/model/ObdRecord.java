package com.garmin.android.apps.mech.model;

import android.os.SystemClock;

/**
 * Encapsulation of an OBD result
 */
public class ObdRecord {

	/** auto id from db **/
	private long mId;
	/** trip id this record belongs to **/
	private long mTripId;
	/** timestamp (elapsed clock) **/
	private long mTime;
	/** service id (OBD mode) **/
	private int mSid;
	/** parameter id **/
	private int mPid;
	/** data value **/
	private String mValue;
	/** short name of data type **/
	private String mName;
	/** unit of measurement for data value **/
	private String mUnit;
	
	/**
	 * Used by the database loader. Fields stay 0 or null until set.
	 */
	public ObdRecord() {
		// database constr
	}
	
	/**
	 * Creates a new OBD record with timestamp set to "now"
	 * @param tripId trip id
	 * @param sid OBD sid
	 * @param pid OBD pid
	 * @param name data type
	 * @param value data value
	 * @param unit unit of measurement for value
	 */
	public ObdRecord(final long tripId, final int sid, final int pid, final String name, final String value, final String unit) {
		this();
		// Elapsed realtime since boot, not wall-clock time. It counts time spent in sleep and is
		// only comparable within one boot.
		mTime = SystemClock.elapsedRealtime();
		mTripId = tripId;
		mSid = sid;
		mPid = pid;
		mName = name;
		mValue = value;
		mUnit = unit;
	}
	
	public long getId() {
		return mId;
	}

	public void setId(final long id) {
		this.mId = id;
	}

	public long getTripId() {
		return mTripId;
	}	
	
	public void setTripId(final long id) {
		this.mTripId = id;
	}
	
	public long getTime() {
		return mTime;
	}

	public void setTime(final long time) {
		this.mTime = time;
	}
	
	public int getSid() {
		return mSid;
	}

	public void setSid(final int sid) {
		this.mSid = sid;
	}
	
	public int getPid() {
		return mPid;
	}

	public void setPid(final int pid) {
		this.mPid = pid;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(final String value) {
		this.mValue = value;
	}	

	public String getName() {
		return mName;
	}
	
	public void setName(final String n) {
		this.mName = n;
	}		
	
	public String getUnit() {
		return mUnit;
	}

	public void setUnit(final String unit) {
		this.mUnit = unit;
	}
	
	@Override
	public String toString() {
		// Omits id and time.
		return String.format("{ObdRecord: tripId=%d sid=%d pid=%d name=%s value=%s unit=%s}", mTripId, mSid, mPid, mName, mValue, mUnit);
	}	

  public static String toCSVTitles() {
    return "name,timeInMs,mode,pid,value,unit";
  }
  
  /**
   * Column order matches toCSVTitles. Fields are written raw, without quoting, so a comma inside
   * name, value or unit adds a column. timeInMs is elapsed realtime.
   */
  public String toCSVData() {
    return String.format("%s,%d,%d,%d,%s,%s",
          mName,
          mTime,
          mSid,
          mPid,
          mValue,
          mUnit );	      
  }
}
