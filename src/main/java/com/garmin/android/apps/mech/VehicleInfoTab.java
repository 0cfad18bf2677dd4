/*
 * Shows the user's vehicles in a list and lets the user add, edit, delete, browse the history of,
 * and pick the current vehicle. onCreate binds a VehicleAdapter and fills it with load(). Taps and
 * context-menu entries open UserVehicleDetails under request code REQ_DETAILS, and
 * onActivityResult reloads the list and updates MechanicApp's current vehicle from the result.
 * Deletion goes through a confirmation dialog. The chosen vehicle is held in mVehicleToDelete, and
 * its id is saved across instance-state restores so a recreated dialog still has a target. An item
 * whose id is -1 opens the details screen without an id, and its menu offers only add.
 */
package com.garmin.android.apps.mech;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnCreateContextMenuListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.db.AccelRunTable;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.api.db.TripTable;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

public class VehicleInfoTab extends Activity implements OnItemClickListener {
	private final static String TAG = VehicleInfoTab.class.getSimpleName();

	private static final String STATE_SHOW_INTRO = "state.show.intro";
	private static final String STATE_DELETE_ID = "state.delete.id";

	private ListView mListView;
	private VehicleAdapter mAdapter;
	/**
	 * True from onCreate until the next onResume sends the intro broadcast, so the intro text goes
	 * out once per creation.
	 */
	private boolean mShowIntroText = false;

	/**
	 * Vehicle waiting on the DLG_DELETE_CONFIRM dialog, or null when no delete is pending. The
	 * delete menu entry sets it and both dialog buttons clear it.
	 */
	UserVehicle mVehicleToDelete = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.vehicle_info_tab);

		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		// Checking a row's index control makes that row's vehicle current and shows the
		// set-vehicle toast.
		mListView.setAdapter(mAdapter = new VehicleAdapter(this, new VehicleAdapter.IndexClickListener() {

			@Override
			public void onIndexChecked(int pos) {
				final UserVehicle vehicle = mAdapter.getItem(pos);
				setCurrentVehicle(vehicle);
				mAdapter.notifyDataSetChanged();
			}
		}));

		initContextMenu(mListView);

		// A failed load is reported only by a stack trace and a toast, and the activity still
		// opens.
		try {
			mAdapter.load();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(VehicleInfoTab.this, R.string.error_loading_vehicles, Toast.LENGTH_LONG).show();
		}
		mShowIntroText = true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo menuInfo = (AdapterContextMenuInfo) item.getMenuInfo();
		// Menu item ids are the string resource ids added in initContextMenu, so the cases below
		// match on R.string values. The vehicle is looked up for every entry, including add, where
		// it is not used.
		UserVehicle vehicle = mAdapter.getItem(menuInfo.position);

		switch (item.getItemId()) {

		case R.string.add:
			Intent add = new Intent(this, UserVehicleDetails.class);
			// Add and edit share request code REQ_DETAILS, so onActivityResult handles both with
			// one case.
			startActivityForResult(add, AppConstants.REQ_DETAILS);
			return true;

		case R.string.edit:
			Intent edit = new Intent(this, UserVehicleDetails.class);
			edit.putExtra("extra.id", vehicle.getId());
			startActivityForResult(edit, AppConstants.REQ_DETAILS);
			return true;

		case R.string.delete:
			// The field must be set before showDialog, because the dialog's buttons read it only
			// when clicked.
			mVehicleToDelete = vehicle;
			showDialog(AppConstants.DLG_DELETE_CONFIRM);
			return true;

		case R.string.menu_trips:
			// Both history screens receive the vehicle under the same extra.id key that the
			// details screen uses.
			startActivity(new Intent(this, TripListActivity.class).putExtra("extra.id", vehicle.getId()));
			return true;

		case R.string.menu_accel_history:
			startActivity(new Intent(this, AccelRunResultsListActivity.class).putExtra("extra.id",
					vehicle.getId()));
			return true;

		case R.string.set_current_vehicle:
			setCurrentVehicle(vehicle);
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {

		case AppConstants.DLG_DELETE_CONFIRM:
			return new AlertDialog.Builder(this).setTitle(R.string.delete_vehicle_confirm_title)
					.setMessage(R.string.delete_vehicle_confirm_message).setCancelable(false)
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							mVehicleToDelete = null;
						}
					}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes the vehicle from storage and clears MechanicApp's current
							// vehicle when it was the one deleted. It then reloads the list,
							// showing the exception message as a toast if the reload fails.
							UserVehicleStorage.delete(mVehicleToDelete);

							UserVehicle currVeh = MechanicApp.getInstance().getVehicle();
							if (currVeh.getId() == mVehicleToDelete.getId()) {
								MechanicApp.getInstance().setVehicle(null);
							}

							mVehicleToDelete = null;

							try {
								mAdapter.load();
							} catch (Exception ex) {
								ex.printStackTrace();
								Toast.makeText(VehicleInfoTab.this, ex.getMessage(), Toast.LENGTH_LONG).show();
							}
						}
					}).create();
		}

		return super.onCreateDialog(id);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.v(TAG, "onPause()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v(TAG, "onResume()");

		if (mShowIntroText) {
			// The broadcast carries the resource id of the intro text, not the text itself.
			sendBroadcast(new Intent("com.garmin.android.internal.ACTION_INTRO_TEXT").putExtra("extra.resid",
					R.string.vehicle_tab_intro_text));
			mShowIntroText = false;
		}

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Android calls this after onCreate and before onResume, so the saved flag overrides the
		// true set in onCreate. After a rotation, an intro that was already sent is not sent
		// again.
		mShowIntroText = savedInstanceState.getBoolean(STATE_SHOW_INTRO);
		// The restored confirmation dialog DLG_DELETE_CONFIRM deletes the vehicle it was shown for.
		final long deleteId = savedInstanceState.getLong(STATE_DELETE_ID, -1L);
		if (-1L != deleteId) {
			mVehicleToDelete = UserVehicleStorage.findById(deleteId);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBoolean(STATE_SHOW_INTRO, mShowIntroText);
		// The id is written only while a delete is pending, so the restore side reads its -1
		// default otherwise.
		if (mVehicleToDelete != null) {
			outState.putLong(STATE_DELETE_ID, mVehicleToDelete.getId());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results skip the reload entirely.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case AppConstants.REQ_DETAILS:
				try {
					mAdapter.load();

					if (data.getBooleanExtra("extra.new.item", false)) {
						List<UserVehicle> vehicles = UserVehicleStorage.all();
						// if the new vehicle is the only one in the list, make it the current one
						if (vehicles.size() == 1) {
							MechanicApp.getInstance().setVehicle(mAdapter.getItem(0));
							mAdapter.notifyDataSetChanged();
						}
					} else {

						// For an edit, the returned id becomes current, so saving an existing
						// vehicle also selects it. When the id is missing, the current vehicle
						// stays as it was.
						final long id = data.getLongExtra("extra.id", -1L);

						if (-1L != id) {
							MechanicApp.getInstance().setVehicle(UserVehicleStorage.findById(id));
						}
					}
				} catch (Exception ex) {
					// Errors from the reload or the selection only reach the stack trace, with no
					// message to the user.
					ex.printStackTrace();
				}

				break;

			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onItemClick(AdapterView<?> av, View view, int position, long id) {

		final UserVehicle vehicle = (UserVehicle) av.getAdapter().getItem(position);

		Intent edit = new Intent(this, UserVehicleDetails.class);

		// With no extra.id, the details screen is opened without a vehicle to edit.
		if (-1L != vehicle.getId()) {
			edit.putExtra("extra.id", vehicle.getId());
		}

		startActivityForResult(edit, AppConstants.REQ_DETAILS);

	}

	private void initContextMenu(ListView listView) {
		// The tables are fetched once here and then queried each time a menu is built.
		final MechanicDB db = MechanicApp.getInstance().getDb();
		final TripTable tripTable = (TripTable) db.getTable(Trip.Stats.class);
		final AccelRunTable acTable = (AccelRunTable) db.getTable(AccelRun.Results.class);

		listView.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {

				AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

				int pos = info.position;

				UserVehicle vehicle = mAdapter.getItem(pos);
				// The counter keeps the shown entries in a fixed relative order: set current,
				// trips, acceleration history, edit, delete.
				int order = 0;

				if (vehicle.getId() != -1L) {

					menu.setHeaderTitle(vehicle.getName());

					// Set current is offered only for a vehicle that is not already the current
					// one.
					if (MechanicApp.getInstance().getVehicle().getId() != vehicle.getId()) {
						menu.add(0, R.string.set_current_vehicle, order++, R.string.set_current_vehicle);
					}

					// The trips and acceleration-history entries appear only when at least one
					// stored row exists for this vehicle id.
					if (tripTable.findByVehicleId(vehicle.getId()).size() > 0) {
						menu.add(0, R.string.menu_trips, order++, R.string.menu_trips);
					}

					if (acTable.findByVehicleId(vehicle.getId()).size() > 0) {
						menu.add(0, R.string.menu_accel_history, order++, R.string.menu_accel_history);
					}

					menu.add(0, R.string.edit, order++, R.string.edit);

					menu.add(0, R.string.delete, order++, R.string.delete);

				} else {

					menu.add(0, R.string.add, order++, R.string.add);
				}

			}

		});
	}

	private void setCurrentVehicle(UserVehicle vehicle) {
		MechanicApp.getInstance().setVehicle(vehicle);
		// set_vehicle_toast is formatted with the vehicle's name as its argument.
		Toast.makeText(VehicleInfoTab.this, getString(R.string.set_vehicle_toast, vehicle.getName()), Toast.LENGTH_SHORT)
				.show();

		mAdapter.notifyDataSetChanged();
	}
}
