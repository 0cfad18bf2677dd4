/*
 * Half-dial variant of AbstractDialGauge: it inflates the half_dial_gauge layout through the base
 * class and reports a hand sweep from -63 to 63 through the two angle hooks.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garmin.android.apps.mech.R;

public class HalfDialGauge extends AbstractDialGauge {

	static final String TAG = HalfDialGauge.class.getSimpleName();

	public HalfDialGauge(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public HalfDialGauge(Context context) {
		super(context);
	}

	@Override
	protected void doInflate(Context context) {
		doBaseInflate(context, R.layout.half_dial_gauge);
	}

	@Override
	protected int getHandEndAngle() {
		return 63;
	}

	@Override
	protected int getHandStartAngle() {
		return -63;
	}
}
