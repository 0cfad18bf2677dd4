/*
 * Shows forward and sideways acceleration in g on a gauge view and in four text fields. The
 * Acceleration sensor wrapper is started with this activity as its listener in onResume and
 * stopped in onPause. Each onChange pushes instant values to the gauge and average and maximum
 * values to the text. Tapping the gauge asks for calibration, and onCalibrate clears the request
 * and the maxima. A tip popup is anchored to a view and shown shortly after resume when the
 * preference allows it.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.sensors.Acceleration;
import com.garmin.android.apps.mech.widget.AccelView;
import com.garmin.android.apps.mech.widget.IntroScreenPopupWindow;

public class SkidpadActivity extends Activity implements View.OnClickListener, Acceleration.ChangeListener {
    private static final String TAG = SkidpadActivity.class.getName();

    TextView mMedial, mLateral, mMaxMedial, mMaxLateral;
    AccelView mAccelView;
    Acceleration mAcceleration;
    IntroScreenPopupWindow mIntroScreen;
    Runnable mShowIntroScreen;
    /**
     * Read from preferences only on a fresh create; when the activity is recreated with saved
     * state it stays false, so the tip is not shown again.
     */
    boolean mShowInfoText = false;
    View mAnchorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.skidpad);

        mAcceleration = new Acceleration(this);
        mMedial = (TextView) findViewById(R.id.medial);
        mLateral = (TextView) findViewById(R.id.lateral);
        mMaxMedial = (TextView) findViewById(R.id.max_medial);
        mMaxLateral = (TextView) findViewById(R.id.max_lateral);
        mAnchorView = findViewById(R.id.intro_anchor);

        mAccelView = (AccelView) findViewById(R.id.accel_view);
        mAccelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the gauge only requests calibration; the maxima are cleared when
                // onCalibrate reports back.
                mAcceleration.setCalibrate(true);
            }
        });

        if (savedInstanceState == null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Defaults to true when the key has never been written.
            mShowInfoText = prefs.getBoolean("show.tips", true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mAcceleration.stop();

        // The popup is dismissed while pausing, and a show still pending from onResume is
        // dropped, so it is not left attached to a window that is going away.
        mAccelView.removeCallbacks(mShowIntroScreen);
        if ((mIntroScreen != null) && mIntroScreen.isVisible()) {
            mIntroScreen.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mAcceleration.start(this);

        if (mShowInfoText) {
            mIntroScreen = new IntroScreenPopupWindow(mAnchorView);
            mIntroScreen.setText(R.string.skidpad_info_tip);
            // The show is posted 120 ms later on the gauge view, and the Runnable is kept so that
            // onPause can remove it.
            mAccelView.postDelayed(mShowIntroScreen = new Runnable() {
                @Override
                public void run() {
                    mIntroScreen.showLikePopDownMenu();
                }
            }, 120);
        }
    }

    @Override
    public void onCalibrate(Acceleration.Orientation orientation) {
        // Clears the calibration request and both sets of maxima; the reported orientation is not
        // used.
        mAcceleration.setCalibrate(false);
        mAcceleration.resetMaxValue();
        mAccelView.resetMax();
    }

    @Override
    public void onChange(float[] instantValues, float[] averageValues) {
        Log.v(TAG, String.format("onChange(): x=%.2f y=%.2f z=%.2f",
                instantValues[0],
                instantValues[1],
                instantValues[2]));
        mAccelView.setGravity(instantValues);
        // Averages are shown as magnitudes, with index 1 feeding medial and index 0 lateral,
        // converted from m/s² to g; the maxima come from Acceleration without Math.abs.
        mMedial.setText(String.format("%.2f g", Convert.ms2ToG(Math.abs(averageValues[1]))));
        mLateral.setText(String.format("%.2f g", Convert.ms2ToG(Math.abs(averageValues[0]))));
        mMaxMedial.setText(String.format("%.2f g", Convert.ms2ToG(mAcceleration.getMaxMedialValue())));
        mMaxLateral.setText(String.format("%.2f g", Convert.ms2ToG(mAcceleration.getMaxLateralValue())));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Requests calibration and clears the gauge maxima at once, rather than waiting for
            // onCalibrate.
            case R.id.accel_view: {
                mAcceleration.setCalibrate(true);
                mAccelView.resetMax();
                break;
            }
        }
    }
}
