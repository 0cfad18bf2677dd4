/*
 * Shows a vehicle reading as a title and a value in a layout inflated into this LinearLayout, and
 * stores a numeric pid as the title view's tag.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;

/**
 * A class that shows text inside of a Linear layout.
 */
public class TextGauge extends LinearLayout implements Gauge {

    protected TextView mTitleText;
    protected TextView mValueText;
    protected TextView mUnitText;
    
    public TextGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate(context);
    }

    public TextGauge(Context context) {
        super(context);
        doInflate(context);
    }
  
    /**
     * The unit gets its own view only when a subclass's doInflate supplies one; otherwise value
     * and unit share one string joined by a space. A null reading clears title and value only.
     */
    public void setValue(VehicleData value) {
        if (value != null) {
            mTitleText.setText(value.getShortName());
            if (mUnitText != null) {
                mValueText.setText(value.toStringValue());
                mUnitText.setText(value.getUnitName());
            } else {
                mValueText.setText(String.format("%s %s", value.toStringValue(), value.getUnitName()));                
            }
        } else {
            mTitleText.setText("");
            mValueText.setText("");
        }
    }
    
    /**
     * Returns -1 until setPid has stored a tag.
     */
    public int getPid() {
        Object o = mTitleText.getTag();
        return (o != null) ? ((Integer) o).intValue() : -1;  
    }

    public void setPid(int pid) {
        mTitleText.setTag(Integer.valueOf(pid));
    }    
    
    /**
     * Runs from both constructors; the layout must provide title and value ids, and a subclass may
     * override it to inflate another layout and set mUnitText.
     */
    protected void doInflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.text_gauge, TextGauge.this);
        mTitleText = (TextView) findViewById(R.id.title);
        mValueText = (TextView) findViewById(R.id.value);
        mUnitText = null;
    }

}
