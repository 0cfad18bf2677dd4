/*
 * Gives AbstractDialGauge the full-dial layout through doBaseInflate and a hand range from -124 to
 * 124, symmetric about zero.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.garmin.android.apps.mech.R;

public class FullDialGauge extends AbstractDialGauge {

    @SuppressWarnings("unused")
    static final String TAG = FullDialGauge.class.getSimpleName();

    public FullDialGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullDialGauge(Context context) {
        super(context);
    }

    @Override
    protected void doInflate(Context context) {
        doBaseInflate(context, R.layout.full_dial_gauge);
    }

    /**
     * Together with the start angle this range spans 248, with 124 on each side of zero.
     */
    @Override
    protected int getHandEndAngle() {
        return 124;
    }

    @Override
    protected int getHandStartAngle() {
        return -124;
    }
}
