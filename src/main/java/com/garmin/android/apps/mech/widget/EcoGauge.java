/*
 * Shows an integer score as text and tints an icon and the title along a red-to-green ramp
 * computed from it. Every constructor inflates the layout first, which sets the three child fields
 * that setValue and setTitle use. The attribute constructors then apply the optional title and
 * value from XML, while the context-only constructor skips attributes.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

public class EcoGauge extends RelativeLayout {

    private TextView mTitleText;
    private TextView mValueText;
    private ImageView mGraphic;

    public EcoGauge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        doInflate(context);
        initWithAttrs(context, attrs);
    }

    public EcoGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate(context);
        initWithAttrs(context, attrs);
    }

    public EcoGauge(Context context) {
        super(context);
        doInflate(context);
    }

    public void setValue(int v) {
        mValueText.setText(Integer.toString(v));
        // Each channel is multiplied by 6 and capped at 255. Example: v = 30 gives red 70*6 = 420,
        // capped to 255, and green 180; v = 80 gives red 120 and green 255; from 43 to 57 both
        // channels are 255.
        int red = Math.max(100-v, 0);
        int alpha = 144;

        int green = Math.max(v, 0);
        int blue = 0;
        red = red * 6;
        green = green * 6;
        if (red > 255) {
            red = 255;
        }
        if (green > 255) {
            green = 255;
        }
        // SRC_ATOP tints only the icon's opaque pixels, at alpha 144 of 255; the title gets the
        // same red and green, fully opaque.
        mGraphic.setColorFilter(Color.argb(alpha, red, green, blue), PorterDuff.Mode.SRC_ATOP);
        mTitleText.setTextColor(Color.rgb(red, green, blue));
    }

    public void setTitle(CharSequence title) {
        mTitleText.setText(title);
    }

    protected void initWithAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EcoGauge);

        String s = a.getString(0); // title
        if (s != null) {
            setTitle(s);
        }
        // -1 marks an absent value, so an explicit -1 in XML is ignored too. Indices 0 and 1 must
        // match the attribute order in the EcoGauge styleable.
        int i = a.getInt(1, -1); // value
        if (i != -1) {
            setValue(i);
        }
    }

    protected void doInflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.eco_gauge, this);
        mTitleText = (TextView)findViewById(R.id.title);
        mValueText = (TextView)findViewById(R.id.value);
        mGraphic = (ImageView)findViewById(R.id.icon);
    }
}
