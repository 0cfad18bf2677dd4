/*
 * Static access to persisted vehicles through a MechanicDB that init sets, plus a delayed
 * background save of fuel tables. init must run before add, update, findById, all or delete.
 * Fuel-table saves go through a Handler: each new schedule for a vehicle replaces any pending
 * message for that id and fires after five seconds. An AsyncTask then performs the save off the
 * calling thread.
 */
package com.garmin.android.apps.mech.model;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.api.db.AccelRunTable;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.TripTable;
import com.garmin.android.apps.mech.api.mlg.MutableFuelTable;
import com.garmin.android.apps.mech.api.trip.Trip;

import java.util.ArrayList;

/**
 *  Storage/loader for {@link UserVehicle}s
 */
public class UserVehicleStorage
{
	private static final String TAG = UserVehicleStorage.class.getSimpleName();
	/**
	 * Saves one table on a background thread. Failures are printed and otherwise dropped.
	 */
	static class SaveFuelTableTask extends AsyncTask<Void, Void, Void>
	{

		private MutableFuelTable mTable;
		private int mVehicleId;
		
		SaveFuelTableTask(MutableFuelTable table, int vehicleId)
		{
			mTable = table;
			mVehicleId = vehicleId;
		}

		@Override
		protected Void doInBackground(Void... args)
		{
			Log.v(TAG, String.format("Saving fuel table for vehicle %d", mVehicleId));
			try
			{
				mTable.save(mVehicleId);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}
	}
	
	private static final int SAVE_TABLE_DELAY = 5 * 1000;
	
	/**
	 * It is created during class initialization with the Callback-only constructor, so it runs on
	 * the looper of the thread that first loads this class. msg.what carries the vehicle id and
	 * msg.obj the table. Ids that are zero or negative after the int cast are not saved.
	 */
	private static final Handler sSaveFuelTableHandler = new Handler(new Handler.Callback()
	{

		@Override
		public boolean handleMessage(Message msg)
		{
			int id = msg.what;
			MutableFuelTable table = (MutableFuelTable)msg.obj;
			if (id>0 && table != null)
			{
				SaveFuelTableTask task = new SaveFuelTableTask(table, id);
				task.execute();
			}			
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});
	
	private static MechanicDB sMechanicDb;
	
	public static UserVehicle add(final UserVehicle vehicle) throws Exception {
		return sMechanicDb.insert(vehicle);
	}

	public static UserVehicle update(final UserVehicle vehicle) throws Exception {
		return sMechanicDb.update(vehicle);
	}

	public static UserVehicle findById(final long id) {
		return sMechanicDb.findById(UserVehicle.class, id);
	}

	public static ArrayList<UserVehicle> all() {
		return sMechanicDb.findAll(UserVehicle.class);		
	}

	
	public static void delete(final UserVehicle vehicle) {
		sMechanicDb.delete(vehicle);
		// The vehicle's trips and accel runs are removed by its id after the vehicle itself.
		TripTable tripTable = sMechanicDb.getTable(Trip.Stats.class);
		AccelRunTable arTable = sMechanicDb.getTable(AccelRun.Results.class);

		tripTable.deleteByVehicleId(vehicle.getId());
		arTable.deleteByVehicleId(vehicle.getId());
		
		// clear prefs
		if (vehicle == MechanicApp.getInstance().getVehicle()) {
			// This runs only when the deleted object is the same instance as the current vehicle,
			// compared by reference. The saved preference and the app's selection are then
			// cleared.
			SharedPreferences prefs = MechanicApp.getInstance().getPreferences();
			prefs.edit().remove("current.vehicle").commit();
			MechanicApp.getInstance().setVehicle(null);
		}
	}	
	
	/**
	 * Scheduled a background save operation to persist the fuel table for the user vehicle
	 * @param id vehicle id
	 */
	public static void scheduleSaveFuelTable(long id, MutableFuelTable table) {
		// The id is narrowed to int to serve as the message code. removeMessages cancels a pending
		// save for the same code, so calls within five seconds collapse into one save of the
		// latest table.
		int uniqueId = (int)id;
		sSaveFuelTableHandler.removeMessages(uniqueId);
		Message msg = sSaveFuelTableHandler.obtainMessage(uniqueId, table);
		sSaveFuelTableHandler.sendMessageDelayed(msg, SAVE_TABLE_DELAY);
	}
	
	/** 
	 * Initializes the storage system
	 * @param db
	 * @throws Exception
	 */
	public static synchronized void init(MechanicDB db) throws Exception {
		sMechanicDb = db;
	}
}
