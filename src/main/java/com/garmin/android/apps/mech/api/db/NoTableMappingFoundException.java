/*
 * Unchecked exception that MechanicDB throws when a class has no registered table; the message is
 * the class name.
 */
package com.garmin.android.apps.mech.api.db;

public class NoTableMappingFoundException extends RuntimeException {
	private static final long serialVersionUID = 7066426467222245080L;

	public NoTableMappingFoundException(String detailMessage) {
		super(detailMessage);
	}
}
