package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * HistogramDial is a dial that logs its values over time and displays them
 * as a line graph. A value text can be displayed above the unit text.
 * 
 * All drawing coordinates are given as fractions of the dial's width.
 */
public final class HistogramDial extends View implements Dial {
	private static final String TAG = HistogramDial.class.getSimpleName();
	private static final boolean LOGV = false;

	/** Bundle key for the superclass state. */
	private static final String KEY_SUPERSTATE = "superState";

	/**
	 * View-specific components
	 */
	private Paint mRimPaint;
	private Paint mRimCirclePaint;
	private Paint mFacePaint;
	private Paint mTitlePaint;
	private Paint mValueTextPaint;
	private Paint mUnitPaint;
	private Paint mBackgroundPaint;
	private Paint mGraphPaint;
	private Paint mRimShadowPaint;

	private String mTitle = "";
	private String mValueText = "";
	private String mUnit = "";

	private ArrayList<Integer> mValues = new ArrayList<Integer>();

	/**
	 * Rectangles for layouts
	 */
	private RectF mFaceRect;
	private RectF mRimRect;

	/** Turn on/off drawing */
	private boolean mDrawRim = true;
	private boolean mDrawFace = true;
	private boolean mDrawTitle = true;
	private boolean mDrawValue = true;
	private boolean mDrawValueText = true;
	private boolean mDrawUnit = true;

	/**
	 * Constants for drawing
	 */
	private static final int FACE_COLOR = 0xff232323;
	private static final int TITLE_COLOR = 0xffffffff;
	private static final int VALUE_TEXT_COLOR = 0x88ffff00;
	private static final int UNIT_COLOR = 0xffffff00;

	private Bitmap mBackground;

	/**
	 * drawValue recomputes this from the graph width on every draw, and setDialValue trims to it.
	 * The value 20 holds only until the first draw.
	 */
	private int mPlotPointsCount = 20;

	/**
	 * Basic constructor
	 */
	public HistogramDial(Context context) {
		super(context);
		init();
	}

	/**
	 * Constructor used when inflating from XML
	 */
	public HistogramDial(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Basic Constructor
	 */
	public HistogramDial(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial drawTitle(boolean draw) {
		mDrawTitle = draw;
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial drawValueText(boolean draw) {
		mDrawValueText = draw;
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial drawUnit(boolean draw) {
		mDrawUnit = draw;
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public Dial drawScale(boolean draw) {
		// No scale is drawn. The flag is ignored and only the chaining is kept.
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial drawRim(boolean draw) {
		mDrawRim = draw;
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial drawFace(boolean draw) {
		mDrawFace = draw;
		return this;
	}

	private String getTitle() {
		return mTitle;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial setTitle(String title) {
		mTitle = title;
		invalidate();
		return this;
	}

	public String getValueText() {
		return mValueText;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial setValueText(String value) {
		mValueText = value;
		invalidate();
		return this;
	}

	public String getUnitText() {
		return mUnit;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial setUnitText(String unit) {
		mUnit = unit;
		invalidate();
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial setTitleColor(int color) {
		mTitlePaint.setColor(color);
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial setValueTextColor(int color) {
		mValueTextPaint.setColor(color);
		return this;
	}

	public HistogramDial setGraphColor(int color) {

		// Each channel is 5 below the line color, but not below 0, and used for the glow around
		// the line. For a fully opaque color, the alpha becomes 250.
		final int translucentColor = Color.argb(Math.max(0, Color.alpha(color) - 5),
				Math.max(0, Color.red(color) - 5), Math.max(0, Color.green(color) - 5),
				Math.max(0, Color.blue(color) - 5));

		mGraphPaint.setColor(color);
		mGraphPaint.setShadowLayer(8, 0, 0, translucentColor);
		return this;
	}

	/**
	 * @see Dial
	 */
	@Override
	public HistogramDial setUnitTextColor(int color) {
		mUnitPaint.setColor(color);
		return this;
	}

	public HistogramDial setFaceColor(int color) {
		mFacePaint.setColor(color);
		return this;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// The state must be the Bundle built by onSaveInstanceState. Only the superclass state is
		// kept; plotted values are not restored.
		Bundle bundle = (Bundle) state;

		super.onRestoreInstanceState(bundle
				.getParcelable(KEY_SUPERSTATE));
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();

		Bundle state = new Bundle();
		state.putParcelable(KEY_SUPERSTATE, superState);

		return state;
	}

	/**
	 * Initialization for paints.
	 */
	private void init() {
		initDrawingTools();
		setClickable(true);
	}

	/**
	 * Subroutine to initialize the drawing elements for the gauge.
	 */
	private void initDrawingTools() {
		// All geometry is in unit fractions. onDraw scales the canvas by the view width, so 1.0 is
		// the full width and this rim spans 0.1 to 0.9.
		mRimRect = new RectF(0.1f, 0.1f, 0.9f, 0.9f);

		// the linear gradient is a bit skewed
		mRimPaint = new Paint();
		mRimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mRimPaint.setShader(new LinearGradient(0.4f, 0.0f, 0.6f, 1.0f, Color
				.rgb(240, 245, 240), Color.rgb(48, 49, 48),
				Shader.TileMode.CLAMP));

		mRimCirclePaint = new Paint();
		mRimCirclePaint.setAntiAlias(true);
		mRimCirclePaint.setStyle(Paint.Style.STROKE);
		mRimCirclePaint.setColor(Color.argb(79, 51, 54, 51));
		// The stroke width is in unit space too, so it is 1.5 px on a 300 px view.
		mRimCirclePaint.setStrokeWidth(0.005f);

		float rimSize = 0.02f;
		mFaceRect = new RectF();
		// The face is inset 0.02 inside the rim, so it spans 0.12 to 0.88.
		mFaceRect.set(mRimRect.left + rimSize, mRimRect.top + rimSize,
				mRimRect.right - rimSize, mRimRect.bottom - rimSize);

		mFacePaint = new Paint();
		mFacePaint.setFilterBitmap(true);

		mFacePaint.setStyle(Paint.Style.FILL);
		mFacePaint.setColor(FACE_COLOR);

		mRimShadowPaint = new Paint();
		mRimShadowPaint.setShader(new RadialGradient(0.5f, 0.5f,
				mFaceRect.width() / 2.0f, new int[] { 0x00000000, 0x00000500,
						0x50000500 }, new float[] { 0.96f, 0.96f, 0.99f },
				Shader.TileMode.MIRROR));
		mRimShadowPaint.setStyle(Paint.Style.FILL);

		mTitlePaint = new Paint();
		mTitlePaint.setColor(TITLE_COLOR);
		mTitlePaint.setAntiAlias(true);
		mTitlePaint.setTextAlign(Paint.Align.CENTER);
		// Text sizes are fractions as well: 0.075 on a 300 px view is 22.5 px. Linear text keeps
		// the glyph advances unhinted at these sizes, so the letters do not pile up.
		mTitlePaint.setTextSize(0.075f);
		mTitlePaint.setTextScaleX(1);
		mTitlePaint.setLinearText(true);

		mGraphPaint = new Paint();
		mGraphPaint.setAntiAlias(true);
		mGraphPaint.setStrokeWidth(0.01f);
		mGraphPaint.setStrokeJoin(Paint.Join.MITER);
		mGraphPaint.setStrokeCap(Paint.Cap.SQUARE);
		setGraphColor(0xff00ff00);

		mUnitPaint = new Paint();
		mUnitPaint.setColor(UNIT_COLOR);
		mUnitPaint.setAntiAlias(true);
		mUnitPaint.setTextAlign(Paint.Align.CENTER);
		mUnitPaint.setTextSize(0.065f);
		mUnitPaint.setTextScaleX(1);
		mUnitPaint.setLinearText(true);

		mValueTextPaint = new Paint();
		mValueTextPaint.setColor(VALUE_TEXT_COLOR);
		mValueTextPaint.setAntiAlias(true);
		mValueTextPaint.setTextAlign(Paint.Align.CENTER);
		mValueTextPaint.setTextSize(0.150f);
		mValueTextPaint.setTextScaleX(1);
		mValueTextPaint.setLinearText(true);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setFilterBitmap(true);
	}

	/**
	 *
	 * @see android.view.View#measure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is kept square at the smaller of the two measures. An UNSPECIFIED mode falls
		// back to 300 px.
		int opinionWidth = getMeasurement(widthMeasureSpec);
		int opinionHeight = getMeasurement(heightMeasureSpec);

		int finalDimen = Math.min(opinionWidth, opinionHeight);
		setMeasuredDimension(finalDimen, finalDimen);
	}

	private int getMeasurement(int measureSpec) {
		int specSize = MeasureSpec.getSize(measureSpec);
		int specMode = MeasureSpec.getMode(measureSpec);

		int result = 0;
		switch (specMode) {
		case MeasureSpec.UNSPECIFIED:
			result = getPreferredSize();
			break;
		case MeasureSpec.AT_MOST:
		case MeasureSpec.EXACTLY:
			result = specSize;
			break;
		}
		return result;
	}

	/**
	 * Called to determine the preferred size of the view. Default size is 300 (in
	 * pixels).
	 *
	 * @return The default size of the view.
	 */
	private int getPreferredSize() {
		return 300;
	}

	/**
	 * @param canvas
	 */
	private void drawRim(Canvas canvas) {
		// first, draw the metallic body
		canvas.drawOval(mRimRect, mRimPaint);
		// next, draw the inner rim circle
		canvas.drawOval(mRimRect, mRimCirclePaint);
	}

	/**
	 * @param canvas
	 */
	private void drawFace(Canvas canvas) {
		canvas.drawOval(mFaceRect, mFacePaint);
		canvas.drawOval(mFaceRect, mRimCirclePaint);
		canvas.drawOval(mFaceRect, mRimShadowPaint);
	}

	/**
	 * @param canvas
	 */
	private void drawTitle(Canvas canvas) {
		String title = getTitle();
		float x = 0.5f;
		float y = 0.3f;

		// draw title text
		canvas.drawText(title, x, y, mTitlePaint);
	}

	/**
	 * @param canvas
	 */
	private void drawValue(Canvas canvas) {

		float graphMargin = 0.12f;

		float startX = mFaceRect.left + graphMargin;
		// The graph band runs from 0.335 to 0.665 vertically, so range is 0.33.
		float startY = mFaceRect.top + 0.215f;
		float endX = mFaceRect.right - graphMargin;
		float endY = mFaceRect.bottom - 0.215f;
		float range = endY - startY;

		// calculate spacing for graph
		int count = mValues.size();
		float dataWidth;
		if (count > 1) {
			dataWidth = (endX - startX) / (count - 1);
		} else {
			dataWidth = endX - startX;
		}

		// number of points that fit the graph width
		mPlotPointsCount = (int) ((endX - startX) / 0.06);

		float x = startX;

		float lastY;
		if (mValues.size() == 0) {
			lastY = 0;
		} else {
			// 0 maps to endY and 100 to startY. For example, 50 maps to 0.665 - 0.165 = 0.5.
			lastY = endY - ((range * mValues.get(0).intValue()) / 100.0f);
		}
		float y2 = lastY;

		// draw graph
		float y1;

		Path p = new Path();
		p.moveTo(x, endY);
		// Runs count - 1 segments, so zero or one value draws no line.
		for (int i = 0; i < count - 1; i++) {

			y1 = lastY;

			int nextValue;
			if (i < (count - 1)) {
				nextValue = mValues.get(i + 1).intValue();
			} else {
				nextValue = -1;
			}

			if (nextValue != -1) {
				y2 = endY - ((range * nextValue) / 100.0f);
			} else {
				y2 = endY - ((range * mValues.get(count - 1)
						.intValue()) / 100.0f);
			}

			float x2 = x + dataWidth;

			canvas.drawLine(x, y1, x2, y2, mGraphPaint);

			p.lineTo(x, y1 + 1);

			lastY = y2;
			x = x2;

		}

		if (mDrawValueText) {
			// draw value text
			String valueText = mValueText;
			float textX = 0.5f;
			float textY = 0.55f;
			canvas.drawText(valueText, textX, textY, mValueTextPaint);
		}
	}

	/**
	 * @param canvas
	 */
	private void drawUnit(Canvas canvas) {
		// draw the unit text
		canvas.drawText(getUnitText(), 0.5f, 0.755f, mUnitPaint);
	}

	/**
	 * Paint the dial in its current state.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// onMeasure makes the view square, so scaling both axes by the width maps unit space onto
		// the whole view.
		float scale = this.getWidth();

		// Paired with restore below so the scale does not leak into later drawing.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.scale(scale, scale);

		if (mDrawTitle) {
			drawTitle(canvas);
		}

		if (mDrawValue) {
			drawValue(canvas);
		}

		if (mDrawUnit) {
			drawUnit(canvas);
		}

		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Bitmap.createBitmap throws for a zero width or height.
		if (w > 0 && h > 0) {
			regenerateBackground();
		}
	}

	private void regenerateBackground() {
		// free the old bitmap
		if (mBackground != null) {
			mBackground.recycle();
		}

		mBackground = Bitmap.createBitmap(getWidth(), getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas backgroundCanvas = new Canvas(mBackground);

		float scale = this.getWidth();
		backgroundCanvas.scale(scale, scale);

		if (mDrawRim) {
			drawRim(backgroundCanvas);
		}
		if (mDrawFace) {
			drawFace(backgroundCanvas);
		}
		if (mDrawTitle) {
			drawTitle(backgroundCanvas);
		}
		if (mDrawValue) {
			drawValue(backgroundCanvas);
		}
		if (mDrawUnit) {
			drawUnit(backgroundCanvas);
		}

	}

	@Override
	public void setDialValue(float valNormalized) {
		// Trims before adding, so the list can hold mPlotPointsCount + 1 values afterward, for
		// example 9 when the limit is 8. There is no invalidate, so the value shows only on the
		// next redraw. The cast truncates, so 42.9 becomes 42.
		while (mValues.size() > mPlotPointsCount) {
			mValues.remove(0);
		}

		mValues.add(Integer.valueOf((int) valNormalized));
	}
}
