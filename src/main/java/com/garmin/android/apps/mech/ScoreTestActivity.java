/*
 * A test screen that feeds speed and acceleration into a fuel consumption model and shows the
 * results. Live readings arrive through the GroundSpeed callbacks, and each position update runs
 * updateUI, which shows current and average speed and acceleration and computes a fuel rate. The
 * Test button runs the same computation with values set on two sliders instead of sensor readings.
 * Each fuel rate is passed with a timestamp and speed to FuelEconomy, whose samples come back
 * through onFuelEconomyUpdate and are only logged. If the fuel model fails to start, its field is
 * null and all fuel work is skipped.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.mlg.FuelConsumption;
import com.garmin.android.apps.mech.api.mlg.FuelEconomy;
import com.garmin.android.apps.mech.api.speed.GroundSpeed;

public class ScoreTestActivity extends Activity implements GroundSpeed.Listener, FuelEconomy.SampleListener, View.OnClickListener {
    private static final String TAG = ScoreTestActivity.class.getSimpleName();

    /**
     * Source of live speed and acceleration; its callbacks to this activity drive updateUI.
     */
    private GroundSpeed mGroundSpeed;
    /**
     * Null when start() threw in onCreate; both fuel computations check this before use.
     */
    private FuelConsumption mFuelConsumption;
    private FuelEconomy mFuelEconomy;
    private TextView mAverageSpeed;
    private TextView mAverageAccel;
    private TextView mFuelRate;
    private TextView mSpeedScore;
    private TextView mAccelScore;
    private SeekBar mSpeedBar;
    private SeekBar mAccelBar;

    // Valores mocados
    private float mSpeed = 24.5F;
    /**
     * Used only by the Test button; the starting speed of 24.5 equals speed slider progress 49,
     * since progress is halved.
     */
    private float mAccel = 0F;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.score_test);

        // The listener is set here, but readings only flow after start() in onResume and stop
        // again in onPause.
        mGroundSpeed = new GroundSpeed(this);
        mGroundSpeed.setAllowCrazyReadings(false);
        mGroundSpeed.setListener(this);
        mFuelRate = (TextView) findViewById(R.id.fuel_rate);
        mSpeedScore = (TextView) findViewById(R.id.speed_score);
        mAccelScore = (TextView) findViewById(R.id.accel_score);
        mAverageSpeed = (TextView) findViewById(R.id.average_speed);
        mAverageAccel = (TextView) findViewById(R.id.average_acceleration);

        findViewById(R.id.test).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);

        mSpeedBar = (SeekBar) findViewById(R.id.speedBar);
        mSpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the value, and each progress step is worth 0.5, so
                // progress 49 gives 24.5.
                if (fromUser) {
                    mSpeed = progress / 2f;
                    ((TextView)findViewById(R.id.speedBarText)).setText(String.format("%.4f", mSpeed));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mAccelBar = (SeekBar) findViewById(R.id.accelBar);
        mAccelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The integer (40 - progress) * 10 is divided as a float and then negated, so
                // progress 50 gives 1.0, progress 30 gives -1.0, and each step moves the value by
                // 0.1.
                if (fromUser) {
                    // Progress 40 maps to zero; lower values give positive, higher values negative acceleration
                    mAccel = - ((40 - progress) * 10 / (float) 100);
                    ((TextView)findViewById(R.id.accelBarText)).setText(String.format("%.4f", mAccel));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // The fuel model is built from the app-wide device, and start() may throw; the catch logs
        // the error, shows its message in a toast and nulls the field rather than closing the
        // screen.
        mFuelConsumption = new FuelConsumption(this, MechanicApp.getInstance().getEcoRouteDevice());
        mFuelEconomy = new FuelEconomy();
        // This activity receives FuelEconomy samples in onFuelEconomyUpdate.
        mFuelEconomy.setSampleListener(this);

        try {
            mFuelConsumption.start();
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
            mFuelConsumption = null;
        }
    }

    @Override
    public void onClick(View view) {
        // Only the Test button starts a computation; any other id falls to the default case.
        switch (view.getId()) {
            case R.id.test:
                onTestUpdateScore();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        mGroundSpeed.stop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // FuelEconomy is reset before ground speed restarts, so rates from the new session are fed
        // to a freshly reset economy.
        mFuelEconomy.reset();
        mGroundSpeed.start();
    }

    @Override
    public void onAccelerationChange(float speed, float ms2) {
        Log.v(TAG, "onSpeedChange(): speed=" + speed + " ms2=" + ms2);
    }

    @Override
    public void onMovementStopped() {
        Log.v(TAG, "onStop()");
        // The text stays only until the next ground speed update, when updateUI overwrites it.
        mSpeedScore.setText("(Stopped)");
    }

    @Override
    public void onGroundSpeedUpdate(float speed, float distanceInMeters) {
        // The passed speed and distance are ignored; updateUI reads the current values from
        // GroundSpeed itself.
        updateUI();
    }

    @Override
    public void onInitBegin(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInitError(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFuelEconomyUpdate(FuelEconomy.Sample sample) {
        // The sample's km/l value is converted to mpg for the log line only; the screen never
        // shows economy.
        float kmPerLiter = sample.instantFuelEconomy;
        float mpg = Convert.kmlToMpg(kmPerLiter);
        String econText = String.format("%.4f km/l (%.2f mpg)", kmPerLiter, mpg);
        Log.v(TAG, "econ=" + econText);
    }

    private void updateUI() {
        float speed = mGroundSpeed.getCurrentSpeed(); // Meters per second
        float accel = mGroundSpeed.getCurrentAcceleration();

        mSpeedScore.setText(String.format("Current: %.2f mph", Convert.mpsToMph(speed)));
        mAverageSpeed.setText(String.format("Average: %.2f mph", Convert.mpsToMph(mGroundSpeed.getAverageSpeed())));

        mAccelScore.setText(String.format("Current: %.2f ms2", accel));
        mAverageAccel.setText(String.format("Average: %.2f ms2", mGroundSpeed.getAverageAcceleration()));

        // Uses the same speed and acceleration that are shown on screen, then hands the rate to
        // FuelEconomy with the wall-clock time and speed.
        if (mFuelConsumption != null) {
            float rate = mFuelConsumption.getFuelRate(MechanicApp.getInstance().getVehicle(),
                    speed,
                    accel);
            String rateText = String.format("Fuel rate: %2.6f L/sec", rate);
            mFuelRate.setText(rateText);
            mFuelEconomy.updateFuelRate(System.currentTimeMillis(), rate, speed);
        }
    }

    private void onTestUpdateScore() {
        // Without a started fuel model, the button does nothing.
        if (mFuelConsumption == null) {
            return;
        }

        // The same computation as updateUI, but it takes the slider values mSpeed and mAccel
        // instead of GroundSpeed readings.
        float rate = mFuelConsumption.getFuelRate(MechanicApp.getInstance().getVehicle(),
                mSpeed,
                mAccel);

        String rateText = String.format("Fuel rate: %2.6f L/sec", rate);
        mFuelRate.setText(rateText);
        mFuelEconomy.updateFuelRate(System.currentTimeMillis(), rate, mSpeed);
    }
}
