/*
 * Draws a needle gauge for the Dial interface: the view's background supplies the face, and onDraw
 * adds a rotated hand and up to three centred text lines. setup fixes the value range and the
 * hand's sweep, setDialValue clamps a value into that range, and valueToAngle maps it linearly
 * onto the sweep. onDraw scales the canvas by the width so the hand is drawn in unit-square
 * coordinates, then restores the canvas and draws the text in pixels. onMeasure keeps the view
 * square so one scale serves both axes.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * A square needle dial. The hand sweeps from the start angle (minimum value) to the end angle
 * (maximum value); angles are in degrees about the vertical, clockwise. All geometry is in a unit
 * square scaled to the view width, like DigitalDial and HistogramDial.
 */
public class AnalogDial extends View implements Dial {
    private final static int VALUE_COLOR = 0xFFFFFFFF;
    private final static int UNIT_COLOR = 0xFFFFFF00;
    private final static int TITLE_COLOR = 0xFFFFFFFF;
    private final static int HAND_COLOR = 0xFFFF3020;

    private String mTitle = "";
    private String mValue = "";
    private String mUnit = "";

    private boolean mDrawTitle = true;
    private boolean mDrawValue = true;
    private boolean mDrawUnit = true;

    /**
     * Defaults are a 0..100 range over a 270-degree sweep, from -135 to 135.
     */
    private int mMinValue = 0;
    private int mMaxValue = 100;
    private int mStartAngle = -135;
    private int mEndAngle = 135;

    /** Hand position in the min..max scale. */
    private float mDialValue = 0;

    private Paint mHandPaint;
    private Paint mHandScrewPaint;
    private Paint mTitlePaint;
    private Paint mValuePaint;
    private Paint mUnitPaint;
    private Path mHandPath;

    public AnalogDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Sets the value range and the sweep of the hand. The gauge face supplies the tick scale, so
     * the tick steps are not drawn.
     */
    public AnalogDial setup(int minValue, int maxValue, int majorTickStep, int minorTickStep,
            int handStartAngle, int handEndAngle) {
        mMinValue = minValue;
        mMaxValue = maxValue;
        mStartAngle = handStartAngle;
        mEndAngle = handEndAngle;
        // The hand goes back to minValue, so any earlier setDialValue is lost.
        mDialValue = minValue;
        invalidate();
        return this;
    }

    @Override
    public AnalogDial drawTitle(boolean b) {
        mDrawTitle = b;
        return this;
    }

    @Override
    public AnalogDial drawValueText(boolean b) {
        mDrawValue = b;
        return this;
    }

    @Override
    public AnalogDial drawUnit(boolean b) {
        mDrawUnit = b;
        return this;
    }

    @Override
    public AnalogDial drawScale(boolean b) {
        // Ignores the flag, because this dial draws no scale of its own.
        return this;
    }

    /** The face, rim included, is the view's background drawable. */
    @Override
    public AnalogDial drawRim(boolean b) {
        return this;
    }

    @Override
    public AnalogDial drawFace(boolean b) {
        // Ignores the flag, like drawRim.
        return this;
    }

    @Override
    public AnalogDial setTitle(String title) {
        mTitle = title;
        invalidate();
        return this;
    }

    @Override
    public AnalogDial setValueText(String value) {
        mValue = value;
        invalidate();
        return this;
    }

    @Override
    public AnalogDial setUnitText(String unit) {
        mUnit = unit;
        invalidate();
        return this;
    }

    @Override
    public AnalogDial setTitleColor(int c) {
        // There is no invalidate here, so the new colour appears at the next redraw.
        mTitlePaint.setColor(c);
        return this;
    }

    @Override
    public AnalogDial setValueTextColor(int c) {
        mValuePaint.setColor(c);
        return this;
    }

    @Override
    public AnalogDial setUnitTextColor(int c) {
        mUnitPaint.setColor(c);
        return this;
    }

    /**
     * Moves the hand. Values outside min..max pin the hand at the end of the scale.
     */
    @Override
    public void setDialValue(float value) {
        // With the default 0..100 range, 130 pins at 100 and -5 pins at 0.
        mDialValue = Math.max(mMinValue, Math.min(mMaxValue, value));
        invalidate();
    }

    /**
     * Angle of the hand in degrees about the vertical for the current value.
     */
    private float valueToAngle(float value) {
        // A linear map: with 0..100 over -135..135, a value of 50 gives -135 + 0.5 * 270 = 0, the
        // hand straight up, and 25 gives -67.5. A range of zero or less returns the start angle
        // instead of dividing by it.
        float range = mMaxValue - mMinValue;
        if (range <= 0) {
            return mStartAngle;
        }
        return mStartAngle + (value - mMinValue) / range * (mEndAngle - mStartAngle);
    }

    private void init() {
        initDrawingTools();
        setClickable(true);
    }

    private void initDrawingTools() {
        mHandPaint = new Paint();
        mHandPaint.setAntiAlias(true);
        mHandPaint.setColor(HAND_COLOR);
        mHandPaint.setStyle(Paint.Style.FILL);

        mHandScrewPaint = new Paint();
        mHandScrewPaint.setAntiAlias(true);
        mHandScrewPaint.setColor(0xFF4D4D4D);
        mHandScrewPaint.setStyle(Paint.Style.FILL);

        // The hand points straight up from the centre; onDraw rotates it.
        mHandPath = new Path();
        // The base sits 0.06 below the centre and is 0.024 wide; it tapers to a 0.008-wide tip
        // 0.34 above the centre.
        mHandPath.moveTo(0.5f, 0.5f + 0.06f);
        mHandPath.lineTo(0.5f - 0.012f, 0.5f + 0.06f);
        mHandPath.lineTo(0.5f - 0.004f, 0.5f - 0.34f);
        mHandPath.lineTo(0.5f + 0.004f, 0.5f - 0.34f);
        mHandPath.lineTo(0.5f + 0.012f, 0.5f + 0.06f);
        mHandPath.close();

        mTitlePaint = new Paint();
        mTitlePaint.setColor(TITLE_COLOR);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);

        mValuePaint = new Paint();
        mValuePaint.setColor(VALUE_COLOR);
        mValuePaint.setAntiAlias(true);
        mValuePaint.setTextAlign(Paint.Align.CENTER);

        mUnitPaint = new Paint();
        mUnitPaint.setColor(UNIT_COLOR);
        mUnitPaint.setAntiAlias(true);
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square, at the smaller of the two sides; 300 px when unspecified.
        int width = chooseDimension(MeasureSpec.getMode(widthMeasureSpec),
                MeasureSpec.getSize(widthMeasureSpec));
        int height = chooseDimension(MeasureSpec.getMode(heightMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        // UNSPECIFIED gets the 300 fallback. For example, width EXACTLY 400 with height AT_MOST
        // 600 gives 400 and 600, and the smaller makes a 400 by 400 view.
        int size = Math.min(width, height);
        setMeasuredDimension(size, size);
    }

    private int chooseDimension(int mode, int size) {
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        }
        return 300;
    }

    private void drawHand(Canvas canvas) {
        // The save/restore pair confines the rotation to the hand; the screw is drawn afterwards,
        // unrotated, as a circle over the pivot.
        canvas.save();
        canvas.rotate(valueToAngle(mDialValue), 0.5f, 0.5f);
        canvas.drawPath(mHandPath, mHandPaint);
        canvas.restore();
        canvas.drawCircle(0.5f, 0.5f, 0.02f, mHandScrewPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width alone sets the scale, which relies on the square size that onMeasure asks for.
        float scale = (float) getWidth();
        canvas.save();
        canvas.scale(scale, scale);

        // The hand goes under the text so the value stays readable.
        drawHand(canvas);

        canvas.restore();

        // Text goes on in pixels, at DigitalDial's sizes and baselines: at unit-square sizes the
        // glyph advances round to nothing.
        if (mDrawTitle)
            drawText(canvas, mTitle, 0.3f, 0.075f, mTitlePaint, scale);

        if (mDrawValue)
            drawText(canvas, mValue, 0.55f, 0.15f, mValuePaint, scale);

        if (mDrawUnit)
            drawText(canvas, mUnit, 0.755f, 0.075f, mUnitPaint, scale);
    }

    private static void drawText(Canvas canvas, String text, float y, float size, Paint paint, float scale) {
        paint.setTextSize(size * scale);
        // The paint's CENTER alignment centres the text horizontally. y is the baseline as a
        // fraction of the width, so at 400 px the value text sits at 220 px with a 60 px size.
        canvas.drawText(text, 0.5f * scale, y * scale, paint);
    }
}
