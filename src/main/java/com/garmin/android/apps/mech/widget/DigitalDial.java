/*
 * Draws a square text dial whose title, value and unit are painted in a unit square that onDraw
 * scales up by the view width, so every coordinate and text size below is a fraction of the width.
 * The fluent setters from Dial change flags, strings or paint colors and return this for chaining.
 * The string setters invalidate the view; the color setters do not, so a new color shows on the
 * next redraw. initDrawingTools must run before any setter, because the setters use the paints it
 * creates. When the size changes, regenerateBackground renders the rim, face and enabled texts
 * into the cached mBackground bitmap.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

public final class DigitalDial extends View implements Dial {
    private static final String TAG = DigitalDial.class.getSimpleName();
    private static final boolean LOGV = false;

    private String mTitle = "";
    private String mValue = "";
    private String mUnit = "";

    /**
     * Rim oval in unit coordinates, inset 0.1 from each edge; mFaceRect is derived from it once,
     * in initDrawingTools.
     */
    private RectF mRimRect;
    private Paint mRimPaint;
    private Paint mRimCirclePaint;
    private RectF mFaceRect;
    private Paint mFacePaint;
    private Paint mRimShadowPaint;
    private Paint mTitlePaint;
    private Paint mValuePaint;
    private Paint mBackgroundPaint;
    private Paint mUnitPaint;
    /**
     * Cached ARGB_8888 bitmap built by regenerateBackground at the view's size; the old one is
     * recycled before each rebuild.
     */
    private Bitmap mBackground;
    /**
     * All five flags start true; regenerateBackground reads all five, while onDraw reads only the
     * three text flags.
     */
    private boolean mDrawRim = true;
    private boolean mDrawFace = true;
    private boolean mDrawTitle = true;
    private boolean mDrawValue = true;
    private boolean mDrawUnit = true;

    private final static int FACE_COLOR = 0xFF232323;
    private final static int VALUE_COLOR = 0xFFFFFFFF;
    private final static int UNIT_COLOR = 0xFFFFFF00;
    private final static int TITLE_COLOR = 0xFFFFFFFF;

    /**
     * Bundle key shared by onSaveInstanceState and onRestoreInstanceState, so the parent view's
     * state can round-trip.
     */
    private static final String KEY_SUPERSTATE = "superState";

    public DigitalDial(Context context) {
        super(context);
        init();
    }

    public DigitalDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DigitalDial(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    public DigitalDial drawTitle(boolean b) {
        mDrawTitle = b;
        return this;
    }

    @Override
    public DigitalDial drawValueText(boolean b) {
        mDrawValue = b;
        return this;
    }

    @Override
    public DigitalDial drawUnit(boolean b) {
        mDrawUnit = b;
        return this;
    }

    @Override
    public Dial drawScale(boolean b) {
        return this;
    }

    @Override
    public DigitalDial drawRim(boolean b) {
        mDrawRim = b;
        return this;
    }

    @Override
    public DigitalDial drawFace(boolean b) {
        mDrawFace = b;
        return this;
    }

    private String getTitle() {
        return mTitle;
    }

    @Override
    public DigitalDial setTitle(String title) {
        mTitle = title;
        invalidate();
        return this;
    }

    public String getValueText() {
        return mValue;
    }

    @Override
    public DigitalDial setValueText(String value) {
        // force redraw by setting value text color to black then setting it to
        // the
        // color we wanted. Better ways to do this?
        int color = mValuePaint.getColor();
        // The saved color is restored before returning, so a color set through setValueTextColor
        // stays in effect across value updates.
        mValuePaint.setColor(Color.BLACK);
        invalidate();
        mValue = value;
        mValuePaint.setColor(color);
        invalidate();
        return this;
    }

    public String getUnitText() {
        return mUnit;
    }

    @Override
    public DigitalDial setUnitText(String unit) {
        mUnit = unit;
        invalidate();
        return this;
    }

    /**
     * Color setters change only the paint and do not invalidate; the new color appears on the next
     * redraw.
     */
    @Override
    public DigitalDial setTitleColor(int c) {
        mTitlePaint.setColor(c);
        return this;
    }

    @Override
    public DigitalDial setValueTextColor(int c) {
        mValuePaint.setColor(c);
        return this;
    }

    @Override
    public DigitalDial setUnitTextColor(int c) {
        mUnitPaint.setColor(c);
        return this;
    }

    /**
     * The face is painted only by regenerateBackground, so this color reaches mBackground the next
     * time that bitmap is rebuilt.
     */
    public DigitalDial setFaceColor(int c) {
        mFacePaint.setColor(c);
        return this;
    }

    @Override
    public void setDialValue(float f) {
        // never rotates.
    }

    /**
     * Expects the Bundle made by onSaveInstanceState; any other Parcelable fails the cast with
     * ClassCastException. Only the parent state is restored, so the owner must set the title,
     * value and unit again.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Bundle bundle = (Bundle)state;
        Parcelable superState = bundle.getParcelable(KEY_SUPERSTATE);
        super.onRestoreInstanceState(superState);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        Bundle state = new Bundle();
        state.putParcelable(KEY_SUPERSTATE, superState);
        return state;
    }

    /**
     * Shared by all three constructors, so every instance has its paints before any setter can
     * touch them; it also marks the view clickable.
     */
    private void init() {
        initDrawingTools();
        setClickable(true);
    }

    private void initDrawingTools() {
        // In unit coordinates: on a 300 px view the rim spans 30 to 270 px.
        mRimRect = new RectF(0.1f, 0.1f, 0.9f, 0.9f);

        // the linear gradient is slightly skewed
        mRimPaint = new Paint();
        mRimPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        // The gradient runs from (0.40, 0) to (0.60, 1) in unit space, so after scaling it tilts
        // with the view; CLAMP holds the end colors outside that span.
        mRimPaint.setShader(new LinearGradient(0.40f, 0.0f, 0.60f, 1.0f,
                Color.rgb(240, 245, 240),
                Color.rgb(48, 49, 48),
                Shader.TileMode.CLAMP));

        mRimCirclePaint = new Paint();
        mRimCirclePaint.setAntiAlias(true);
        mRimCirclePaint.setStyle(Paint.Style.STROKE);
        mRimCirclePaint.setColor(Color.argb(79, 51, 54, 51));
        // The stroke width is scaled with the canvas, giving 1.5 px on a 300 px view.
        mRimCirclePaint.setStrokeWidth(0.005f);

        // The face sits 0.02 inside the rim on each side, which gives 0.12 to 0.88 and a face
        // width of 0.76.
        float rimSize = 0.02f;
        mFaceRect = new RectF();
        mFaceRect.set(mRimRect.left + rimSize, mRimRect.top + rimSize,
                mRimRect.right - rimSize, mRimRect.bottom - rimSize);

        mFacePaint = new Paint();
        mFacePaint.setFilterBitmap(true);
        mFacePaint.setStyle(Paint.Style.FILL);
        mFacePaint.setColor(FACE_COLOR);

        mRimShadowPaint = new Paint();
        // The radius is half the face width, 0.38, centred on the middle of the unit square. The
        // stops at 0.96 and 0.99 put the shadow in a thin ring from about 0.365 to 0.376 from the
        // centre, just inside the face edge, and MIRROR reflects the pattern beyond the radius.
        mRimShadowPaint.setShader(new RadialGradient(0.5f, 0.5f, mFaceRect
                .width() / 2.0f,
                new int[] { 0x00000000, 0x00000500, 0x50000500 },
                new float[] { 0.96f, 0.96f, 0.99f },
                Shader.TileMode.MIRROR));
        mRimShadowPaint.setStyle(Paint.Style.FILL);

        mTitlePaint = new Paint();
        mTitlePaint.setColor(TITLE_COLOR);
        mTitlePaint.setAntiAlias(true);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        // Text sizes are fractions of the width. On a 300 px view the title and unit are 22.5 px
        // and the value is 45 px. Linear text keeps the glyph advances unhinted at these sizes, so
        // the letters do not pile up.
        mTitlePaint.setTextSize(0.075f);
        mTitlePaint.setTextScaleX(1.f);
        mTitlePaint.setLinearText(true);

        mValuePaint = new Paint();
        mValuePaint.setColor(VALUE_COLOR);
        mValuePaint.setAntiAlias(true);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mValuePaint.setTextSize(0.15f);
        mValuePaint.setTextScaleX(1.f);
        mValuePaint.setLinearText(true);

        mUnitPaint = new Paint();
        mUnitPaint.setColor(UNIT_COLOR);
        mUnitPaint.setAntiAlias(true);
        mUnitPaint.setTextAlign(Paint.Align.CENTER);
        mUnitPaint.setTextSize(0.075f);
        mUnitPaint.setTextScaleX(1.f);
        mUnitPaint.setLinearText(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setFilterBitmap(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int chosenWidth = chooseDimension(widthMode, widthSize);
        final int chosenHeight = chooseDimension(heightMode, heightSize);

        final int chosenDimension = Math.min(chosenWidth, chosenHeight);

        setMeasuredDimension(chosenDimension, chosenDimension);
    }

    private int chooseDimension(int mode, int size) {
        // AT_MOST and EXACTLY both take the offered size in full, so the dial fills whatever bound
        // the parent gives; only UNSPECIFIED falls back to the preferred size.
        if (mode == MeasureSpec.AT_MOST || mode == MeasureSpec.EXACTLY) {
            return size;
        } else { // (mode == MeasureSpec.UNSPECIFIED)
            return getPreferredSize();
        }
    }

    // in case there is no size specified
    private int getPreferredSize() {
        return 300;
    }


    private void drawRim(Canvas canvas) {
        // The gradient fill comes first and the thin translucent outline is stroked over the same
        // oval, so the outline lands on top.
        canvas.drawOval(mRimRect, mRimPaint);
        canvas.drawOval(mRimRect, mRimCirclePaint);
    }

    private void drawFace(Canvas canvas) {
        // Three layers on the same oval, in order: the solid face, the outline, then the shadow
        // ring over the edge.
        canvas.drawOval(mFaceRect, mFacePaint);
        canvas.drawOval(mFaceRect, mRimCirclePaint);
        canvas.drawOval(mFaceRect, mRimShadowPaint);
    }

    private void drawTitle(Canvas canvas) {
        String text = getTitle();
        // Centre alignment makes x = 0.5 the midpoint of the text; y = 0.3 is the baseline, 90 px
        // on a 300 px view.
        canvas.drawText(text, 0.5f, 0.3f, mTitlePaint);
    }

    private void drawValue(Canvas canvas) {
        String text = getValueText();
        // Baseline at 0.55, which is 165 px on a 300 px view.
        canvas.drawText(text, 0.5f, 0.55f, mValuePaint);
    }

    private void drawUnit(Canvas canvas) {
        String s = getUnitText();
        // Baseline at 0.755, which is 226.5 px on a 300 px view, below the value.
        canvas.drawText(s, 0.5f, 0.755f, mUnitPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Width alone scales both axes; onMeasure keeps the view square, so the height equals the
        // width.
        float scale = (float) getWidth();
        // Saving the matrix lets restore undo the scale, so it does not carry over to later
        // drawing on the same canvas.
        canvas.save(Canvas.MATRIX_SAVE_FLAG);
        canvas.scale(scale, scale);

        // Only the three texts are painted here; the rim and face are drawn only by
        // regenerateBackground.
        if (mDrawTitle)
            drawTitle(canvas);

        if (mDrawValue)
            drawValue(canvas);

        if (mDrawUnit)
            drawUnit(canvas);

        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0)
            regenerateBackground();
    }

    /**
     * Rebuilds the cached bitmap at the current size with the same unit-square scaling.
     * Bitmap.createBitmap throws IllegalArgumentException when the width or height is 0, so
     * onSizeChanged calls this only for a non-zero size.
     */
    private void regenerateBackground() {
        // free the old bitmap
        if (mBackground != null) {
            // Frees the old bitmap's pixel memory before its reference is replaced.
            mBackground.recycle();
        }

        // The bitmap covers the full width by height, while the scale below uses width alone, as
        // in onDraw.
        mBackground = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas backgroundCanvas = new Canvas(mBackground);
        float scale = (float) getWidth();
        backgroundCanvas.scale(scale, scale);

        // The layer order matches the screen: rim under face, texts on top. The flags are read
        // now, so a flag changed later does not touch this bitmap until the size changes again.
        if (mDrawRim)
            drawRim(backgroundCanvas);

        if (mDrawFace)
            drawFace(backgroundCanvas);

        if (mDrawTitle)
            drawTitle(backgroundCanvas);

        if (mDrawValue)
            drawValue(backgroundCanvas);

        if (mDrawUnit)
            drawUnit(backgroundCanvas);

    }
}
