/*
 * Shows a histogram of categories passed in the launching intent as a serialized map from key to
 * category. It closes at once when that extra is absent. Each category gets its formatter looked
 * up by its tag, and its stored values are pushed into the widget under its map key. An optional
 * title extra replaces the activity title.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garmin.android.apps.mech.widget.MultiHistogram;

import java.util.HashMap;

public class HistogramActivity extends Activity {
	private static final String TAG = HistogramActivity.class.getSimpleName();

	MultiHistogram mHistogram;
	HashMap<String, MultiHistogram.Category> mCats;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.histogram_activity);

		mHistogram = (MultiHistogram) findViewById(R.id.histogram);

		Intent startup = getIntent();

		mCats = (HashMap<String, MultiHistogram.Category>) startup.getSerializableExtra("extra.ser.data");

		if (null != mCats) {
			mHistogram.setCategories(mCats);

			for (String key : mCats.keySet()) {
				MultiHistogram.Category cat = mCats.get(key);
				cat.formatter = AppConstants.sFormatters.get(cat.tag);

				Log.v(TAG, String.format("cat[%s].formatter=%s", cat.tag, cat.formatter));

				mHistogram.setAllValues(key, cat.values);
			}

			String title = startup.getStringExtra("extra.title");
			if (null != title) {
				setTitle(title);
			}
		} else {
			Log.v(TAG, "No data");
			// Without data there is nothing to draw, so the activity ends before showing anything.
			finish();
		}
	}

}
