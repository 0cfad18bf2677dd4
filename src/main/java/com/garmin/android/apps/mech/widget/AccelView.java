/*
 * Draws a circular dial with a ball pushed away from the center by the first two gravity values,
 * scaled by DRAWING_MULTIPLIER. A ring marks the largest single-axis offset seen since the last
 * resetMax. Colors and ball radius come from XML attributes when given, and the paints are built
 * once from them, so initFromAttrs must run before initPaints. setGravity and resetMax only change
 * state and invalidate; all drawing happens in onDraw.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garmin.android.apps.mech.R;

public class AccelView extends View {

    private static final int DEF_CIRCLECOLOR = 0xFFABCDEF;
    private static final int DEF_BACKCOLOR = 0xFF2B2B2B;
    private static final int DEF_CENTERCOLOR = 0xFFABABAB;

    private static final int DEF_BALLCOLOR = 0xFFFF0000;
    private static final int DEF_MAX_VALUE_COLOR = 0xFFAA0000;
    private static final int DEF_BALL_RADIUS = 20;
    /**
     * Pixels of ball offset per unit of gravity.
     */
    private static final float DRAWING_MULTIPLIER = 9f;

    private Paint mCirclePaint;
    private Paint mBackPaint;
    private Paint mCenterPaint;
    private Paint mBallPaint;
    private Paint mMaxValuePaint;

    /**
     * These defaults stand when the view is created from code, since only the attribute
     * constructors read the style.
     */
    private int mCircleColor = DEF_CIRCLECOLOR;
    private int mBackColor = DEF_BACKCOLOR;
    private int mCenterColor = DEF_CENTERCOLOR;
    private int mBallColor = DEF_BALLCOLOR;
    private int mMaxValueColor = DEF_MAX_VALUE_COLOR;

    private int mBallRadius = DEF_BALL_RADIUS;

    /**
     * Held by reference. Any array passed to setGravity needs at least two elements.
     */
    private float[] mGravity = { 0f, 0f, 0f };
    /**
     * Grows in onDraw and goes back to zero only through resetMax, so the ring marks the peak
     * offset.
     */
    private int mMaxRadius = 0;

    ///////////////////////////////////////////////////////////////////////////
    public AccelView(Context context) {
        super(context);
        initPaints();
    }

    ///////////////////////////////////////////////////////////////////////////
    public AccelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttrs(context, attrs);
        initPaints();
    }

    ///////////////////////////////////////////////////////////////////////////
    public AccelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttrs(context, attrs);
        initPaints();
    }

    ///////////////////////////////////////////////////////////////////////////    
    private void initFromAttrs(Context context, AttributeSet attrs) {
        // Values are read by their position within the AccelView styleable, and missing attributes
        // keep the defaults.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AccelView);

        mCircleColor = a.getColor(2, DEF_CIRCLECOLOR);
        mBackColor = a.getColor(1, DEF_BACKCOLOR);
        mBallColor = a.getColor(0, DEF_BALLCOLOR);
        mMaxValueColor = a.getColor(3, DEF_MAX_VALUE_COLOR);
        mCenterColor = a.getColor(4, DEF_CENTERCOLOR);

        mBallRadius = a.getInteger(5, DEF_BALL_RADIUS);
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    protected void onDraw(Canvas canvas) {
        int x = this.getWidth() / 2;
        int y = this.getHeight() / 2;
        // The radius comes from the width alone and is inset by 6 pixels.
        int radius = this.getWidth() / 2;

        radius -= 6;

        // Drawn back to front: background, outer rim, ring around the center, center disc, then
        // the peak ring, and the ball last so it sits on top.
        canvas.drawCircle(x, y, radius, mBackPaint);
        canvas.drawCircle(x, y, radius, mCirclePaint);
        canvas.drawCircle(x, y, mBallRadius + 4, mCirclePaint);
        canvas.drawCircle(x, y, mBallRadius, mCenterPaint);

        // x is negated and y is not: with the center at (100, 100) and gravity {2, -1, ...}, the
        // ball is drawn at (82, 91).
        int drawX = (int)(x + -(mGravity[0] * DRAWING_MULTIPLIER));
        int drawY = (int)(y + (mGravity[1] * DRAWING_MULTIPLIER));

        int yDist = Math.abs(drawY - y);
        int xDist = Math.abs(drawX - x);

        // The peak is tracked per axis, not as a distance: an offset of (18, 9) records 18, and a
        // later (10, 15) keeps 18.
        if (xDist > mMaxRadius) {
            mMaxRadius = xDist; 
        }

        if (yDist > mMaxRadius) {
            mMaxRadius = yDist; 
        }

        if (mMaxRadius > 0) {
            canvas.drawCircle(x, y, mMaxRadius, mMaxValuePaint);
        }

        canvas.drawCircle(drawX, drawY, mBallRadius, mBallPaint);
    }

    ///////////////////////////////////////////////////////////////////////////
    public void setGravity(float[] g) {
        // The array is stored as given, so later changes to it by the caller show on the next
        // redraw.
        mGravity = g;
        invalidate();
    }

    ///////////////////////////////////////////////////////////////////////////
    public void resetMax() {
        mMaxRadius = 0;
        invalidate();
    }
    
    ///////////////////////////////////////////////////////////////////////////
    private void initPaints() {
        mCirclePaint = new Paint();
        mCirclePaint.setStrokeWidth(5f);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 2, 3 }, 0.5f, 1, 1));
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setDither(true);

        mBackPaint = new Paint();
        mBackPaint.setColor(mBackColor);
        mBackPaint.setStyle(Paint.Style.FILL);

        mCenterPaint = new Paint();
        mCenterPaint.setStyle(Paint.Style.FILL);
        mCenterPaint.setColor(mCenterColor);

        mBallPaint = new Paint();
        mBallPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // With FILL_AND_STROKE and a 12-pixel stroke, the ball is drawn about 6 pixels beyond
        // mBallRadius.
        mBallPaint.setStrokeWidth(12f);
        mBallPaint.setColor(mBallColor);
        mBallPaint.setMaskFilter(new EmbossMaskFilter(new float[] { 1, 1, 1 }, 0.4f, 5.2f, 12));

        mMaxValuePaint = new Paint();
        mMaxValuePaint.setStyle(Paint.Style.STROKE);
        mMaxValuePaint.setColor(mMaxValueColor);
        mMaxValuePaint.setStrokeWidth(2f);
        mMaxValuePaint.setMaskFilter(new BlurMaskFilter(7, BlurMaskFilter.Blur.SOLID));
    }
}
