package com.garmin.android.apps.mech.api.db;

/**
 * Diagnostic description (DTC) column definitions.
 */
public interface DiagCodeColumns extends BaseColumns {
	
	/**
	 * (String) DTC code
	 */
	public static final String NAME = "name";
	
	/**
	 * (String) DTC description
	 */
	public static final String DESCRIPTION = "description";
	
	/**
	 * (String) The locale for which this description relates.
	 */
	public static final String LOCALE = "locale";

	/**
	 * (boolean) Flag value indicating if the diagnostic code is a custom (manufacturer-defined) code. A value of one "1"
	 * indicates a custom DTC, zero "0" indicates that the DTC is not custom.
	 */
	public static final String CUSTOM = "custom";

	/**
	 * List of available diagnostic code table column names.
	 */
	public static final String[] ALL_COLUMNS = {
		"_id"
		, NAME
		, DESCRIPTION
		, LOCALE
		, CUSTOM
	};

}
