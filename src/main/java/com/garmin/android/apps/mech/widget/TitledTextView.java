/*
 * Shows a title and a value in a layout inflated into this LinearLayout, with the title optionally
 * read from XML attributes.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

public class TitledTextView extends LinearLayout {
    protected TextView mTitleText;
    protected TextView mValueText;

    public TitledTextView(Context context) {
        super(context);
        doInflate(context);
    }    
    
    public TitledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate(context);
        // Attributes are applied after inflation because setTitle writes to the inflated title
        // view; the context-only constructor skips them.
        initWithAttrs(context, attrs);
    }
    
    protected void initWithAttrs(Context context, AttributeSet attrs) {
        // Index 0 is the styleable's first attribute; a missing title leaves the layout's own text
        // in place.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitledTextView);
        String title = a.getString(0);
        if (title != null) {
            setTitle(title);
        }
    }
    
    public void setTitle(String title) {
        mTitleText.setText(title);
    }
    
    public void setValue(String value) {
        mValueText.setText(value);
    }

    protected void doInflate(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.titled_textview, TitledTextView.this);
        mTitleText = (TextView) findViewById(R.id.title);
        mValueText = (TextView) findViewById(R.id.value);
    }

}
