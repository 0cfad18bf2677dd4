/*
 * A vertical layout with a legend row, inflated from multi_histogram, above a GraphView that fills
 * the remaining height. Series live in Category objects, kept in an insertion-ordered map keyed by
 * tag; the add, set and clear methods change them, then refresh the legend and redraw the graph.
 * The marked point is GraphView's mMarkX: a touch-down on the graph records the position and
 * clears any mark, and a long press on this view sets the mark there. While a mark exists, indexAt
 * picks each series' nearest value, which the graph circles and the legend prints after the title.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A line graph with one coloured series per category and a legend of the category titles above
 * it. Values are percentages: 0 lands on the bottom edge and 100 on the top. Values for tags that
 * have no category are ignored. A long press on the graph marks a point, and the legend then shows
 * each series' value there through the category's Formatter.
 */
public class MultiHistogram extends LinearLayout {

	private static final int PADDING = 3;

	/**
	 * One series of the graph. The values travel with the category when it is serialised; the
	 * formatter does not.
	 */
	public static class Category implements Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Turns a plotted value back into text for the legend.
		 */
		public interface Formatter {
			String formatValue(Context context, int valueIndex, Number value);
		}

		public String tag;
		public String title;
		public int color;
		/** Number of values kept by addValue. */
		public int limit;
		/**
		 * Oldest value first; index 0 is drawn at the left edge.
		 */
		public ArrayList<Integer> values = new ArrayList<Integer>();
		public transient Formatter formatter;

		public Category() {
		}

		public Category(String tag, String title, int color, int limit, ArrayList<Integer> values) {
			this.tag = tag;
			this.title = title;
			this.color = color;
			this.limit = limit;
			this.values = values;
		}
	}

	protected GraphView mGraph;

	/** Keeps the order in which the categories were added, for the legend and the drawing. */
	protected HashMap<String, Category> mCategories = new LinkedHashMap<String, Category>();

	private LinearLayout mLegend;
	private HashMap<String, TextView> mLegendTexts = new HashMap<String, TextView>();

	private int mYSpacing;
	private int mMinY;
	private int mMaxY;
	private int mBorderColor;
	private int mBackColor;
	private int mLineWidth;

	/** Where the last touch went down on the graph; a long press marks that point. */
	private float mTouchX;
	private float mTouchY;

	public MultiHistogram(Context context) {
		super(context);
		init(context, null);
	}

	public MultiHistogram(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public MultiHistogram(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		// Same attributes as Histogram and Graph; the line colours come from the categories.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Histogram);
		// At least 1, because onDraw divides the y range by this to place the labels.
		mYSpacing = Math.max(1, a.getInt(0, 4));
		mMinY = a.getInt(1, 0);
		mMaxY = a.getInt(2, 100);
		mBorderColor = a.getColor(5, Color.WHITE);
		mBackColor = a.getColor(6, Color.TRANSPARENT);
		mLineWidth = a.getInt(9, 2);
		a.recycle();

		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.multi_histogram, this);
		mLegend = (LinearLayout) findViewById(R.id.legend);

		// The graph is created after the attributes are read, because GraphView's constructor
		// copies the line width and colours into its paints.
		mGraph = new GraphView(context);
		addView(mGraph, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

		// The graph only notes where a touch starts and leaves the touch to this view, so a plain
		// click reaches this view's OnClickListener.
		mGraph.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTouchX = event.getX();
					mTouchY = event.getY();
					// A new touch removes the previous mark before a long press can set another.
					mGraph.resetLongPress();
				}
				return false;
			}
		});
		setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Marks the point where the last touch went down. Because the touch listener is on
				// mGraph, that position is in the graph's own coordinates, the space that indexAt
				// and onDraw use.
				mGraph.setLongPress(mTouchX, mTouchY);
				return true;
			}
		});
	}

	/**
	 * Adds a series. Returns false, and changes nothing, when the tag is already there.
	 */
	public boolean addCategory(String tag, String title, int color, int limit) {
		if (mCategories.containsKey(tag)) {
			return false;
		}
		// A new category starts with no values, and the legend is rebuilt in full.
		Category cat = new Category();
		cat.tag = tag;
		cat.title = title;
		cat.color = color;
		cat.limit = limit;
		mCategories.put(tag, cat);
		updateLegend();
		mGraph.invalidate();
		return true;
	}

	public void clearCategories() {
		mCategories.clear();
		mGraph.resetLongPress();
		updateLegend();
	}

	public HashMap<String, Category> getCategories() {
		// Returns the live map, so changes made through it bypass updateLegend and invalidate.
		return mCategories;
	}

	/**
	 * Replaces all series with the given ones. Each goes through addCategory, and the given
	 * Category objects themselves are then kept, so later changes to them show.
	 */
	public void setCategories(HashMap<String, Category> categories) {
		clearCategories();
		if (categories != null) {
			for (Map.Entry<String, Category> entry : categories.entrySet()) {
				Category cat = entry.getValue();
				// addCategory builds and lists a fresh Category, then the caller's object replaces
				// it under the same key; the legend is rebuilt once per entry and again below.
				addCategory(entry.getKey(), cat.title, cat.color, cat.limit);
				mCategories.put(entry.getKey(), cat);
			}
		}
		updateLegend();
		mGraph.invalidate();
	}

	/**
	 * Supplies the complete series of a tag.
	 */
	public void setAllValues(String tag, Collection<Integer> values) {
		setValues(tag, values);
	}

	/**
	 * Replaces the series of a tag with a copy of the given values.
	 */
	public void setValues(String tag, Collection<Integer> values) {
		Category cat = mCategories.get(tag);
		if (cat == null) {
			return;
		}
		// Because of the copy, later changes to the caller's collection do not reach the graph.
		cat.values = new ArrayList<Integer>(values);
		valuesChanged();
	}

	public void setValues(String tag, int[] values) {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (int value : values) {
			list.add(Integer.valueOf(value));
		}
		setValues(tag, list);
	}

	/**
	 * Appends a value and drops the oldest ones beyond the category's limit.
	 */
	public void addValue(String tag, int value) {
		Category cat = mCategories.get(tag);
		if (cat == null) {
			return;
		}
		cat.values.add(Integer.valueOf(value));
		// With limit 3, the values 1, 2, 3 plus 4 become 2, 3, 4; a limit of zero or less leaves
		// the series empty.
		while (cat.values.size() > Math.max(cat.limit, 0)) {
			cat.values.remove(0);
		}
		valuesChanged();
	}

	public void clearValues(String tag) {
		Category cat = mCategories.get(tag);
		if (cat == null) {
			return;
		}
		cat.values.clear();
		valuesChanged();
	}

	/**
	 * Sets how many values addValue keeps for the tag. Values already there stay until the next
	 * addValue.
	 */
	public void setLengthLimit(String tag, int limit) {
		Category cat = mCategories.get(tag);
		if (cat == null) {
			return;
		}
		cat.limit = limit;
	}

	private void valuesChanged() {
		// The legend shows values only while a point is marked; otherwise it holds bare titles,
		// which new values don't change.
		if (mGraph.isMarked()) {
			updateLegendTexts();
		}
		mGraph.invalidate();
	}

	/**
	 * Rebuilds the legend: one colour swatch and title per category.
	 */
	private void updateLegend() {
		mLegend.removeAllViews();
		mLegendTexts.clear();
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Map iteration follows insertion order, so legend items appear in the order the
		// categories were added.
		for (Category cat : mCategories.values()) {
			View item = inflater.inflate(R.layout.multi_histogram_legend_item, mLegend, false);
			item.findViewById(R.id.color).setBackgroundColor(cat.color);
			mLegendTexts.put(cat.tag, (TextView) item.findViewById(R.id.text));
			mLegend.addView(item);
		}
		updateLegendTexts();
	}

	/**
	 * Shows each title, followed by the value at the marked point when there is one.
	 */
	private void updateLegendTexts() {
		for (Category cat : mCategories.values()) {
			TextView text = mLegendTexts.get(cat.tag);
			if (text == null) {
				continue;
			}
			// -1 means there is no mark or no values, and the legend then shows only the title.
			int index = mGraph.indexAt(cat);
			if (index >= 0) {
				text.setText(String.format("%s: %s", cat.title, formatValue(cat, index)));
			} else {
				text.setText(cat.title);
			}
		}
	}

	private String formatValue(Category cat, int index) {
		Integer value = cat.values.get(index);
		if (cat.formatter != null) {
			return cat.formatter.formatValue(getContext(), index, value);
		}
		// Without a formatter, 42 becomes "42 %"; the doubled % in the pattern is a literal
		// percent sign.
		return String.format("%d %%", value.intValue());
	}

	/**
	 * Draws the series, the y-axis labels and the marked point.
	 */
	class GraphView extends View {

		/** Width of the plotting area, right of the y-axis labels. */
		int mGraphWidth;

		/** x of the marked point, or -1 when nothing is marked. */
		private float mMarkX = -1;

		private Paint mLinePaint;
		private Paint mBorderPaint;
		private Paint mBackPaint;
		private Paint mTextPaint;
		private Paint mMarkPaint;

		GraphView(Context context) {
			super(context);
			mLinePaint = new Paint();
			mLinePaint.setAntiAlias(true);
			mLinePaint.setStyle(Paint.Style.STROKE);
			mLinePaint.setStrokeWidth(mLineWidth);

			mBorderPaint = new Paint();
			mBorderPaint.setColor(mBorderColor);
			mBorderPaint.setStyle(Paint.Style.STROKE);

			mBackPaint = new Paint();
			mBackPaint.setColor(mBackColor);
			mBackPaint.setStyle(Paint.Style.FILL);

			mTextPaint = new Paint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setColor(mBorderColor);
			mTextPaint.setTextSize(10);

			mMarkPaint = new Paint();
			mMarkPaint.setColor(mBorderColor);
			mMarkPaint.setStyle(Paint.Style.FILL);

			setPadding(PADDING, PADDING, PADDING, PADDING);
		}

		/** Left edge of the plotting area. */
		private int graphLeft() {
			// Leaves room for the text of mMaxY as a label, plus the tick dash and padding.
			return (int) (mTextPaint.measureText(String.valueOf(mMaxY)) + mTextPaint.measureText("-")) + PADDING;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// For example, a 200 px view with graphLeft 25 gives a 172 px plotting area; narrower
			// views clamp to 0.
			mGraphWidth = Math.max(0, w - graphLeft() - PADDING);
		}

		void setLongPress(float x, float y) {
			mMarkX = x;
			updateLegendTexts();
			invalidate();
		}

		void resetLongPress() {
			// Only an actual change triggers the legend update and redraw, so repeated resets do
			// nothing.
			if (mMarkX >= 0) {
				mMarkX = -1;
				updateLegendTexts();
				invalidate();
			}
		}

		boolean isMarked() {
			return mMarkX >= 0;
		}

		/** Index of the category's value nearest the marked point, or -1. */
		int indexAt(Category cat) {
			int count = cat.values.size();
			if (mMarkX < 0 || count == 0) {
				return -1;
			}
			// With one value, or no plotting width, index 0 is the only choice.
			if (count == 1 || mGraphWidth == 0) {
				return 0;
			}
			float step = mGraphWidth / (float) (count - 1);
			// With mGraphWidth 100 and 5 values the step is 25. A mark 60 px right of the plotting
			// area's left edge gives 2.4, which rounds to index 2, and marks outside the area
			// clamp to the first or last index.
			int index = Math.round((mMarkX - graphLeft()) / step);
			return Math.max(0, Math.min(count - 1, index));
		}

		private float valueToY(int value, int top, int height) {
			// The value is clamped to mMinY..mMaxY and scaled so mMaxY sits at top; with 0..100,
			// top 3 and height 94, a value of 25 gives 3 + 94 - 23.5 = 73.5. The range is at least
			// 1, so equal bounds don't divide by zero.
			int range = Math.max(1, mMaxY - mMinY);
			int v = Math.max(mMinY, Math.min(mMaxY, value));
			return top + height - (float) height * (v - mMinY) / range;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int left = graphLeft();
			int top = PADDING;
			int height = getHeight() - 2 * PADDING;
			int right = left + mGraphWidth;

			// The background goes first, then the border over the same rectangle.
			canvas.drawRect(left, top, right, top + height, mBackPaint);
			canvas.drawRect(left, top, right, top + height, mBorderPaint);

			// Labels from mMinY at the bottom to mMaxY at the top, mYSpacing steps apart.
			for (int i = 0; i <= mYSpacing; i++) {
				// Integer division can make the labels uneven: 0..10 in 4 steps gives 0, 2, 5, 7,
				// 10.
				int label = mMinY + i * (mMaxY - mMinY) / mYSpacing;
				float y = valueToY(label, top, height);
				canvas.drawText(String.valueOf(label), 0, y, mTextPaint);
				canvas.drawText("-", left - mTextPaint.measureText("-"), y, mTextPaint);
			}

			for (Category cat : mCategories.values()) {
				int count = cat.values.size();
				if (count == 0) {
					continue;
				}
				// Points spread evenly from left to right; a lone value has step 0 and is drawn
				// below as a flat line across the whole area.
				float step = count > 1 ? mGraphWidth / (float) (count - 1) : 0;
				Path path = new Path();
				for (int i = 0; i < count; i++) {
					float x = left + i * step;
					float y = valueToY(cat.values.get(i).intValue(), top, height);
					if (i == 0) {
						path.moveTo(x, y);
					} else {
						path.lineTo(x, y);
					}
				}
				if (count == 1) {
					path.lineTo(right, valueToY(cat.values.get(0).intValue(), top, height));
				}
				mLinePaint.setColor(cat.color);
				canvas.drawPath(path, mLinePaint);

				int index = indexAt(cat);
				if (index >= 0) {
					mMarkPaint.setColor(cat.color);
					// The dot uses the same step as the line, so it sits on the series' point at
					// that index.
					canvas.drawCircle(left + index * step,
							valueToY(cat.values.get(index).intValue(), top, height), 3, mMarkPaint);
				}
			}

			if (mMarkX >= 0) {
				mMarkPaint.setColor(mBorderColor);
				// The vertical marker line is drawn last, over all series, at the raw touch x.
				canvas.drawLine(mMarkX, top, mMarkX, top + height, mMarkPaint);
			}
		}
	}
}
