/*
 * Shows one trip's statistics as a two-column list and lets the user export the trip's OBD records
 * to a CSV file or delete them. onCreate takes the trip from the intent, either as a serialized
 * object or as an id looked up in the database, and loadList formats each value in imperial or
 * metric units for the Adapter. Export runs through a confirm dialog, onExportOBDData and
 * ObdExportTask, which writes on a background thread and reports progress to a managed
 * ProgressDialog. The task is carried across configuration changes through
 * onRetainNonConfigurationInstance, with the dialog detached in onSaveInstanceState and reattached
 * in onCreateDialog or onPrepareDialog. Cancelling clears a flag that the record walk checks after
 * each row.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.db.DBTable;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.ObdDumpTable;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.ObdRecord;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.util.Animate;
import com.garmin.android.apps.mech.util.Strings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Date;

public class TripSummaryActivity extends Activity implements View.OnClickListener {
	private static final String TAG = TripSummaryActivity.class.getSimpleName();
	
	/**
	 * One list row: a string resource id for the title and an already formatted value.
	 */
	static class Item {
		int titleResId;
		String value;
		Item(int id, String val) {
			titleResId = id;
			value = val;
		}
	}
	/**
	 * Binds the fixed row list built by loadList; the position doubles as the item id.
	 */
	class Adapter extends BaseAdapter {
		ArrayList<Item> mItems = new ArrayList<Item>();
		LayoutInflater mInflater;
		
		Adapter(Context context, ArrayList<Item> items) {
			mInflater = LayoutInflater.from(context);
			mItems = items;
		}

		@Override
		public int getCount() {
			return mItems.size();
		}
		@Override
		public Object getItem(int position) {
			return mItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			View v = view;
			// Reuses a recycled row when the list supplies one and inflates a new one only
			// otherwise.
			if (v == null) {
				v = mInflater.inflate(R.layout.trip_summary_item, null);
			}
			
			final Item item = (Item) getItem(position);
			
 			TextView tv = (TextView) v.findViewById(android.R.id.text1);
			// The int overload of setText resolves the id as a string resource.
			tv.setText(item.titleResId);
			tv = (TextView) v.findViewById(android.R.id.text2);
			tv.setText(item.value);
						
			return v;
		}
	}
	
	ListView mListView;
	/**
	 * Trip being shown, set once in onCreate; when it stays null the activity finishes without
	 * building the list.
	 */
	Trip.Stats mTrip;

	/**
	 * Latest export task; it may be one carried over from the previous activity instance.
	 */
	ObdExportTask mExportTask;
	View mButtonLayout;
	Button mExportButton;
	Button mClearButton;
	
	/**
	 * Progress values and the result are both plain messages: progress goes to the dialog text and
	 * the result to a toast.
	 */
	class ObdExportTask extends AsyncTask<Trip.Stats, String, String> implements DialogInterface.OnCancelListener {
		Context mContext;
		
		ObdExportTask(Context context) {
			mContext = context;
		}
		
		@Override
		public void onCancel(DialogInterface dlg) {
			cancel();
		}
		
		/**
		 * Only clears a flag, so the walk stops after the record it is writing; AsyncTask's own
		 * cancel is not called, so onPostExecute still runs and reports the rows written so far.
		 */
		public synchronized void cancel() {
			mContinue = false;
		}
		
		private boolean mContinue = true;

		@Override
		protected String doInBackground(Trip.Stats... args) {
			// Only the first argument is used.
			final Trip.Stats trip = args[0];
			long nbrItems = 0;
			// The same path is shown to the user in the export confirm dialog.
			final File csvFile = Trip.toObdExportFile(trip);
			File exportFolder = csvFile.getParentFile();
			
			// Ensure the export folder exists
			try {
				// mkdirs also creates missing parent folders; if it fails, the export ends through
				// the catch below and its message is the result.
				if (!exportFolder.exists()) {
					if (!exportFolder.mkdirs()) {
						throw new Exception(String.format("%s directory cannot be created.", exportFolder.toString()));
					}
				}

				// Open the CSV file
				final BufferedWriter writer = new BufferedWriter(new FileWriter(csvFile));
			
				try {
					final MechanicApp app = MechanicApp.getInstance();
					final ObdDumpTable dbTable = (ObdDumpTable) app.getDb().getTable(ObdRecord.class);

					// Set the title line for the columns
					publishProgress(getString(R.string.exporting_getting_records));
					// The file is a header row followed by one newline-terminated row per record.
					writer.write(ObdRecord.toCSVTitles());
					writer.write("\n");
					
					// Walk through all the records persisted for the specified trip
					final long[] total = new long[]{0};
					
					dbTable.forEachByTripId(trip.id, new DBTable.ItemListener<ObdRecord>() {
						// Time of the first non-null record, with -1 meaning none seen yet;
						// records at 5000, 5250 and 5600 are written as 0, 250 and 600.
						long ms = -1;
						@Override
						protected boolean onItem(ObdRecord item) {
							if (item != null) {
								total[0]++;
								
								// Show progress every 10 items
								if (total[0] % 10 == 0) {
									publishProgress(getString(R.string.exporting_item, total[0]));
								}
								
								// Make times relative to the first record
								if (ms == -1) {
									ms = item.getTime();
								}
								
								item.setTime(item.getTime() - ms);
								
								// Write each item to the CSV file
								try {
									writer.write(item.toCSVData());
									writer.write("\n");
									
									// Check for cancellation
									return mContinue;
								} catch (Exception ex) {
									ex.printStackTrace();
									// onItem cannot throw a checked exception, so a write failure
									// is wrapped; the outer catch turns its message into the
									// task's result.
									throw new RuntimeException(ex.getMessage(), ex);
								}
							}
							
							// A null record is not written or counted, and the listener returns
							// false.
							return false;
						}
					});
					
					// Only reached when the walk ends without throwing; an exception makes its
					// message the result instead.
					nbrItems = total[0];
				} finally {
					// Runs on success and on failure, so a failed export leaves a file holding the
					// rows written before the error.
					writer.flush();
					writer.close();
				}
			} catch (Exception ex) {
				// Any failure, including the folder not being created, is shown in the dialog and
				// becomes the toast text.
				ex.printStackTrace();
				publishProgress(ex.getMessage());
				return ex.getMessage();
			}
			
			// Success message carrying the number of records written.
			return getString(R.string.export_obd_record_count, nbrItems);
		}
		
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground; mExportTask is assigned before execute,
			// so the onCreateDialog call made through showDialog already links this task to the
			// dialog.
			showDialog(DLG_IMPORTING_PROGRESS);
			if (mProgress != null) {
				mProgress.setOnCancelListener(this);
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (mProgress != null) {
				mProgress.dismiss();
			}
			// The record count, or the error that ended the export.
			Toast.makeText(TripSummaryActivity.this, result, Toast.LENGTH_LONG).show();
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Only the first value is used; while no dialog is attached, messages are only logged.
			Log.v(TAG, "onProgressUpdate(): msg=" + values[0]);
			if (mProgress != null) {
				mProgress.setMessage(values[0]);
			}
		}
				
		private ProgressDialog mProgress;
		/**
		 * Passing null detaches the task from a dialog owned by an activity that is going away.
		 */
		void setProgressDialog(ProgressDialog dlg) {
			mProgress = dlg;
			if (mProgress != null) {
				mProgress.setOnCancelListener(this);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.trip_summary);
		mListView = (ListView) findViewById(android.R.id.list);
		mButtonLayout = findViewById(R.id.buttonLayout);
		mExportButton = (Button) findViewById(R.id.export);
		mClearButton = (Button) findViewById(R.id.clear);
		mExportButton.setOnClickListener(this);
		mClearButton.setOnClickListener(this);
		
		// Look in the intent for the trip object or trip id
		mTrip = (Trip.Stats) getIntent().getSerializableExtra("extra.ser.data");
		// Falls back to an id lookup when no serialized trip is supplied.
		if (null == mTrip) {
			
			// If the trip object isn't specified, then maybe this was launched from the
			// history and an id of the trip is supplied
			final long id = getIntent().getLongExtra("extra.id", -1);
			if (id != -1) {
				final MechanicDB db = MechanicApp.getInstance().getDb();
				mTrip = db.findById(Trip.Stats.class, id);
			}
		}
		
		// No point in trying to show anything else if the trip object is not specified
		if (mTrip != null) {
			loadList(mTrip);
			
			// Set by the caller to say whether the trip has OBD records, which decides whether the
			// export and clear buttons are shown.
			final boolean hasDumps = getIntent().getBooleanExtra("extra.has.data", false);
			if (hasDumps) {
				Animate.showView(mButtonLayout, AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom), true);
			} else {
				mButtonLayout.setVisibility(View.GONE);
			}
			
			// Final visibility follows the flag whatever the branch above did.
			mButtonLayout.setVisibility(hasDumps ? View.VISIBLE : View.GONE);
			
			// Reassociate the task and its dialogs if it is still running and being held
			// over in onRetainNonConfigurationInstance().
			if (savedInstanceState != null) {
				// mExportTask must be restored here, before the framework recreates the managed
				// progress dialog after onCreate, so that onCreateDialog can reattach the running
				// task to the new dialog.
				final ObdExportTask task = (ObdExportTask) getLastNonConfigurationInstance();
				if (task != null) {
					mExportTask = task;
				}
			}
		} else {
			// Without a trip there is nothing to show, so the activity closes.
			Log.e(TAG, "No trip specified in the intent!");
			finish();
		}
	}
	
	/**
	 * Ids for the managed dialogs created in onCreateDialog.
	 */
	private static final int DLG_CLEAR_OBD_DATA_CONFIRM = 103;
	private static final int DLG_OBD_DATA_EXPORT_CONFIRM = 106;
	private static final int DLG_IMPORTING_PROGRESS = 999;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		switch (id) {
		
			// Linked to the task only if one exists; otherwise the dialog has no cancel behaviour
			// for the export.
			case DLG_IMPORTING_PROGRESS: {
				final ProgressDialog dlg = new ProgressDialog(TripSummaryActivity.this);
				if (mExportTask != null) {
					dlg.setOnCancelListener(mExportTask);
					mExportTask.setProgressDialog(dlg);
				}
				dialog = dlg;
			}
			break;
			
			case DLG_CLEAR_OBD_DATA_CONFIRM: {
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dlg_obd_clear_confirm_title)
						.setMessage(R.string.dlg_obd_clear_confirm_message)
						.setNegativeButton(R.string.no, null)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletes every OBD record of this trip, then disables the clear
								// button; a database error leaves the button enabled and shows a
								// toast instead.
								try {
									final ObdDumpTable dbTable = (ObdDumpTable) MechanicApp.getInstance().getDb().getTable(ObdRecord.class);
									dbTable.deleteByTripId(mTrip.id);
									findViewById(R.id.clear).setEnabled(false);
								} catch (Exception ex) {
									ex.printStackTrace();
									Toast.makeText(TripSummaryActivity.this, R.string.error_clearing_obd_data, Toast.LENGTH_LONG).show();
								}
							}
							
						})
						.create();
			}
			break;

			case DLG_OBD_DATA_EXPORT_CONFIRM: {
				// The confirm message includes the full export path so the user knows where the
				// CSV will be written.
				final File exportFile = Trip.toObdExportFile(mTrip);
				final String msg = getString(R.string.dlg_obd_export_confirm_message, exportFile.toString());
				
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.dlg_obd_export_confirm_title)
						.setMessage(msg)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Confirming starts a new export task.
								onExportOBDData();
							}
							
						})
						.create();

			}
			break;
			
			default:
				// Ids not handled here go to the framework's default.
				dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DLG_IMPORTING_PROGRESS:
				if (mExportTask != null) {
					if (dialog != null) {
						dialog.setOnCancelListener(mExportTask);
					}
					mExportTask.setProgressDialog((ProgressDialog) dialog);
				}
			break;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.export: {
				showDialog(DLG_OBD_DATA_EXPORT_CONFIRM);
			}
			break;
			
			case R.id.clear: {
				showDialog(DLG_CLEAR_OBD_DATA_CONFIRM);
			}
			break;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean retval = false;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (mExportTask != null && mExportTask.getStatus() == AsyncTask.Status.RUNNING) {
					mExportTask.cancel();
					retval = true;
					break;
				}
				// No export running: handle the key normally
			
			default:
				retval = super.dispatchKeyEvent(event);
			break;
		}
		
		return retval;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mExportTask != null) {
			mExportTask.setProgressDialog(null);	// Clear the progress dialog instance that is tied to this activity instance
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return mExportTask;
	}
	
	/**
	 * A new task is made for each export; AsyncTask instances run only once.
	 */
	void onExportOBDData() {
		mExportTask = new ObdExportTask(this);
		mExportTask.execute(mTrip);
	}
	
	/**
	 * Vehicle id 0 selects the default vehicle, -1 shows "all vehicles", and any other id is
	 * looked up in the database; a null vehicle is also shown as "all vehicles".
	 */
	private void loadList(Trip.Stats trip) {
		final ArrayList<Item> items = new ArrayList<Item>();
		
		UserVehicle v = null;
		if (trip.vehicleId != 0) {
				v = MechanicApp.getInstance().getDb().findById(UserVehicle.class, trip.vehicleId);
		} else {
			v = UserVehicle.DEFAULT;
		}
		if (trip.vehicleId == -1) {
			v = null;
		}
		
		String avgEcon;
		String bestEcon;
		String totalDist;
		String avgSpeed;
		String topSpeed;
		String avgRate;
		String maxRate;
		String fuelUsed;
		
		// Stored trip values are metric, so only the imperial branch converts. %.2f rounds to two
		// decimals (fuel rates, %.4f, to four) in the default locale.
		if (VehicleData.LanguageMode.IMPERIAL == VehicleData.languageMode) {
			avgEcon = String.format("%.2f %s", Convert.kmlToMpg(trip.averageFuelEconomy), getString(R.string.unit_econ_imperial));
			bestEcon = String.format("%.2f %s", Convert.kmlToMpg(trip.bestFuelEconomy), getString(R.string.unit_econ_imperial));
			totalDist = String.format("%.2f %s", Convert.metersToMiles(trip.totalDistanceInMeters), getString(R.string.unit_miles));
			avgSpeed = String.format("%.2f %s", Convert.kmhToMph(trip.averageKph), getString(R.string.unit_speed_imperial));
			topSpeed = String.format("%.2f %s", Convert.kmhToMph(trip.topSpeedKph), getString(R.string.unit_speed_imperial));
			avgRate = String.format("%.4f %s", Convert.litersPerSecToGallonsPerSec(trip.averageFuelRate), getString(R.string.unit_gal_per_sec));
			maxRate = String.format("%.4f %s", Convert.litersPerSecToGallonsPerSec(trip.maxFuelRate), getString(R.string.unit_gal_per_sec));
			fuelUsed = String.format("%.2f %s", Convert.litersToGallons(trip.fuelUsed), getString(R.string.unit_gallons));
		} else {
			avgEcon = String.format("%.2f %s", trip.averageFuelEconomy, getString(R.string.unit_econ_metric));
			bestEcon = String.format("%.2f %s", trip.bestFuelEconomy, getString(R.string.unit_econ_metric));
			totalDist = String.format("%.2f %s", Convert.metersToKm(trip.totalDistanceInMeters), getString(R.string.unit_km));
			avgSpeed = String.format("%.2f %s", trip.averageKph, getString(R.string.unit_speed_metric));
			topSpeed = String.format("%.2f km/h", trip.topSpeedKph, getString(R.string.unit_speed_metric));
			avgRate = String.format("%.4f %s", trip.averageFuelRate, getString(R.string.unit_liter_per_sec));
			maxRate = String.format("%.4f %s", trip.maxFuelRate, getString(R.string.unit_liter_per_sec));
			fuelUsed = String.format("%.2f %s", trip.fuelUsed, getString(R.string.unit_liters));
		}
		
		if (v != null) {
			items.add(new Item(R.string.trip_vehicle, v.getName()));
		} else {
			items.add(new Item(R.string.trip_vehicle, getString(R.string.trip_all_vehicles)));
		}
		
		items.add(new Item(R.string.trip_start_time, Strings.formatDateTimeShort(new Date(trip.startDateTime))));
		items.add(new Item(R.string.trip_end_time, Strings.formatDateTimeShort(new Date(trip.endDateTime))));
		
		// Trip times are milliseconds and integer division truncates: start 0, end 125900 and
		// 30000 stopped give 125 s total, 95 s moving and 30 s stopped.
		items.add(new Item(R.string.trip_total_time, Strings.formatSeconds((trip.endDateTime - trip.startDateTime) / 1000)));
		items.add(new Item(R.string.trip_time_moving, Strings.formatSeconds((trip.endDateTime - trip.startDateTime - trip.timeStopped) / 1000)));
		items.add(new Item(R.string.trip_time_stopped, Strings.formatSeconds(trip.timeStopped / 1000)));
		
		items.add(new Item(R.string.trip_fuel_econ_average, avgEcon));
		items.add(new Item(R.string.trip_fuel_econ_best, bestEcon));
		items.add(new Item(R.string.trip_fuel_rate_average, avgRate));
		items.add(new Item(R.string.trip_fuel_rate_max, maxRate));
		items.add(new Item(R.string.trip_fuel_used, fuelUsed));
		
		items.add(new Item(R.string.trip_total_distance, totalDist));
		items.add(new Item(R.string.trip_average_speed, avgSpeed));
		items.add(new Item(R.string.trip_top_speed, topSpeed));
		
		// An RPM of zero or less is shown as unavailable rather than as a number.
		items.add(new Item(R.string.trip_rpm_average, trip.averageEngineRpm > 0 ? String.format("%d", trip.averageEngineRpm) : getString(R.string.unavailable)));
		items.add(new Item(R.string.trip_rpm_max, trip.maxEngineRpm > 0 ? String.format("%d", trip.maxEngineRpm) : getString(R.string.unavailable)));
		
		// The list is built in full once; no later change reloads it.
		mListView.setAdapter(new Adapter(this, items));
	}
}
