/*
 * Plain data holder for one trouble-code row: id, code name, description, locale and
 * manufacturer-specific flag, each read and written through its own getter and setter with no
 * checks.
 */
package com.garmin.android.apps.mech.model;

/**
 * One row of the DiagCode table: a trouble code (e.g. P0100) and its description.
 */
public class DiagCode {

	/** auto id from db **/
	private long mId;
	/** trouble code, e.g. P0100 **/
	private String mName;
	private String mDescription;
	/** language of the description; null for the default set **/
	private String mLocale;
	/** true for a manufacturer-specific code **/
	private boolean mCustom;

	/**
	 * Fields keep Java defaults (id 0, custom false, strings null) until set.
	 */
	public DiagCode() {
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getLocale() {
		return mLocale;
	}

	public void setLocale(String locale) {
		mLocale = locale;
	}

	public boolean isCustom() {
		return mCustom;
	}

	public void setCustom(boolean custom) {
		mCustom = custom;
	}
}
