/*
 * Test screen that rebuilds the histogram with four categories on each button press. Three are
 * filled in one call each from fixed arrays. The fourth is fed one value at a time, 1000 values
 * from a counter that walks up and down between two bounds, giving a narrow, repeating
 * distribution.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.garmin.android.apps.mech.widget.MultiHistogram;

public class MultiHistogramTestActivity extends Activity {
	private MultiHistogram mHistogram;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.multi_histogram_test);
		mHistogram = (MultiHistogram) findViewById(R.id.histogram);

		findViewById(R.id.addValue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Clearing first lets repeated presses start from an empty widget instead of
				// adding the categories again.
				mHistogram.clearCategories();

				mHistogram.addCategory("speed", "Speed", Color.RED, 20);
				mHistogram.addCategory("throttle", "Throttle", Color.GREEN, 20);
				mHistogram.addCategory("rpm", "RPM", Color.BLUE, 20);
				mHistogram.addCategory("load", "Load", Color.MAGENTA, 200);

				mHistogram.setValues("speed", new int[] { 50, 30, 40, 80, 35, 46, 70, 10, 20, 99, 6, 48, 24 });
				mHistogram.setValues("throttle", new int[] { 80, 20, 55, 23, 47, 88, 10, 1, 5, 4, 3, 78, 20 });
				mHistogram.setValues("rpm", new int[] { 10, 20, 23, 40, 50, 60, 70, 80, 90, 60, 10, 55 });

				int value = 50;
				boolean increase = true;

				final int lowerBounds = 45;
				final int upperBounds = 55;
				final int count = 1000;
				// Trace: adds 50, 51 … 55, then 56, because the step to 56 flips direction; it
				// then goes down to 45, then 44, where the step to 44 flips again. Added values
				// therefore cycle between 44 and 56.
				for (int i = 0; i < count; ++i) {
					mHistogram.addValue("load", value);
					if (increase) {
						if (++value > upperBounds) {
							increase = false;
						}
					} else {
						if (--value < lowerBounds) {
							increase = true;
						}
					}
				}
			}
		});
	}
}
