/*
 * Multi-select list of history item types, limited to those available for the device's current
 * connection state. Each row's check state is kept in mSelections, index-aligned with the types.
 * Initial checks come from a list of type ordinals passed in the intent. OK returns the checked
 * ordinals as an int array under the same extra key, and cancel returns a cancelled result.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.trip.HistoryItemType;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.util.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PickHistoryItemActivity extends Activity implements View.OnClickListener {
	static class Selection {
		HistoryItemType type;
		boolean selected;
	}

	private ListView mListView;

	Selection[] mSelections;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pick_history);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		final Serializable extras = getIntent().getSerializableExtra("extra.selections");

		@SuppressWarnings("unchecked")
		final List<Integer> selections = (null != extras) ? (ArrayList<Integer>) extras : new ArrayList<Integer>();

		final LayoutInflater inflater = LayoutInflater.from(this);

		EcoRouteDevice device = MechanicApp.getInstance().getEcoRouteDevice();

		// The available types depend on whether the device is connected, so results carry enum
		// ordinals rather than row positions.
		HistoryItemType[] types = HistoryItemType.available(device.isConnected());
		mSelections = new Selection[types.length];
		for (int i = 0; i < types.length; ++i) {
			mSelections[i] = new Selection();
			mSelections[i].type = types[i];
			// Matched by enum ordinal, so a passed ordinal whose type is not available now has no
			// row and is left out of the result on OK.
			mSelections[i].selected = selections.contains(types[i].ordinal());
		}

		final int layoutResId = R.layout.history_item_multi;
		ArrayAdapter<HistoryItemType> adapter = new ArrayAdapter<HistoryItemType>(this, layoutResId, HistoryItemType
			.available(device.isConnected())) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (null == convertView) {
					convertView = inflater.inflate(R.layout.history_item_multi, null);
				}

				HistoryItemType type = getItem(position);

				Checkable cb = (Checkable) convertView.findViewById(R.id.item);
				TextView name = (TextView) convertView.findViewById(R.id.item);
				// The swatch shows the type's color beside its name.
				View clr = convertView.findViewById(R.id.color);

				name.setText(getString(type.longNameResId()));

				// The tag gives onClick the row position into mSelections; it is set again on each
				// bind because views are recycled.
				name.setTag(Integer.valueOf(position));
				name.setOnClickListener(PickHistoryItemActivity.this);

				clr.setBackgroundColor(type.color());

				cb.setChecked(mSelections[position].selected);

				return convertView;
			}
		};

		mListView = (ListView) findViewById(R.id.list);
		mListView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok: {
				Intent data = new Intent();

				ArrayList<Integer> picks = new ArrayList<Integer>();
				for (int i = 0; i < mSelections.length; ++i) {
					if (mSelections[i].selected) {
						picks.add(Integer.valueOf(mSelections[i].type.ordinal()));
					}
				}
				// Same key as the input extra, but here a plain int array rather than a list.
				data.putExtra("extra.selections", Lists.toRawIntArray(picks));

				setResult(RESULT_OK, data);
				finish();
				break;
			}

			case R.id.cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;

			case R.id.item:
				final int pos = (Integer) v.getTag();
				Checkable cb = (Checkable) v;
				// Only records the toggle; nothing is returned until OK.
				mSelections[pos].selected = cb.isChecked();
				break;
		}
	}
}
