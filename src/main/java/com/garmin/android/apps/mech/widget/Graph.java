/*
 * Draws a line graph of integer samples inside a bordered box, with a column of y-axis labels on
 * its left. Colors and axis settings come from styled attributes, from the package-private
 * initAttrs overload, or from the color setters. Each of these paths then calls initGraph, which
 * rebuilds every Paint from the color fields, so a color only takes effect once initGraph runs.
 * setValues stores the sample list and requests a redraw, and onDraw lays out labels, border,
 * background, line segments and fill on every pass.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garmin.android.apps.mech.R;

import java.util.ArrayList;

public class Graph extends View {

	private static final String TAG = Graph.class.getSimpleName();

	private static final int PADDING = 3;

	/**
	 * Holds the caller's list itself rather than a copy, because setValues assigns it directly; a
	 * Histogram that changes that list changes what the next draw shows.
	 */
	private ArrayList<Integer> mValues = new ArrayList<Integer>();

	private int mBorderColor = Color.WHITE;

	private int mGraphLineColor = Color.RED;
	private int mGraphFillColor = Color.RED;

	private int mBackColor = Color.WHITE;

	private Paint mTextPaint;
	private Paint mBorderPaint;
	private Paint mGraphPaint;
	private Paint mGraphFillPaint;
	private Paint mBackPaint;

	/**
	 * mMaxY and mMinYSpacing set the label range, and mYSpacing sets the label count; onDraw
	 * divides by mYSpacing, so it must not be zero.
	 */
	private int mMaxY = 100;
	private int mMinYSpacing;
	private int mYSpacing = 4;

	public Graph(Context context) {
		super(context);
		initGraph();
	}

	public Graph(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttrs(context, attrs);
		initGraph();
	}

	public Graph(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttrs(context, attrs);
		initGraph();
	}

	/**
	 * Used by Histogram to push its styled values; unlike the private overload, it rebuilds the
	 * paints itself.
	 */
	void initAttrs(int maxY, int minYSpacing, int ySpacing, int borderColor,
			int graphFillColor, int graphLineColor, int backColor) {
		mMaxY = maxY;
		mMinYSpacing = minYSpacing;
		mYSpacing = ySpacing;
		mBorderColor = borderColor;
		mGraphFillColor = graphFillColor;
		mGraphLineColor = graphLineColor;
		mBackColor = backColor;
		initGraph();
	}

	/**
	 * Reads fixed indices of the Histogram styleable with yellow color defaults; the constructors
	 * call initGraph afterwards to build paints from these fields.
	 */
	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.Histogram);
		mMaxY = a.getInt(2, 100);
		mMinYSpacing = a.getInt(1, 0);
		mYSpacing = a.getInt(0, 4);
		mBorderColor = a.getColor(5, Color.YELLOW);
		mGraphFillColor = a.getColor(4, Color.YELLOW);
		mGraphLineColor = a.getColor(3, Color.YELLOW);
		mBackColor = a.getColor(6, Color.YELLOW);
	}
	
	/**
	 * Writes mBorderColor, which drives both the border paint and the label text paint.
	 */
	public void setTextColor(int color) {
		mBorderColor = color;
		initGraph();
		invalidate();
	}
	
	public void setGraphColor(int color) {
		mGraphLineColor = color;
		initGraph();
		invalidate();
	}
	
	public void setBorderColor(int color) {
		mBorderColor = color;
		initGraph();
		invalidate();
	}

	private void initGraph() {
		mBorderPaint = new Paint();
		mBorderPaint.setColor(mBorderColor);
		mBorderPaint.setStrokeWidth(1);
		mBorderPaint.setStyle(Paint.Style.STROKE);

		mBackPaint = new Paint();
		mBackPaint.setColor(mBackColor);
		mBackPaint.setStrokeWidth(1);
		mBackPaint.setStyle(Paint.Style.FILL_AND_STROKE);

		mTextPaint = new Paint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setColor(mBorderColor);
		mTextPaint.setTextSize(10);

		mGraphPaint = new Paint();
		mGraphPaint.setColor(mGraphLineColor);
		mGraphPaint.setStrokeWidth(2);
		mGraphPaint.setStrokeMiter(12);

		mGraphFillPaint = new Paint();
		mGraphFillPaint.setColor(mGraphFillColor);
		mGraphFillPaint.setStyle(Paint.Style.FILL);

		setPadding(PADDING, PADDING, PADDING, PADDING);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int[] yVal = new int[mYSpacing];
		// With mMaxY 100, mMinYSpacing 0 and mYSpacing 4, gap is 25, giving labels 0, 25, 50 and
		// 75.
		int gap = (mMaxY + mMinYSpacing) / mYSpacing;
		for (int i = 0; i < yVal.length; i++) {
			yVal[i] = (mMinYSpacing + i * gap);
		}
		// The last label is the largest, so its width sets the label column.
		int xTextSpace = (int) mTextPaint.measureText(String
				.valueOf(yVal[yVal.length - 1]));
		int x = (int) mTextPaint.measureText("-") + xTextSpace - PADDING;
		int y = PADDING - 1;
		int myWidth = getWidth() - x;
		int myHeight = getHeight() - y;
		int count = mValues.size();
		int dataWidth;
		// With 5 samples and myWidth 200, each segment is 50 px wide, so the fifth point lands at
		// the right edge; with 0 or 1 sample the full width is used.
		if (count > 1) {
			dataWidth = myWidth / (count - 1);
		} else {
			dataWidth = myWidth;
		}
		// Moves the plot one pixel right of the border's left edge, which is drawn at x - 1.
		x++;

		Rect borderRect = new Rect(x - 1, 0, getWidth() - 1, myHeight);
		canvas.drawRect(borderRect, mBorderPaint);

		Rect backRect = new Rect(x, 1, getWidth() - 2, myHeight - 1);
		canvas.drawRect(backRect, mBackPaint);

		// Labels run from the largest at the top downwards; with myHeight 98 and 4 labels,
		// spaceHeight is 24 and the baselines fall at 26, 50, 74 and 98.
		int spaceHeight = myHeight / mYSpacing;
		int tempY = PADDING - 1;
		for (int i = yVal.length - 1; i >= 0; i--) {
			tempY += spaceHeight;
			canvas.drawText("-", xTextSpace, tempY, mTextPaint);
			canvas.drawText(String.valueOf(yVal[i]), 0, tempY, mTextPaint);
		}

		// Starts at the bottom-left corner and gains one vertex per sample, then ends at the
		// bottom-right so the filled area sits under the line.
		Path p = new Path();
		p.moveTo(x, myHeight);
		for (int i = 0; i < count; i++) {
			int value = mValues.get(i).intValue();
			int nextValue;
			// The last sample has no successor, so -1 marks it and its segment is drawn flat at
			// the last value; a sample equal to -1 elsewhere takes the same branch.
			if (i < (count - 1)) {
				nextValue = mValues.get(i + 1).intValue();
			} else {
				nextValue = -1;
			}

			// Samples are read as percentages of the plot height: with myHeight 98, a value of 50
			// gives 98 - 49 = 49.
			int normalizedY1 = myHeight - ((myHeight * value) / 100);
			int normalizedY2;
			if (nextValue != -1) {
				normalizedY2 = myHeight - ((myHeight * nextValue) / 100);
			} else {
				normalizedY2 = myHeight
						- ((myHeight * mValues.get(count - 1)
								.intValue()) / 100);
			}

			int x2 = x + dataWidth;

			canvas.drawLine(x, normalizedY1, x2, normalizedY2, mGraphPaint);

			// The vertex sits one pixel below the line point so the fill stays just under the
			// stroke.
			p.lineTo(x, normalizedY1 + 1);

			x = x2;
		}
		p.lineTo(getWidth() - 1, myHeight);
		canvas.drawPath(p, mGraphFillPaint);

	}

	void setValues(ArrayList<Integer> values) {
		mValues = values;
		invalidate();
	}

}
