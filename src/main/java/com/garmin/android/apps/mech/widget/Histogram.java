/*
 * Compound view that inflates the histogram layout, finds its history text and Graph child, and
 * forwards styled attributes and samples to the Graph. It keeps one sample list, shared by
 * reference with the Graph, and passes it to Graph.setValues after every change. doInflate must
 * run before initAttrs, because initAttrs uses both mGraph and mHistoryText.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

import java.util.ArrayList;
import java.util.Collection;

public class Histogram extends RelativeLayout {

	/** Graph object */
	private Graph mGraph;

	/**
	 * getValues returns this list without copying it, so any change a caller makes reaches the
	 * list the Graph draws.
	 */
	private ArrayList<Integer> mValues = new ArrayList<Integer>();

	private TextView mHistoryText;

	/**
	 * Only addValue applies this cap; the setValues overloads keep every element they are given.
	 */
	private int mMaxLength = 20;

	public Histogram(Context context) {
		super(context);
		doInflate(context);
	}

	public Histogram(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		doInflate(context);
		initAttrs(context, attributeSet);
	}

	public Histogram(Context context, AttributeSet attributeSet, int defStyle) {
		super(context, attributeSet, defStyle);
		doInflate(context);
		initAttrs(context, attributeSet);
	}

	private void initAttrs(Context context, AttributeSet attributeSet) {
		TypedArray a = context.obtainStyledAttributes(attributeSet,
				R.styleable.Histogram);
		String str = a.getString(8);
		if (str != null) {
			setHistoryText(str);
		}

		// These defaults differ from the Graph's own defaults: white border, black fill, white
		// line and a transparent background.
		mGraph.initAttrs(a.getInt(2, 100),
				a.getInt(1, 0),
				a.getInt(0, 4),
				a.getColor(5, Color.WHITE),
				a.getColor(4, Color.BLACK),
				a.getColor(3, Color.WHITE),
				a.getColor(6, Color.TRANSPARENT));
	}

	public ArrayList<Integer> getValues() {
		return mValues;
	}

	/**
	 * Existing samples are not trimmed here; the next addValue removes the excess.
	 */
	public void setMaxLength(int maxLength) {
		this.mMaxLength = maxLength;
	}

	public void addValue(int value) {
		mValues.add(Integer.valueOf(value));

		int size = mValues.size();
		// Drops the oldest samples from the front; with a limit of 20, a 21st value removes the
		// first one.
		while (size > mMaxLength) {
			mValues.remove(0);
			size = mValues.size();
		}

		mGraph.setValues(mValues);
		mGraph.invalidate();
	}

	public void setValues(Collection<Integer> values) {
		// Copies the input into a fresh list, so any list returned earlier by getValues is no
		// longer the one being drawn.
		mValues = new ArrayList<Integer>(values);
		mGraph.setValues(mValues);
		mGraph.invalidate();
	}

	public void setValues(int[] values) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int value : values) {
			list.add(Integer.valueOf(value));
		}
		setValues(list);
	}

	public void clearValues() {
		mValues.clear();
		mGraph.setValues(mValues);
		mGraph.invalidate();
	}

	/**
	 * Sets the history text.
	 * 
	 * @param text
	 *            Text
	 */
	public void setHistoryText(CharSequence text) {
		mHistoryText.setText(text);
	}

	protected void doInflate(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.histogram, this);

		mHistoryText = (TextView) findViewById(R.id.history_text);

		mGraph = (Graph) findViewById(R.id.drawing_area);

		requestLayout();
	}
}
