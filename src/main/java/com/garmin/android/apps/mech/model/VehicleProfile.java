/*
 * Keeps an in-memory, process-wide list of vehicle presets, each given an id derived from its
 * name, and finds them by that id with a linear scan.
 */
package com.garmin.android.apps.mech.model;

import com.garmin.android.apps.mech.api.mlg.FuelType;

import java.io.Serializable;
import java.util.ArrayList;

public class VehicleProfile implements Serializable {

	private static final long serialVersionUID = 4906336919393812713L;

	private long id;
	private String mName;
	private int mEngineDisplacement;
	private int mRedline;
	private FuelType mFuelType;

	private static final ArrayList<VehicleProfile> sVehicleProfiles = new ArrayList<VehicleProfile>();


	/**
	 * Adds a new vehicle profile to the collection
	 * @param newItem
	 */
	public static VehicleProfile add(final VehicleProfile newItem) {
		// The id is the name's String.hashCode, so the name must be set and non-null before add.
		// Two profiles with the same name share an id, and findById returns the one added first.
		newItem.setId(newItem.getName().hashCode());
		sVehicleProfiles.add(newItem);
		return newItem;
	}

	/**
	 * Finds a vehicle profile by its id
	 */
	public static VehicleProfile findById(final long id) {
		// Returns null when no profile has the id.
		VehicleProfile vp = null;
		for (VehicleProfile item : all()) {
			if (item.getId() == id) {
				vp = item;
				break;
			}
		}
		return vp;
	}

	/**
	 * Gets all vehicle profiles
	 */
	public static ArrayList<VehicleProfile> all() {
		// Returns the static list itself, so a caller's changes affect every later add and lookup.
		return sVehicleProfiles ;
	}

	public long getId() {
		return id;
	}

	public void setId(final long id) {
		this.id = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(final String name) {
		this.mName = name;
	}

	public int getEngineDisplacement() {
		return mEngineDisplacement;
	}

	public void setEngineDisplacement(final int engineDisplacement) {
		this.mEngineDisplacement = engineDisplacement;
	}

	public int getRedline() {
		return mRedline;
	}

	public void setRedline(final int redline) {
		this.mRedline = redline;
	}

	public FuelType getFuelType() {
		return mFuelType;
	}

	public void setFuelType(final FuelType fuelType) {
		this.mFuelType = fuelType;
	}

}
