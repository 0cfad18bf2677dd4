/*
 * Turns a seconds attribute or setter value into text with Strings.formatSeconds and shows it as
 * the value of a titled text view.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.util.Strings;

/**
 * A titled text view that shows a number of seconds as a clock.
 */
public class TripClock extends TitledTextView {

    public TripClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TripClock(Context context) {
        super(context);
    }
    
    @Override
    protected void initWithAttrs(Context context, AttributeSet attrs) {
        // Runs from the parent's attribute constructor after inflation, so the title is set first;
        // the seconds attribute defaults to 0, so a clock without it shows zero seconds, and
        // negative values are skipped.
        super.initWithAttrs(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TripClock);
        int seconds = a.getInt(0, 0);
        if (seconds >= 0) {
            setSeconds(seconds);
        }
    }
    
    public void setSeconds(long seconds) {
        setValue(Strings.formatSeconds(seconds));
    }
    
}
