/*
 * Gives AbstractDialGauge its digital layout through doBaseInflate and reports 0 for both hand
 * angles, so the start and the end of the hand's range are the same.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garmin.android.apps.mech.R;

public class DigitalDialGauge extends AbstractDialGauge {

    @SuppressWarnings("unused")
    static final String TAG = DigitalDialGauge.class.getSimpleName();

    public DigitalDialGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DigitalDialGauge(Context context) {
        super(context);
    }

    @Override
    protected void doInflate(Context context) {
        doBaseInflate(context, R.layout.digital_dial_gauge);
    }

    @Override
    protected int getHandEndAngle() {
        return 0;
    }

    @Override
    protected int getHandStartAngle() {
        return 0;
    }

}
