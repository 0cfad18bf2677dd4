/*
 * Base class for gauge views built around a Dial. A subclass inflates its layout through
 * doBaseInflate and supplies the hand's start and end angles. doBaseInflate styles the dial, shows
 * the no-data message and forwards the dial's clicks to the gauge. setValue shows a VehicleData
 * reading's name, text and unit, and turns the reading into a percentage-style dial position
 * chosen by category, using the vehicle's redline for RPM and a fixed full scale for speed. Null
 * data shows the no-data message instead.
 */
package com.garmin.android.apps.mech.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.garmin.android.apps.mech.R;
import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.device.vehicle.HasMinMaxValue;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.widget.factory.GaugeFactory;

public abstract class AbstractDialGauge extends RelativeLayout implements Gauge, View.OnClickListener, View.OnLongClickListener {

    private static final String TAG = AbstractDialGauge.class.getSimpleName();
    private static final boolean LOGV = false;

    protected static final int SMALL_SIZE_THRESHOLD = 200;
    protected static final int MED_SIZE_THRESHOLD = 300;

    protected GaugeFactory.GaugeTypes mGaugeType;
    protected String mNoDataMessage = "";
    /**
     * Chooses the scaling in setValue. Switching on null throws, so the category must be set
     * before the first non-null reading.
     */
    protected VehicleData.Category mCategory;
    protected Dial mDial;
    protected UserVehicle mVehicle;
    /**
     * Used only to look up a title when setValue receives null.
     */
    protected int mPid;
    
    protected abstract void doInflate(Context context);

    protected abstract int getHandStartAngle();

    protected abstract int getHandEndAngle();

    ///////////////////////////////////////////////////////////////////////////
    protected void doBaseInflate(Context context, int layoutId) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // The layout is inflated into this view, so it needs R.id.dial. Without it, mDial stays
        // null and setValue changes nothing.
        inflater.inflate(layoutId, this);

        mDial = (Dial)findViewById(R.id.dial);
        if (mDial != null) {
            Resources res = context.getResources();
            mDial.drawFace(false)
            .drawRim(false)
            .drawTitle(true)
            .drawValueText(true)
            .drawUnit(true)
            .setTitleColor(res.getColor(R.color.gauge_title_text))
            .setValueTextColor(res.getColor(R.color.gauge_value_text))
            .setUnitTextColor(res.getColor(R.color.gauge_unit_text));

            // Shown until the first non-null value, and again whenever setValue gets null.
            mNoDataMessage = res.getString(R.string.no_gauge_data_message);
            mDial.setValueText(mNoDataMessage);

            // An analog dial is set up with the subclass's start and end hand angles, and its
            // scale is not drawn.
            if (mDial instanceof AnalogDial) {
                ((AnalogDial) mDial).drawScale(false);
                ((AnalogDial) mDial).setup(0, 100, 10, 10, getHandStartAngle(), getHandEndAngle());
            }

            ((View)mDial).setOnClickListener(this);
            ((View)mDial).setOnLongClickListener(this);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    public AbstractDialGauge(Context context) {
        super(context);
        // doInflate runs inside the constructor, before the subclass's own field initializers, so
        // implementations must not rely on subclass fields.
        doInflate(context);
    }

    ///////////////////////////////////////////////////////////////////////////
    public AbstractDialGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        doInflate(context);
    }

    ///////////////////////////////////////////////////////////////////////////
    @Override
    public void setValue(VehicleData vd) {
        if (vd != null) {
            if (mDial != null) {
                mDial.setTitle(vd.getShortName());
                mDial.setValueText(vd.toStringValue());
                mDial.setUnitText(vd.getUnitName());

                float value = 0;
                // A reading that is not a HasMinMaxValue keeps 0.001 for both bounds.
                float minValue = 0.001f, maxValue = 0.001f;

                value = vd.getValue().intValue();

                if (vd instanceof HasMinMaxValue) {
                    minValue = ((HasMinMaxValue)vd).getMinValue().floatValue();
                    maxValue = ((HasMinMaxValue)vd).getMaxValue().floatValue();
                }

                switch (mCategory) {
                    case RPM:
                        // Without a vehicle, 10000 rpm counts as the redline, so 5000 rpm maps to
                        // 50.
                        int redline = 10000;
                        int rpmValue = vd.getValue().intValue();
                        if (mVehicle != null) {
                            redline = mVehicle.getRedline();
                        }
                        value = normalizeRpm(redline, rpmValue);
                        break;

                    case SPEED:
                        // Full scale is 75 after conversion, so 37.5 maps to 50.
                        value = getSpeedPercentage(Convert.kmhToMps(vd.getValue().floatValue()));
                        break;

                    case PRESSURE:
                        // A negative minimum widens maxValue to the whole span and shifts the
                        // reading by it: min -20 and max 80 give 100, and a reading of 0 gives 20.
                        float offsetValue = vd.getValue().floatValue();
                        if (minValue < 0) {
                            minValue = Math.abs(minValue);
                            maxValue += minValue;
                            offsetValue += minValue;
                        }

                        // With a non-negative minimum, the reading is scaled against maxValue
                        // alone: a max of 200 and a reading of 50 give 25.
                        value = offsetValue / maxValue * 100f;
                        break;

                    case PERCENTAGE:
                        // The reading is already a percentage, so it is only truncated.
                        value = vd.getValue().intValue();
                        break;
                    default:
                        // minValue plays no part here: a reading of 45 with a max of 90 gives 50.
                        value = vd.getValue().floatValue() / maxValue * 100f;
                        break;
                }

                // The float is truncated to an int before the data object adjusts it for the
                // gauge.
                mDial.setDialValue(vd.normalizeGaugeValue((int)value));
            }
        } else {
            if (mDial != null) {
                // The dial's position is left as it was; only the title and text change. An
                // unknown PID gives an empty title.
                VehicleData dataValue = VehicleData.findVehicleDataByPid(mPid);

                mDial.setTitle(dataValue != null ? dataValue.getShortName() : "");
                mDial.setValueText(mNoDataMessage);
            }
        }
    }

    @Override
    public int getPid() {
        return mPid;
    }

    @Override
    public void setPid(int pid) {
        mPid = pid;
    }

    @Override
    public void onClick(View v) {
        // Clicks on the dial are reported as clicks on the gauge, so listeners set on the gauge
        // receive them.
        performClick();
    }

    @Override
    public boolean onLongClick(View v) {
        return performLongClick();
    }

    public VehicleData.Category getCategory() {
        return mCategory;
    }

    public void setVehicle(UserVehicle vehicle) {
        mVehicle = vehicle;
    }

    public void setCategory(VehicleData.Category category) {
        mCategory = category;
    }

    ///////////////////////////////////////////////////////////////////////////
    private static int normalizeRpm(int redline, int rpm) {
        // Float division comes before truncation: 5000 rpm with a redline of 6000 gives 83.
        return (int)((float)rpm / (float)redline * 100.0f);
    }

    private static int getSpeedPercentage(float speedMps) {
        return (int)(speedMps / 75.0f * 100);
    }

    /**
     * Helper method to toggle visibility for a list of views
     * @param views
     * @param visible
     */
    protected void showViews(View[] views, boolean visible) {
        for (View view : views) {
            if (view != null) {
                // INVISIBLE keeps each view's layout space, unlike GONE. Null entries are skipped.
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }
}
