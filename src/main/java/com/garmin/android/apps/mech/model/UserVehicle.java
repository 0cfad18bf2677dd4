package com.garmin.android.apps.mech.model;

import android.content.Context;
import android.net.Uri;

import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.api.mlg.MutableFuelTable;

/**
 * User vehicle data
 */
public class UserVehicle
{
	/**
	 * Built when the class loads. DefaultUserVehicle needs MechanicApp.getInstance(), so the app
	 * must be up before UserVehicle is first touched.
	 */
	public static final UserVehicle DEFAULT = new DefaultUserVehicle();
	
	/** unique id **/
    private long mId = 0;
	/** user assigned name **/
    private String mName;
	/** weight of vehicle **/
    private float mWeight;
	/** engine displacement **/
    private int mEngineDisplacement;
	/** engine redline max RPM **/
    private int mRedline;
	/** fuel type gasoline or diesel **/
    private FuelType mFuelType;
	/** encoded vehicle photo URI **/
    private Uri mImageUri;
    /** learning fuel table for this vehicle */
    private MutableFuelTable mFuelTable;
    
    public UserVehicle() {
    	// database ctor
    }
    
	protected UserVehicle(String name, float weight, int displacement, int redline, FuelType fuelType) {
		mName = name;
		mWeight = weight;
		mEngineDisplacement = displacement;
		mFuelType = fuelType;
		mRedline = redline;
	}

	public long getId() {
		return mId;
	}

	public void setId(final long id) {
		this.mId = id;
	}

	/**
	 * Gets the vehicle's name
	 */
	public String getName() {
		return mName;
	}

	/**
	 * Sets the vehicle's name
	 */
	public void setName(final String name) {
		this.mName = name;
	}

	/**
	 * Gets the vehicle's engine displacement
	 */
	public int getEngineDisplacement() {
		return mEngineDisplacement;
	}

	/**
	 * Sets the vehicle's engine displacement		
	 */
	public void setEngineDisplacement(final int engineDisplacement) {
		this.mEngineDisplacement = engineDisplacement;
	}
	
	/**
	 * Gets the vehicle's engine redline
	 * @return redline
	 */
	public int getRedline() {
		return mRedline;
	}
	
	/**
	 * Sets the vehicle's engine redline
	 */
	public void setRedline(final int redline) {
		this.mRedline = redline;
	}
	
	/**
	 * Gets the average weight of the vehicle
	 */
	public float getWeight() {
		return mWeight;
	}

	/**
	 * Sets the average weight of the vehicle
	 */
	public void setWeight(final float wt) {
		this.mWeight = wt;
	}

	public FuelType getFuelType() {
		return mFuelType;
	}

	public void setFuelType(final FuelType fuelType) {
		this.mFuelType = fuelType;
	}

	public Uri getImageUri() {
		return mImageUri;
	}

	
	public String getImageUriString() {
		// Null when no image is set.
		return mImageUri != null ? mImageUri.toString() : null;
	}
	
	public void setImageUri(final Uri uri) {
		this.mImageUri = uri;
	}
	
	/**
	 * Gets or creates the learning fuel table associated with this vehicle
	 */
	public MutableFuelTable getFuelTable(Context ctx) {
		// The field must be assigned before initFuelTable. That method calls back into
		// getFuelTable, which then returns the new table instead of creating another.
		if (mFuelTable == null) {
			mFuelTable = new MutableFuelTable(ctx);
			initFuelTable(ctx);
		}
		return mFuelTable;
	}
	

	
	/**
	 * Saves the fuel table if it has changed
	 */
	public void saveState(Context ctx) throws Exception{
		// May create and load the table first. Save failures are printed and swallowed, so nothing
		// reaches the caller despite the throws clause.
		MutableFuelTable mt = getFuelTable(ctx);
		if (mt.isDirty()) {
			try {
				mt.save(getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}		
	}
	
	public void initFuelTable(Context ctx) {
		MutableFuelTable mt = getFuelTable(ctx);
		try {
			// On failure the table stays as freshly constructed.
			mt.load(getId());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
