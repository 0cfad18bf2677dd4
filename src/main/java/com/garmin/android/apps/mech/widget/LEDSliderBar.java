/*
 * Shows a title above a bar of ten equal LED segments and lights a left-hand share of them. The
 * constructor must call doInflate before initWithAttrs. Inflation creates the title view and the
 * segments that setTitle and setValue touch, and it loads the resource on-colour that the
 * led_color attribute falls back to.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

/**
 * A titled row of LED segments. setValue(0..100) lights the segments from the left in proportion
 * to the value.
 */
public class LEDSliderBar extends LinearLayout {

    private static final int SEGMENTS = 10;

    private TextView mTitleText;
    private LinearLayout mSlider;
    private int mOnColor;
    private int mOffColor;

    public LEDSliderBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate(context);
        initWithAttrs(context, attrs);
    }

    protected void initWithAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LEDSliderBar);
        // Indices follow the order of R.styleable.LEDSliderBar: led_color, led_title, led_value.
        mOnColor = a.getColor(0, mOnColor);
        String title = a.getString(1);
        if (title != null) {
            setTitle(title);
        }
        // The value defaults to 0, which leaves every segment unlit.
        int value = a.getInt(2, 0);
        a.recycle();
        setValue(value);
    }

    public void setTitle(CharSequence title) {
        mTitleText.setText(title);
    }

    /**
     * @param value 0..100; values outside are pinned to that range
     */
    public void setValue(int value) {
        value = Math.max(0, Math.min(100, value));
        // Rounded, so 5 lights one of ten segments and 94 lights nine.
        int lit = (value * SEGMENTS + 50) / 100;
        for (int i = 0; i < SEGMENTS; i++) {
            // Every segment is recoloured on each call, so lowering the value turns off the
            // segments above it.
            mSlider.getChildAt(i).setBackgroundColor(i < lit ? mOnColor : mOffColor);
        }
    }

    protected void doInflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.led_slider, this);
        mTitleText = (TextView) findViewById(R.id.title);
        mSlider = (LinearLayout) findViewById(R.id.slider);
        mOnColor = getResources().getColor(R.color.led_slider_on);
        mOffColor = getResources().getColor(R.color.led_slider_background);

        int margin = getResources().getDimensionPixelSize(R.dimen.led_slider_segment_margin);
        for (int i = 0; i < SEGMENTS; i++) {
            View segment = new View(context);
            // Width 0 with weight 1 gives each segment an equal share of the row, less the margin
            // on both sides.
            LayoutParams lp = new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
            lp.setMargins(margin, 0, margin, 0);
            mSlider.addView(segment, lp);
        }
    }
}
