/*
 * Test screen that shows ground speed and acceleration from GroundSpeed and turns them into a fuel
 * rate and fuel economy. GroundSpeed runs only between onResume and onPause; each update redraws
 * the readings and, if FuelConsumption started, feeds the computed rate to FuelEconomy, whose
 * sample callback shows km/l and mpg. Tapping the score text pushes one extra rate through the
 * same path at a fixed speed. If FuelConsumption.start throws, the field is set to null and both
 * rate paths skip the rate.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.mlg.FuelConsumption;
import com.garmin.android.apps.mech.api.mlg.FuelEconomy;
import com.garmin.android.apps.mech.api.speed.GroundSpeed;

public class GroundSpeedTestActivity extends Activity implements GroundSpeed.Listener, FuelEconomy.SampleListener {
    private static final String TAG = GroundSpeedTestActivity.class.getSimpleName();

    private TextView mCurrentSpeed;
    private TextView mAverageSpeed;
    private TextView mCurrentAccel;
    private TextView mAverageAccel;
    private TextView mFuelTable;
    private TextView mFuelEcon;
    private TextView mScoreText;

    private GroundSpeed mGroundSpeed;
    private FuelConsumption mFuelConsumption;
    private FuelEconomy mFuelEconomy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ground_speed_test);

        mGroundSpeed = new GroundSpeed(this);
        // The listener is set here, but readings begin only when onResume starts GroundSpeed.
        mGroundSpeed.setAllowCrazyReadings(false);
        mGroundSpeed.setListener(this);
        mCurrentSpeed = (TextView) findViewById(R.id.current_speed);
        mAverageSpeed = (TextView) findViewById(R.id.average_speed);
        mCurrentAccel = (TextView) findViewById(R.id.current_acceleration);
        mAverageAccel = (TextView) findViewById(R.id.average_acceleration);
        mFuelTable = (TextView) findViewById(R.id.fuel_table);
        mFuelEcon = (TextView) findViewById(R.id.fuel_econ);
        mScoreText = (TextView) findViewById(R.id.eco_scores);

        mScoreText.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        onTestUpdateScore();
                    }
                }
        );

        mFuelConsumption = new FuelConsumption(this, MechanicApp.getInstance().getEcoRouteDevice());
        mFuelEconomy = new FuelEconomy();
        // FuelEconomy reports each processed rate back through onFuelEconomyUpdate.
        mFuelEconomy.setSampleListener(this);
        try {
            mFuelConsumption.start();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            // A null field marks the failed start; updateUI and onTestUpdateScore check for it
            // before computing a rate.
            mFuelConsumption = null;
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
        mGroundSpeed.start();
    }

    /**
     * Acceleration for onTestUpdateScore; nothing in this class assigns it after this, so that
     * call always uses 0.
     */
    private float mAccel = 0f;

    public void onAccelerationChange(float speed, float ms2) {
        Log.v(TAG, "onSpeedChange(): speed=" + speed + " ms2=" + ms2);

    }


    public void onMovementStopped() {
        Log.v(TAG, "onStop()");
        // The next speed update overwrites this text with current readings.
        mCurrentSpeed.setText("(Stopped)");
    }

    public void onGroundSpeedUpdate(float speed, float distance) {
        // The callback values are ignored; updateUI reads the latest ones back from mGroundSpeed.
        updateUI();
    }

    public void onFuelEconomyUpdate(FuelEconomy.Sample sample) {
        float kmPerLiter = sample.instantFuelEconomy;

        float mpg = Convert.kmlToMpg(kmPerLiter);

        // Economy arrives in km per liter, e.g. 10 km/l shows as 10.0000 km/l (23.52 mpg).
        String econText = String.format("%.4f km/l (%.2f mpg)", kmPerLiter, mpg);
        mFuelEcon.setText(econText);
    }


    private void updateUI() {
        float speed = mGroundSpeed.getCurrentSpeed();
        float accel = mGroundSpeed.getCurrentAcceleration();
        // getCurrentSpeed gives meters per second, converted to mph only for display; the fuel
        // rate and FuelEconomy still get the raw value.
        mCurrentSpeed.setText(String.format("Current: %.2f mph", Convert.mpsToMph(speed)));
        mAverageSpeed.setText(String.format("Average: %.2f mph", Convert.mpsToMph(mGroundSpeed.getAverageSpeed())));
        mCurrentAccel.setText(String.format("Current: %.2f ms2", accel));
        mAverageAccel.setText(String.format("Average: %.2f ms2", mGroundSpeed.getAverageAcceleration()));

        if(mFuelConsumption != null) {
            float rate = mFuelConsumption.getFuelRate(MechanicApp.getInstance().getVehicle(), speed, accel);
            String rateText = String.format("Fuel rate: %2.6f L/sec", rate);
            mFuelTable.setText(rateText);

            // Wall-clock milliseconds stamp each rate sample.
            mFuelEconomy.updateFuelRate(System.currentTimeMillis(), rate, speed);
        }
    }

    private void onTestUpdateScore() {
        // fuel consumption is unavailable when it failed to start
        if (mFuelConsumption == null) {
            return;
        }
        // Fixed test speed, in the same units updateUI passes from getCurrentSpeed.
        float speed = 35;
        float rate = mFuelConsumption.getFuelRate(MechanicApp.getInstance().getVehicle(), speed, mAccel);

        String rateText = String.format("Fuel rate: %2.6f L/sec", rate);
        mFuelTable.setText(rateText);

        mFuelEconomy.updateFuelRate(System.currentTimeMillis(), rate, speed);
    }

    public void onInitBegin(String message) {
        // Init messages appear as short toasts, errors as long ones.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void onInitError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
