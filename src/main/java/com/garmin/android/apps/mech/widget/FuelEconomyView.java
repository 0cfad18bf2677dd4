/*
 * Lays out eleven text fields from a layout resource: four corner title/value pairs plus a centre
 * title, value and unit, filled from setters or XML attributes. doInflate runs first in every
 * constructor and looks up each TextView by id. Each setter writes straight to one of those
 * fields, so none of them works before inflation. The attribute constructors then copy each string
 * attribute that is present, while the context-only constructor leaves the layout's own text in
 * place.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

public class FuelEconomyView extends RelativeLayout {

    private static final String TAG = FuelEconomyView.class.getSimpleName();

    private TextView mTopLeftTitle;
    private TextView mTopLeftValue;

    private TextView mBottomLeftTitle;
    private TextView mBottomLeftValue;

    private TextView mTopRightTitle;
    private TextView mTopRightValue;

    private TextView mBottomRightTitle;
    private TextView mBottomRightValue;

    private TextView mCenterTitle;
    private TextView mCenterValue;
    private TextView mCenterUnit;


    public FuelEconomyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInflate(context);
        initWithAttrs(context, attrs);
    }

    public FuelEconomyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate(context);
        initWithAttrs(context, attrs);
    }

    public FuelEconomyView(Context context) {
        super(context);
        doInflate(context);
    }

    /**
     * Each setter passes its string to one TextView with no checks and relies on doInflate having
     * found that view.
     */
    public void setTopLeftTitle(String s) {
        mTopLeftTitle.setText(s);
    }

    public void setTopLeftValue(String s) {
        mTopLeftValue.setText(s);
    }

    public void setBottomLeftTitle(String s) {
        mBottomLeftTitle.setText(s);
    }

    public void setBottomLeftValue(String s) {
        mBottomLeftValue.setText(s);
    }

    public void setTopRightTitle(String s) {
        mTopRightTitle.setText(s);
    }

    public void setTopRightValue(String s) {
        mTopRightValue.setText(s);
    }

    public void setBottomRightTitle(String s) {
        mBottomRightTitle.setText(s);
    }

    public void setBottomRightValue(String s) {
        mBottomRightValue.setText(s);
    }

    public void setCenterTitle(String s) {
        mCenterTitle.setText(s);
    }

    public void setCenterValue(String s) {
        mCenterValue.setText(s);
    }

    public void setCenterUnit(String s) {
        mCenterUnit.setText(s);
    }

    protected void initWithAttrs(Context context, AttributeSet attrs) {
        // The TypedArray is read by position: i goes up by one after each read, so the eleven
        // reads cover indices 0 through 10 in the order named by the trailing comments. That order
        // must match the attribute order in the FuelEconomyView styleable.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FuelEconomyView);

        String s;
        int i = 0;

        s = a.getString(i); // topLeftTitle
        i += 1;
        // A null string means the attribute was not set, so the layout's text is kept; an empty
        // string is still applied.
        if (s != null) {
            setTopLeftTitle(s);
        }

        s = a.getString(i); // topLeftValue
        i += 1;
        if (s != null) {
            setTopLeftValue(s);
        }

        s = a.getString(i); // bottomLeftTitle
        i += 1;
        if (s != null) {
            setBottomLeftTitle(s);
        }

        s = a.getString(i); // bottomLeftValue
        i += 1;
        if (s != null) {
            setBottomLeftValue(s);
        }

        s = a.getString(i); // topRightTitle
        i += 1;
        if (s != null) {
            setTopRightTitle(s);
        }

        s = a.getString(i); // topRightValue
        i += 1;
        if (s != null) {
            setTopRightValue(s);
        }

        s = a.getString(i); // bottomRightTitle
        i += 1;
        if (s != null) {
            setBottomRightTitle(s);
        }

        s = a.getString(i); // bottomRightValue
        i += 1;
        if (s != null) {
            setBottomRightValue(s);
        }

        s = a.getString(i); // centerTitle
        i += 1;
        if (s != null) {
            setCenterTitle(s);
        }

        s = a.getString(i); // centerValue
        i += 1;
        if (s != null) {
            setCenterValue(s);
        }

        // The last read does not advance i, because no read follows it.
        s = a.getString(i); // centerUnit
        if (s != null) {
            setCenterUnit(s);
        }
    }

    protected void doInflate(Context context) {
        // Inflates into this view as the parent, so the ids below are found among its descendants;
        // a cast fails with ClassCastException if an id names a view that is not a TextView.
        LayoutInflater.from(context).inflate(R.layout.fuel_econ_view, this);

        mTopLeftTitle = (TextView)findViewById(R.id.top_left_title);
        mTopLeftValue = (TextView)findViewById(R.id.top_left_value);

        mBottomLeftTitle = (TextView)findViewById(R.id.bottom_left_title);
        mBottomLeftValue = (TextView)findViewById(R.id.bottom_left_value);

        mTopRightTitle = (TextView)findViewById(R.id.top_right_title);
        mTopRightValue = (TextView)findViewById(R.id.top_right_value);

        mBottomRightTitle = (TextView)findViewById(R.id.bottom_right_title);
        mBottomRightValue = (TextView)findViewById(R.id.bottom_right_value);

        mCenterTitle = (TextView)findViewById(R.id.center_title);
        mCenterValue = (TextView)findViewById(R.id.center_value);
        mCenterUnit = (TextView)findViewById(R.id.center_unit);
    }
}
