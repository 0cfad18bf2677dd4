/*
 * List adapter for the vehicle list. Positions below the stored count map to vehicles filled in by
 * load, and one final position maps to a placeholder vehicle with id -1 that has its own layout.
 * Each vehicle row shows its name, its engine figures and a star that is checked for the
 * application's current vehicle. A tap on the star reports the row position to the
 * IndexClickListener.
 */
package com.garmin.android.apps.mech;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

import java.util.ArrayList;

/**
 * Rows for VehicleInfoTab: the stored vehicles, then one "add" row whose vehicle has id -1.
 * A vehicle row's star shows the current vehicle and reports a tap through IndexClickListener.
 */
class VehicleAdapter extends BaseAdapter {

	interface IndexClickListener {
		void onIndexChecked(int pos);
	}

	private static final int TYPE_VEHICLE = 0;
	private static final int TYPE_ADD = 1;

	private final LayoutInflater mInflater;
	private final Context mContext;
	private final IndexClickListener mListener;
	private ArrayList<UserVehicle> mVehicles = new ArrayList<UserVehicle>();
	private final UserVehicle mAddItem = new UserVehicle();

	VehicleAdapter(Context ctx, IndexClickListener listener) {
		mContext = ctx;
		mInflater = LayoutInflater.from(ctx);
		mListener = listener;
		mAddItem.setId(-1L);
	}

	/**
	 * Replaces the list with UserVehicleStorage.all() and redraws; until this is called, only the
	 * add row is shown.
	 */
	void load() throws Exception {
		mVehicles = UserVehicleStorage.all();
		notifyDataSetChanged();
	}

	public int getCount() {
		// The extra position is the trailing add row.
		return mVehicles.size() + 1;
	}

	public UserVehicle getItem(int position) {
		return position < mVehicles.size() ? mVehicles.get(position) : mAddItem;
	}

	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return position < mVehicles.size() ? TYPE_VEHICLE : TYPE_ADD;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		if (getItemViewType(position) == TYPE_ADD) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.vehicle_add_item, parent, false);
			}
			return convertView;
		}

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.vehicle_profile_item, parent, false);
			// The listener is attached once per inflated row. Because views are recycled, it reads
			// the position from the star's tag, which is reset on every bind below.
			convertView.findViewById(R.id.star).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mListener.onIndexChecked((Integer) v.getTag());
				}
			});
		}

		final UserVehicle vehicle = getItem(position);
		CheckBox star = (CheckBox) convertView.findViewById(R.id.star);
		star.setTag(position);
		// The star is checked when this row's id equals that of MechanicApp's current vehicle. The
		// displacement below is divided by 1000 before formatting, so 1600 is passed as 1.6.
		star.setChecked(vehicle.getId() == MechanicApp.getInstance().getVehicle().getId());

		((TextView) convertView.findViewById(R.id.name)).setText(vehicle.getName());
		((TextView) convertView.findViewById(R.id.description)).setText(mContext.getString(
				R.string.vehicle_item_displacement, vehicle.getEngineDisplacement() / 1000f, vehicle.getRedline()));
		return convertView;
	}
}
