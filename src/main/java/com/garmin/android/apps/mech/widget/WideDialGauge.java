/*
 * Dial gauge that inflates the wide dial layout and sweeps its hand from -90 to 90 degrees, a
 * 180-degree span, leaving the rest to AbstractDialGauge.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garmin.android.apps.mech.R;

public class WideDialGauge extends AbstractDialGauge {

    public WideDialGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WideDialGauge(Context context) {
        super(context);
    }

    @Override
    protected void doInflate(Context context) {
        doBaseInflate(context, R.layout.wide_dial_gauge);
    }

    @Override
    protected int getHandEndAngle() {
        return 90;
    }

    @Override
    protected int getHandStartAngle() {
        return -90;
    }

}
