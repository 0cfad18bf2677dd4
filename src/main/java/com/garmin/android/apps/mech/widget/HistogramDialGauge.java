/*
 * Histogram dial variant of AbstractDialGauge: it inflates the histogram_dial_gauge layout through
 * the base class, then sets the dial's value text color from a color resource.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garmin.android.apps.mech.R;

public class HistogramDialGauge extends AbstractDialGauge {

	static final String TAG = HistogramDialGauge.class.getSimpleName();

	public HistogramDialGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HistogramDialGauge(Context context) {
		super(context);
	}

	@Override
	protected void doInflate(Context context) {
		doBaseInflate(context, R.layout.histogram_dial_gauge);
		// mDial is used only after doBaseInflate has inflated the layout.
		mDial.setValueTextColor(context.getResources().getColor(
				R.color.histogram_gauge_value_text));
	}

	@Override
	protected int getHandEndAngle() {
		// Start and end angles are both 0, so the hand has no sweep.
		return 0;
	}

	@Override
	protected int getHandStartAngle() {
		return 0;
	}
}
