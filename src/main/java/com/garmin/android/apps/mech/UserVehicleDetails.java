/*
 * Form that adds or edits a stored vehicle's name, weight, engine displacement, redline and fuel
 * type. onCreate resolves the vehicle from the id extra and fills the widgets; save reads them
 * back, writes through UserVehicleStorage and finishes with a result. Weight is always stored in
 * kilograms, and the imperial flag, read once in onCreate, only decides whether the field shows
 * and accepts pounds.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.mlg.FuelType;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.model.UserVehicleStorage;

/**
 * Adds a vehicle, or edits the one whose id comes in "extra.id". Returns RESULT_OK with
 * "extra.new.item" = true after an add, or "extra.id" after an edit.
 */
public class UserVehicleDetails extends Activity implements View.OnClickListener {
	private static final String TAG = UserVehicleDetails.class.getSimpleName();

	private EditText mName;
	private EditText mWeight;
	private Spinner mDisplacement;
	private Spinner mRedline;
	private Spinner mFuelType;

	private int[] mDisplacementValues;
	private int[] mRedlineValues;

	/** the vehicle being edited; null when adding **/
	private UserVehicle mVehicle;
	private boolean mImperial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_vehicle_details);

		mName = (EditText) findViewById(R.id.name);
		mWeight = (EditText) findViewById(R.id.weight);
		mDisplacement = (Spinner) findViewById(R.id.displacement);
		mRedline = (Spinner) findViewById(R.id.redline);
		mFuelType = (Spinner) findViewById(R.id.fuel_type);
		findViewById(R.id.save).setOnClickListener(this);

		mDisplacementValues = getResources().getIntArray(R.array.displacement_values);
		mRedlineValues = getResources().getIntArray(R.array.redline_values);

		mImperial = VehicleData.languageMode == VehicleData.LanguageMode.IMPERIAL;
		mWeight.setHint(mImperial ? R.string.vehicle_weight_hint_imperial : R.string.vehicle_weight_hint_metric);

		// If the id is missing, or findById does not resolve it, mVehicle stays null, so both the
		// screen and save behave as an add.
		final long id = getIntent().getLongExtra("extra.id", -1L);
		if (id != -1L) {
			mVehicle = UserVehicleStorage.findById(id);
		}

		// A new vehicle starts from the default vehicle's engine settings.
		final UserVehicle shown = mVehicle != null ? mVehicle : UserVehicle.DEFAULT;
		if (mVehicle != null) {
			mName.setText(mVehicle.getName());
			// The weight is shown rounded to a whole number, so saving it unchanged stores the
			// rounded figure: 1234.6 kg comes back as 1235.
			mWeight.setText(String.format("%.0f", mImperial ? Convert.kgToLb(mVehicle.getWeight()) : mVehicle.getWeight()));
		}
		mDisplacement.setSelection(indexOfClosest(mDisplacementValues, shown.getEngineDisplacement()));
		mRedline.setSelection(indexOfClosest(mRedlineValues, shown.getRedline()));
		// The fuel spinner is positioned by enum ordinal here and read back through
		// FuelType.from(position) in save, so its entries must follow the enum's order.
		mFuelType.setSelection(shown.getFuelType().ordinal());
	}

	public void onClick(View v) {
		if (v.getId() == R.id.save) {
			save();
		}
	}

	private void save() {
		final boolean isNew = mVehicle == null;
		final UserVehicle vehicle = isNew ? new UserVehicle() : mVehicle;
		try {
			// Parsing comes before any setter, so a blank or non-numeric weight throws here and
			// leaves the vehicle untouched; a later failure in storage leaves an edited mVehicle
			// holding the new values.
			final float weight = Float.parseFloat(mWeight.getText().toString().trim());
			vehicle.setName(mName.getText().toString().trim());
			vehicle.setWeight(mImperial ? Convert.lbToKg(weight) : weight);
			vehicle.setEngineDisplacement(mDisplacementValues[mDisplacement.getSelectedItemPosition()]);
			vehicle.setRedline(mRedlineValues[mRedline.getSelectedItemPosition()]);
			vehicle.setFuelType(FuelType.from(mFuelType.getSelectedItemPosition()));

			Intent result = new Intent();
			if (isNew) {
				UserVehicleStorage.add(vehicle);
				result.putExtra("extra.new.item", true);
			} else {
				UserVehicleStorage.update(vehicle);
				result.putExtra("extra.id", vehicle.getId());
			}
			setResult(RESULT_OK, result);
			finish();
		} catch (Exception ex) {
			Log.w(TAG, "save failed", ex);
			Toast.makeText(this, R.string.error_saving_vehicle, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Picks the entry nearest to value. The strict comparison keeps the earlier index on a tie, so
	 * {1000, 1500, 2000} with 1750 returns 1. An empty array still returns 0.
	 */
	private static int indexOfClosest(int[] values, int value) {
		int best = 0;
		for (int i = 1; i < values.length; ++i) {
			if (Math.abs(values[i] - value) < Math.abs(values[best] - value)) {
				best = i;
			}
		}
		return best;
	}
}
