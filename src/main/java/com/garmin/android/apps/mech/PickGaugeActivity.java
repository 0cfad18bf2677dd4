/*
 * Lets the user pick vehicle-data gauges from the supported list, either one when the intent
 * carries a gauge id, or several otherwise. Each list row maps to an entry in mSelections,
 * initially checked if its pid is in the passed selection list. Row clicks update that array, and
 * the OK handler turns it into result extras. In single mode a row click confirms at once by
 * driving OK itself, and the incoming intent's extras are copied into the result so the caller
 * gets its own arguments back beside the picked pids.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.util.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PickGaugeActivity extends Activity implements View.OnClickListener {
	private static final String TAG = PickGaugeActivity.class.getSimpleName();

	/**
	 * One row's state; the array of these is index-aligned with the adapter's items, so a list
	 * position indexes both.
	 */
	static class VehicleDataSelection {
		VehicleData data;
		boolean selected;
	}

	ListView mListView;
	VehicleDataSelection[] mSelections;
	/**
	 * SELECT_SINGLE when a gauge id is passed, otherwise SELECT_MULTI.
	 */
	int mSelectMode;

	private static final int SELECT_SINGLE = 1;
	private static final int SELECT_MULTI = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_gauge);

		final int gaugeId = getIntent().getIntExtra("extra.gauge.id", -1);
		if (-1 != gaugeId) {
			mSelectMode = SELECT_SINGLE;
		} else {
			mSelectMode = SELECT_MULTI;
		}

		//
		// Load data
		//

		final ArrayList<VehicleData> items = new ArrayList<VehicleData>(VehicleData.supportedVehicleData());

		final Serializable extras = getIntent().getSerializableExtra("extra.selections");

		@SuppressWarnings("unchecked")
		final List<Integer> selections = (null != extras) ? (ArrayList<Integer>) extras : new ArrayList<Integer>();

		mSelections = new VehicleDataSelection[items.size()];
		for (int i = 0, count = items.size(); i < count; ++i) {
			final VehicleData vd = items.get(i);

			mSelections[i] = new VehicleDataSelection();
			mSelections[i].data = vd;
			mSelections[i].selected = selections.contains(vd.getPid());
		}

		final LayoutInflater inflater = LayoutInflater.from(this);

		final int layoutResId;
		if (mSelectMode == SELECT_MULTI) {
			layoutResId = R.layout.gauge_item_multi;
		} else {
			layoutResId = R.layout.gauge_item_single;
		}

		ArrayAdapter<VehicleData> adapter = new ArrayAdapter<VehicleData>(this, layoutResId, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {
					convertView = inflater.inflate(layoutResId, null);
				}

				VehicleData vd = getItem(position);

				// The same R.id.item view serves as both checkbox and label, so the row layouts
				// must supply a view that is both Checkable and a TextView.
				Checkable cb = (Checkable) convertView.findViewById(R.id.item);
				TextView name = (TextView) convertView.findViewById(R.id.item);
				TextView desc = (TextView) convertView.findViewById(R.id.details);

				name.setText(vd.getName());
				desc.setText(vd.getDescription());

				// The position tag lets onClick find the mSelections entry; it is set again on
				// each bind because rows are recycled.
				name.setTag(Integer.valueOf(position));
				name.setOnClickListener(PickGaugeActivity.this);

				// Check state comes from mSelections, not from the recycled view, so rows scrolled
				// back into view show the right state.
				cb.setChecked(mSelections[position].selected);

				return convertView;
			}
		};

		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(adapter);

		// Cancelled is the default result, which also covers the cancel button and back, since the
		// cancel branch only finishes.
		setResult(RESULT_CANCELED);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		final TextView pickGaugeLabel = (TextView) findViewById(R.id.pick_gauge_label);
		switch (mSelectMode) {
			case SELECT_SINGLE:
				// Single mode hides the OK/cancel bar because picking a row confirms.
				findViewById(R.id.buttonLayout).setVisibility(
					View.GONE);
				pickGaugeLabel.setText(R.string.pick_gauge_label);
				break;

			case SELECT_MULTI:
				pickGaugeLabel.setText(R.string.pick_gauges_label);
				break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok: {
				Intent data = new Intent();

				// put extras
				Bundle extras = getIntent().getExtras();
				if (null != extras) {
					data.putExtras(extras);
				}

				switch (mSelectMode) {
					case SELECT_SINGLE: {
						int id = -1;
						// Takes the first selected pid, or -1 when nothing is selected, for
						// example when the click unchecked the only checked row.
						for (int i = 0; i < mSelections.length; ++i) {
							if (mSelections[i].selected) {
								id = mSelections[i].data.getPid();
								break;
							}
						}
						data.putExtra("extra.new.pid", id);
						break;
					}

					case SELECT_MULTI: {
						ArrayList<Integer> ids = new ArrayList<Integer>();
						for (int i = 0; i < mSelections.length; ++i) {
							if (mSelections[i].selected) {
								ids.add(Integer.valueOf(mSelections[i].data.getPid()));
							}
						}
						// Sent as a plain int array of pids, in list order.
						data.putExtra("extra.selected.gauge.pids", Lists.toRawIntArray(ids));
						break;
					}
				}

				setResult(RESULT_OK, data);
				finish();
				break;
			}

			case R.id.cancel:
				finish();
				break;

			case R.id.item: {
				// The check state is read after the click has toggled it, then copied into
				// mSelections.
				final int pos = (Integer) v.getTag();
				Checkable cb = (Checkable) v;
				mSelections[pos].selected = cb.isChecked();

				switch (mSelectMode) {
					case SELECT_SINGLE: {
						// Clears every other row so at most one stays selected, then refreshes the
						// rows before confirming through OK.
						for (int i = 0; i < mSelections.length; ++i) {
							if (i != pos) {
								mSelections[i].selected = false;
							}
						}
						((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
						findViewById(R.id.ok).performClick();
						break;
					}

					case SELECT_MULTI: {
						boolean selected = false;
						for (int i = 0; i < mSelections.length; ++i) {
							if (mSelections[i].selected) {
								selected = true;
								break;
							}
						}
						// OK is disabled while no row is selected.
						findViewById(R.id.ok).setEnabled(selected);
						break;
					}
				}

				break;
			}
		}
	}
}
