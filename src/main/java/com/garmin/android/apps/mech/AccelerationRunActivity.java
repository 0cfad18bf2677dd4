/*
 * Runs a timed acceleration test on vehicle data from the connected device and hands the collected
 * figures to AccelerationRunResultsActivity. onResume saves the device's active PID list, asks for
 * speed, RPM and throttle, and registers mVehicleListener; onPause removes the listener and puts
 * the saved list back. A start click either arms launch mode, where the first moving speed reading
 * starts the run, or begins a one-second countdown driven by mMessageHandler. onRunStart resets
 * the shared run state and starts the stop-check and clock messages. While recording, the listener
 * fills mResults and mSamples until a distance limit, a time limit or the stop button calls
 * onRunComplete.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.request.SaePidCommand;
import com.garmin.android.apps.mech.device.request.SaePidCommandList;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.util.Animate;
import com.garmin.android.apps.mech.util.Strings;
import com.garmin.android.apps.mech.widget.IntroScreenPopupWindow;
import com.garmin.android.apps.mech.widget.MultiHistogram;
import com.garmin.android.apps.mech.widget.TextGauge;

import java.util.ArrayList;

/**
 * The screen moves through State: Stopped goes to Countdown or AwaitingLaunch on a start click,
 * both lead to Recording through onRunStart, and onRunComplete returns to Stopped.
 */
public class AccelerationRunActivity extends Activity implements View.OnClickListener {
    
    /**
     * These are the message codes for mMessageHandler; each one reposts itself with a delay for as
     * long as it should keep running.
     */
    private static final int MSG_COUNTDOWN = 1001;
    private static final int MSG_ACCELDATA_UPDATE = 1002;
    private static final int MSG_UPDATE_CLOCK = 1003;
    
    /**
     * A start type equal to this value selects launch mode; any other start type value is used
     * directly as the countdown length in seconds. A value of 0 therefore starts the run on the
     * first countdown message.
     */
    private static final int STARTTYPE_LAUNCH = -1;
    /**
     * Only Recording makes the listener write to mResults and mSamples; AwaitingLaunch is the only
     * state in which a speed reading can start a run.
     */
    enum State { Stopped, Countdown, AwaitingLaunch, Recording };
    
    /** PIDs requested during a run: vehicle speed, RPM, throttle position */
    private static final int[] ACCEL_RUN_PIDS = {
        Types.PID_VEHICLE_SPEED, 
        Types.PID_ENGINE_RPM, 
        Types.PID_THROTTLE_POS,
    };
    
    /**
     * A fling opens the options panel only if its horizontal travel exceeds this many pixels and
     * its horizontal velocity is greater than its vertical velocity.
     */
    private static final int MIN_LR_FLING = 50;
    /**
     * This is the delay in milliseconds between timer text refreshes, which gives about 20
     * refreshes per second while a run is recording.
     */
    private static final long CLOCK_UPDATE_INTERVAL = 50;
    
    /** Button that launches or starts the acceleration run */
    Button mStartStopButton;
    
    /** Elapsed run timer */
    TextView mTimerText; 
    
    /** Vehicle speed gauge */
    TextGauge mSpeedView;
    
    /** Engine RPM gauge */
    TextGauge mRpmView;
    
    /** Start type spinner */
    Spinner mStartTypeSpinner;
    
    /** Start type spinner data -- this is in the same order as entries in Spinner */
    int[] mStartTypeValues;
    
    /** Start type selected by user */
    int mStartType;
    
    /** Stop type spinner */
    Spinner mStopTypeSpinner;
    
    /** Stop type spinner data -- this is in the same order as entries in Spinner */
    int[] mStopTypeValues;
    
    /** Stop type selected by user */
    int mStopType;
    
    /** Shift point spinner */
    Spinner mShiftPointSpinner;

    /** Shift light off */
    Drawable mShiftLightOff;
    
    /** Shift light on */
    Drawable mShiftLightOn;
    
    /** Shift point spinner data -- this is in the same order as entries in Spinner */
    int[] mShiftPointValues;
    
    /** rev limit render off */
    Drawable mRevLightOff;
    
    /** rev limit render on */
    Drawable mRevLightOn;
    
    /** Shift point selected by user */
    int mShiftPointRpm = 0;
    
    /** User vehicle in use */
    UserVehicle mVehicle;
    
    /** Options panel */
    View mOptionsPanel;
    
    /** Options panel button */
    Button mOptionPanelButton;
    
    /** Options panel "save" button */
    Button mOptionsSaveButton;
    
    /** Back up list of PID's that were "in focus" before entering acceleration test */
    SaePidCommand[] mSavedCommands;
    
    /** Current speed gathered from vehicle bus */
    float mCurrentSpeed = 0;
    
    /** Current distance traveled since recording began */
    float mCurrentDistance = 0;
    
    /** Distance to stop at */
    float mDistanceLimit = 0;
    
    /** Slide up animation */
    Animation mSlideUp;
    
    /** Slide down animation */
    Animation mSlideDown;
    
    /** Fade animations */
    Animation mFadeIn;
    Animation mFadeOut;
    
    /** Light that turns on when it is time to shift */
    View mShiftPointLight;
    
    /** Light that turns on when the engine hits redline */
    View mRevLimiterLight;
    
    /** Current run state */
    State mState = State.Stopped;
    
    /** Multi histogram */
    MultiHistogram mHistory;
    
    /** Elapsed seconds */
    int mElapsedSeconds;
    
    /** Countdown seconds */
    int mCountdown;
    
    /** Current sample */
    AccelRun.Sample mCurrentSample = new AccelRun.Sample(0, 0, 0);
    
    /** First sample */
    AccelRun.Sample mFirstSample = mCurrentSample;
    
    /** List of recorded samples (vehicle speed and distance combined) */
    final ArrayList<AccelRun.Sample> mSamples = new ArrayList<AccelRun.Sample>();
    
    /** Current run data */
    AccelRun.Results mResults = null;
    
    /** History category tags */
    private static final String TAG_LOAD = "load";
    /**
     * This tag and the next two key the histogram categories that onCreate registers; the listener
     * adds values under the same keys, and onRunStart clears them.
     */
    private static final String TAG_RPM = "rpm";
    private static final String TAG_SPEED = "speed";
    private static final String TAG_THROTTLE = "throttle";
    
    /** Auto mode stop values */
    private static final int STOPTYPE_BUTTON = 0;
    /**
     * A stop type of 0 means manual stop, and the negative values select a distance limit or decel
     * mode. Any positive stop type falls to the handler's default branch as a run length in
     * seconds.
     */
    private static final int STOPTYPE_14MILE = -3;
    private static final int STOPTYPE_18MILE = -2;
    private static final int STOPTYPE_12MILE = -4;
    private static final int STOPTYPE_1MILE  = -5;
    private static final int STOPTYPE_DECEL  = -1;
    
    /** User info text */
    boolean mShowInfoText = false;
    /**
     * The popup is created in onResume only when mShowInfoText is set, and it is shown 120 ms
     * later.
     */
    IntroScreenPopupWindow mIntroScreen;
    /**
     * The anchor view positions the tip popup and also posts its delayed display.
     */
    View mAnchorView;
    
    /** Detects left/right flings that open the options panel */
    GestureDetector mGestureDetector;
    
    /**
     * The handler is built when the activity is instantiated, so its messages are handled on that
     * thread's looper (the UI thread). Handling them there lets the messages change views and run
     * state directly.
     */
    final Handler mMessageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = false;
            
            switch (msg.what) {
                
                // Worked example with a start type of 3: the first message shows "3" and
                // decrements mCountdown to 2, then the following messages show "2" and "1" one
                // second apart. The fourth message sees 0 and calls onRunStart, about three
                // seconds after the click.
                case MSG_COUNTDOWN:
                    if (mCountdown > 0) {
                        mStartStopButton.setText(String.format("%d", mCountdown--));
                        mMessageHandler.sendEmptyMessageDelayed(msg.what, 1000);    
                    } else {
                        onRunStart();
                    }
                    handled = true;
                    break;
                    
                // Reschedules itself every CLOCK_UPDATE_INTERVAL until onRunComplete or onDestroy
                // removes it.
                case MSG_UPDATE_CLOCK:
                    // The timer shows the time since the run's recorded start time, formatted to
                    // hundredths of a second.
                    if (mResults != null) {
                        mTimerText.setText(Strings.formatToHundredths(SystemClock.elapsedRealtime() - mResults.startTime));
                    }
                    mMessageHandler.sendEmptyMessageDelayed(msg.what, CLOCK_UPDATE_INTERVAL);
                    handled = true;
                    break;
                    
                case MSG_ACCELDATA_UPDATE:
                    
                    // This is the once-per-second stop check. For the manual and decel stop types
                    // the message ends here without reposting, so no automatic check runs after
                    // that first message.
                    switch (mStopType) {
                        case STOPTYPE_BUTTON: break; // no stop check automatically performed-- stop manually
                        case STOPTYPE_DECEL: break;
                        case STOPTYPE_12MILE:
                        case STOPTYPE_14MILE:
                        case STOPTYPE_18MILE:
                        case STOPTYPE_1MILE:
                            // mCurrentDistance grows with each speed reading, but it is compared
                            // only once a second. The recorded distance can therefore pass the
                            // limit by up to about one second of travel before the run completes.
                            if (mCurrentDistance >= mDistanceLimit) {
                                onRunComplete();
                                mMessageHandler.removeMessages(msg.what);
                            } else {
                                // don't count necessarily, but push out another message
                                // to perform the check
                                mMessageHandler.sendEmptyMessageDelayed(msg.what, 1000);    
                            }
                            break;
                        default:
                            // This branch handles a positive stop type given in seconds. With a
                            // stop type of 10, the messages at 0 through 9 seconds each increment
                            // mElapsedSeconds, and the message at about 10 seconds sees 10 >= 10
                            // and completes the run.
                            if (mElapsedSeconds >= mStopType) {
                                onRunComplete();
                                mMessageHandler.removeMessages(msg.what);
                            } else {
                                mElapsedSeconds++;
                                mMessageHandler.sendEmptyMessageDelayed(msg.what, 1000);
                            }
                            break;
                    }
                    handled = true;
                    break;
            }
            
            return handled;
        }
        
    });
    
    /**
     * While Recording, each reading updates the gauges and also appends to mResults, the histogram
     * and mSamples. In every other state the readings only drive the gauges, the two lights and
     * launch detection.
     */
    final EcoRouteDevice.VehicleDataListener mVehicleListener = new EcoRouteDevice.VehicleDataListener() {

        @Override
        public void onVehicleData(VehicleData data) {
            int rpm, pos, load;
            float speed;
            
            // mResults is not null here because onRunStart creates it before it sets the state to
            // Recording.
            if (mState == State.Recording) {
                switch (data.getPid()) {
                    
                    case Types.PID_ENGINE_RPM: // engine RPM
                        rpm = data.getValue().intValue();
                        mCurrentSample.rpm = rpm;
                        mResults.rpmHistory.add(rpm);
                        // mResults stores the raw RPM, while the histogram receives the value
                        // normalized against the vehicle.
                        mHistory.addValue(TAG_RPM, AccelRun.Results.normalizeRpm(mVehicle, rpm));
                        mRpmView.setValue(data);
                        // The shift light turns on at or above the RPM chosen in the shift point
                        // spinner, and the rev light turns on at or above the vehicle's redline.
                        mShiftPointLight.setBackgroundDrawable(rpm >= mShiftPointRpm ? mShiftLightOn : mShiftLightOff);
                        mRevLimiterLight.setBackgroundDrawable(rpm >= mVehicle.getRedline() ? mRevLightOn : mRevLightOff);
                        if (rpm > mResults.maxEngineRpm) {
                            mResults.maxEngineRpm = rpm;
                        }
                        break;

                    case Types.PID_THROTTLE_POS: // throttle position
                        pos = data.getValue().intValue();
                        mResults.throttlePositionHistory.add(pos);
                        mHistory.addValue(TAG_THROTTLE, pos);
                        if (pos > mResults.maxThrottlePosition) {
                            mResults.maxThrottlePosition = pos;
                        }
                        break;
                        
                    case Types.PID_VEHICLE_SPEED: // vehicle speed
                        float raw = data.getValue().floatValue();
                        // units passed from this command are in KM/H
                        speed = Convert.kmhToMps(raw);
                        mCurrentSpeed = speed;
                        mHistory.addValue(TAG_SPEED, AccelRun.Results.getSpeedPercentage(speed));
                        mSpeedView.setValue(data);
                        // Each speed reading starts a new current sample, so the RPM handler
                        // writes into the sample opened by the latest speed reading.
                        mCurrentSample = new AccelRun.Sample(speed, 0, 0);
                        // During a run mSamples is never empty, because onRunStart clears it and
                        // then adds the first sample. Every speed reading therefore has a previous
                        // sample to measure time against.
                        AccelRun.Sample prev = mSamples.size() > 0 ?
                            mSamples.get(mSamples.size()-1) : null;
                        if (prev != null) {
                            
                            // find distance traveled 
                            long time = mCurrentSample.time - prev.time;
                            // Distance covers the time since the previous sample at the current
                            // speed. For example, 20 m/s held for 250 ms adds 5 m.
                            mCurrentSample.distance = mCurrentSample.speed * (time/1000f);
                            mCurrentDistance += mCurrentSample.distance;
                        }
                        
                        // calculate "instantaneous power"
                        if (mFirstSample != null) {
                            // Power is left at 0 for the first second, so that a very small
                            // elapsed time does not inflate it. Example: a weight of 1500 and a
                            // speed of 20 give an energy of 600000; over 4 s that is 150000, and
                            // dividing by 746 gives about 201.
                            long time = mCurrentSample.time - mFirstSample.time;
                            if (time > 1000) {
                                float energy = mVehicle.getWeight() * mCurrentSample.speed * mCurrentSample.speed;
                                float power = energy / (time / 1000f);
                                mCurrentSample.power = power / 746; // watts to hp
                            }
                        }
                                                
                        // The sample list goes to AccelRun.Results.summarize together with
                        // mResults when the run completes.
                        mSamples.add(mCurrentSample);
                        mResults.speedHistory.add(speed);
                        
                        break;
                        
                    case Types.PID_ENGINE_LOAD: // engine load
                        load = data.getValue().intValue();
                        mResults.loadHistory.add(load);
                        mHistory.addValue(TAG_LOAD, load);
                        if (load > mResults.maxEngineLoad) {
                            mResults.maxEngineLoad = load;
                        }
                        break;
                }
            } else {
                // mResults is not touched here, because it is null until the first run starts.
                switch (data.getPid()) {
                    
                    case Types.PID_ENGINE_RPM: // engine RPM
                        rpm = data.getValue().intValue();
                        mRpmView.setValue(data);
                        mShiftPointLight.setBackgroundDrawable(rpm >= mShiftPointRpm ? mShiftLightOn : mShiftLightOff);
                        mRevLimiterLight.setBackgroundDrawable(rpm >= mVehicle.getRedline() ? mRevLightOn : mRevLightOff);
                        break;
                        
                    case Types.PID_VEHICLE_SPEED: // vehicle speed
                        float raw = data.getValue().floatValue();
                        // units passed from this command are in KM/H
                        speed = Convert.kmhToMps(raw);
                        mCurrentSpeed = speed;
                        mSpeedView.setValue(data);
                        switch (mStartType) {
                            // In launch mode the first nonzero speed reading after the launch
                            // button starts the run.
                            case STARTTYPE_LAUNCH: if (speed > 0 && mState == State.AwaitingLaunch) onRunStart(); break;
                        }
                        break;
                }
            }
            
        }
        
    };
    

    /**
     * The listener saves the selected position, not the value, under each spinner's preference
     * key, and onCreate reads those positions back as indexes into the value arrays. The shift
     * point also takes effect at once so the light responds before a run. The start and stop types
     * are applied only when onStartClick reads the spinners.
     */
    final AdapterView.OnItemSelectedListener mSpinnerSelectListener = new AdapterView.OnItemSelectedListener() {
        
        // The preferences object is fetched once, when the listener is constructed as the activity
        // is instantiated.
        final SharedPreferences mPrefs = MechanicApp.getInstance().getPreferences();
        
        @Override
        public void onItemSelected(AdapterView<?> av, View view, int pos, long id) {
            
            switch (av.getId()) {
                
                case R.id.accel_start_type:
                    // commit writes the preference synchronously and waits for the write before it
                    // returns.
                    mPrefs.edit().putInt("start.type.idx", pos).commit();
                    break;
                    
                case R.id.accel_stop_type:
                    mPrefs.edit().putInt("stop.type.idx", pos).commit();
                    break;
                    
                case R.id.shift_point:
                    mShiftPointRpm = mShiftPointValues[pos];
                    mPrefs.edit().putInt("shift.point.rpm", pos).commit();
                    break;
            }
            
        }

        @Override
        public void onNothingSelected(AdapterView<?> av) {}
        
    };
    
    /**
     * onCreate wires up the views, loads the drawables, registers the histogram categories and
     * restores the three spinner choices from preferences. It expects MechanicApp to already hold
     * a vehicle, because the title is built from that vehicle's name.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accel_run);
        
        mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
        mSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_from_bottom);
        mSlideDown = AnimationUtils.loadAnimation(this, R.anim.slide_into_bottom);
        mAnchorView = findViewById(R.id.intro_anchor);
        
        final Resources res = getResources();
        final SharedPreferences prefs = MechanicApp.getInstance().getPreferences();
        mVehicle = MechanicApp.getInstance().getVehicle();
        setTitle(getString(R.string.accel_run_label_fmt, mVehicle.getName()));
        
        mStartStopButton = (Button) findViewById(R.id.accel_start_stop);
        mStartStopButton.setOnClickListener(this);
        mTimerText = (TextView) findViewById(R.id.accel_timer);
        mOptionsPanel = findViewById(R.id.optionLayout);
        findViewById(R.id.options_save).setOnClickListener(this);
        mSpeedView = (TextGauge) findViewById(R.id.speed_view);
        mRpmView = (TextGauge) findViewById(R.id.rpm_view);
        
        mStartTypeSpinner = (Spinner) findViewById(R.id.accel_start_type);
        mStopTypeSpinner = (Spinner) findViewById(R.id.accel_stop_type);
        mShiftPointSpinner = (Spinner) findViewById(R.id.shift_point);
        mRevLimiterLight = findViewById(R.id.rev_light); 
        mShiftPointLight = findViewById(R.id.shift_light);
        mRevLimiterLight.setOnClickListener(this);
        mShiftPointLight.setOnClickListener(this);
        mShiftLightOff = res.getDrawable(R.drawable.shift_light_off);
        mShiftLightOn = res.getDrawable(R.drawable.shift_light_on);
        mRevLightOff = res.getDrawable(R.drawable.rev_light_off);
        mRevLightOn = res.getDrawable(R.drawable.rev_light_on);
        mShiftPointLight.setBackgroundDrawable(mShiftLightOff);
        mRevLimiterLight.setBackgroundDrawable(mRevLightOff);
        
        mHistory = (MultiHistogram) findViewById(R.id.accel_history);
        mHistory.addCategory(TAG_RPM, getString(R.string.history_type_rpm), AppConstants.CLR_ENGINE_RPM, 20);
        mHistory.addCategory(TAG_THROTTLE, getString(R.string.history_type_throttle), AppConstants.CLR_THROTTLE_POS, 20);
        mHistory.addCategory(TAG_SPEED, getString(R.string.history_type_speed), AppConstants.CLR_CURRENT_SPEED, 20);
        
        // Each value array is indexed by the position of the matching spinner, so an array and its
        // spinner entries must stay the same length and order.
        mStartTypeValues = getResources().getIntArray(R.array.accel_start_type_values);
        mStopTypeValues = getResources().getIntArray(R.array.accel_stop_type_values);
        mShiftPointValues = getResources().getIntArray(R.array.redline_values);
        
        mStartTypeSpinner.setOnItemSelectedListener(mSpinnerSelectListener);
        mStopTypeSpinner.setOnItemSelectedListener(mSpinnerSelectListener);
        mShiftPointSpinner.setOnItemSelectedListener(mSpinnerSelectListener);
        
       
        // The saved position both selects the spinner entry and looks up the value, so a stored
        // position beyond the array's end would fail on this lookup.
        int idx = prefs.getInt("shift.point.rpm", 0);
        mShiftPointSpinner.setSelection(idx);
        mShiftPointRpm = mShiftPointValues[idx];
        
        idx = prefs.getInt("start.type.idx", 0);
        mStartTypeSpinner.setSelection(idx);
        mStartType = mStartTypeValues[idx];
        
        idx = prefs.getInt("stop.type.idx", 0);
        mStopTypeSpinner.setSelection(idx);
        mStopType = mStopTypeValues[idx];
        
        // A mostly horizontal fling opens the options panel; onTouchEvent feeds this detector
        // every touch the activity receives.
        mGestureDetector = new GestureDetector(this,
            new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    
                    if (Math.abs(((int)(e2.getX()-e1.getX()))) > MIN_LR_FLING) {
                        if (Math.abs(velocityX) > Math.abs(velocityY)) {
                            if (!mOptionsPanel.isShown()) {
                                Animate.showView(mOptionsPanel, mSlideUp, true);
                            }
                            return true;
                        }
                    }
                    
                    return super.onFling(e1, e2, velocityX, velocityY);
                }
          
        });
        
        // The tips preference is read only on a fresh start. After a recreation mShowInfoText
        // keeps its default of false, so the tip is not shown again.
        if (savedInstanceState == null) {
            mShowInfoText = prefs.getBoolean("show.tips", true);
        }
        
    }
    
    /**
     * onRunStart resets every per-run value before the clock and stop-check messages start. It
     * seeds the first sample with the last speed seen, which can already be above zero in launch
     * mode. It also cancels any countdown message still queued, so the countdown cannot call this
     * method a second time.
     */
    void onRunStart() {
        
        mResults = new AccelRun.Results();
        
        mState = State.Recording;
        mElapsedSeconds = 0;
        mCurrentDistance = 0;
        mSamples.clear();
        mHistory.clearValues(TAG_RPM);
        mHistory.clearValues(TAG_SPEED);
        mHistory.clearValues(TAG_LOAD);
        mHistory.clearValues(TAG_THROTTLE);
        mStartStopButton.setBackgroundResource(R.drawable.red_pushbutton);
        mStartStopButton.setText(R.string.accel_stop_button);
        mCurrentSample = new AccelRun.Sample(mCurrentSpeed, 0, 0);
        mSamples.add(mFirstSample = mCurrentSample);
        mMessageHandler.removeMessages(MSG_COUNTDOWN);
        mMessageHandler.sendEmptyMessage(MSG_ACCELDATA_UPDATE);
        mMessageHandler.sendEmptyMessage(MSG_UPDATE_CLOCK);

    }
    
    /**
     * This is reached only from the Recording state, either through the stop button or the stop
     * check, so mResults is set. It stamps the end time, summarizes mResults with mSamples, tags
     * the result with the vehicle id and opens the results screen.
     */
    void onRunComplete() {

        mState = State.Stopped;
        mStartStopButton.setBackgroundResource(R.drawable.green_pushbutton);
        mStartStopButton.setText(R.string.accel_start_button);
        // The pending stop-check and clock messages are dropped, so neither can complete this run
        // again or keep changing the timer.
        mMessageHandler.removeMessages(MSG_ACCELDATA_UPDATE);
        mMessageHandler.removeMessages(MSG_UPDATE_CLOCK);
        mResults.endTime = SystemClock.elapsedRealtime(); 
        AccelRun.Results finalResults = AccelRun.Results.summarize(mVehicle, mResults, mSamples);
        finalResults.vehicleId = mVehicle.getId();

        Intent intent = new Intent(this, AccelerationRunResultsActivity.class);  
        intent.putExtra("extra.accel.results", finalResults);
        startActivity(intent);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        final EcoRouteDevice device = MechanicApp.getInstance().getEcoRouteDevice();
        // The listener is removed first, so no readings update the screen while it is paused,
        // whether or not the device is still active.
        device.removeVehicleDataListener(mVehicleListener);
        if (device.isActive()) {
            // Only restores the PIDs when onResume captured a previous set. ACCEL_RUN_PIDS are
            // released first; a saved PID that nothing needs any more is marked needed again so
            // setActivePIDs keeps it, and the others keep the counts their holders gave them.
            if (mSavedCommands != null) {
                try {
                    VehicleData.dontNeedPids(ACCEL_RUN_PIDS);
                    for (SaePidCommand c : mSavedCommands) {
                        if (VehicleData.getReferenceCountFor(c.getPid()) == 0) {
                            VehicleData.needPid(c.getPid());
                        }
                    }
                    device.setActivePIDs(mSavedCommands);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * A countdown or run still going when the screen closes ends here, so its ticks stop and no
     * results screen opens later.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mMessageHandler.removeCallbacksAndMessages(null);
    }
    
    /**
     * The device's current PID list is saved before the acceleration PIDs replace it; onPause uses
     * that saved list to restore the device. If the device is not connected, the saved list is
     * cleared, which makes onPause skip the restore.
     */
    @Override
    protected void onResume() {
        super.onResume();
        
        final EcoRouteDevice device = MechanicApp.getInstance().getEcoRouteDevice(); 
        
        if (device.isConnected()) {
        
            SaePidCommandList c = device.getActivePIDList();
            mSavedCommands = c != null ? c.getCommands() : null;

            try {
                // needPids registers this screen's interest in the three PIDs before the device is
                // switched to them; onPause releases that interest with dontNeedPids.
                VehicleData.needPids(ACCEL_RUN_PIDS);
                device.setActivePIDs(ACCEL_RUN_PIDS);
                device.addVehicleDataListener(mVehicleListener);
                
            } catch (Exception ex) {
                ex.printStackTrace();
                
                Toast.makeText(this, R.string.error_setting_pids, Toast.LENGTH_LONG).show();
                
            }

        } else {
            mSavedCommands = null;
            Toast.makeText(this, R.string.error_device_not_available, Toast.LENGTH_SHORT).show();
        }

        if (mShowInfoText) {
            mIntroScreen = new IntroScreenPopupWindow(mAnchorView);
            mIntroScreen.setText(R.string.accel_info_tip);
            
            // Showing the popup is delayed by 120 ms and posted through the anchor view, rather
            // than shown in the middle of onResume.
            mAnchorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mIntroScreen.showLikePopDownMenu();
                }
            }, 120);
        }
    }
    
    /**
     * The start/stop button stops a run that is recording and otherwise passes to onStartClick.
     * Clicking either light opens the options panel, and the save button slides it away.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.accel_start_stop:
                if (mState == State.Recording) {
                    onStopClick();
                } else {
                    onStartClick();
                }
                break;
                
            case R.id.shift_light:
            case R.id.rev_light:
                if (!mOptionsPanel.isShown()) {
                    Animate.showView(mOptionsPanel, mSlideUp, true);
                }
                break;
                
            case R.id.options_save:
                Animate.showView(mOptionsPanel, mSlideDown, false);
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }
        
    /**
     * Back closes an open options panel and consumes the key. When the panel is closed, the key
     * falls through to the default dispatch, which leaves the screen.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (mOptionsPanel.isShown()) {
                    Animate.showView(mOptionsPanel, mSlideDown, false);
                    return true;
                }
            default:
                return super.dispatchKeyEvent(event);
        }
    }
    

    void onStopClick() {
        onRunComplete();
    }

    /**
     * onStartClick reads all three spinners again, so the values in use always match the current
     * selection, then arms the chosen start mode. It sets the distance limit before the first
     * countdown message is handled. sendEmptyMessage only queues that message, so even a
     * zero-second countdown reaches onRunStart after this method has returned.
     */
    void onStartClick() {

        int startTypeIndex = mStartTypeSpinner.getSelectedItemPosition();
        int stopTypeIndex = mStopTypeSpinner.getSelectedItemPosition();
        int shiftPointIndex = mShiftPointSpinner.getSelectedItemPosition();
        
        mStartType = mStartTypeValues[startTypeIndex];
        mStopType = mStopTypeValues[stopTypeIndex];
        mShiftPointRpm = mShiftPointValues[shiftPointIndex];
        
        switch (mStartType) {
            
            case STARTTYPE_LAUNCH:
                mStartStopButton.setBackgroundResource(R.drawable.accel_launch_button_bg);
                mStartStopButton.setText(R.string.accel_launch_button);
                mState = State.AwaitingLaunch;
                break;
                
            default:
                // A click while mCountdown is still above zero cancels the countdown and restores
                // the start button; otherwise the click begins a new countdown.
                if (mCountdown > 0) {
                    mMessageHandler.removeMessages(MSG_COUNTDOWN);
                    mCountdown = 0;
                    mState = State.Stopped;
                    mStartStopButton.setBackgroundResource(R.drawable.green_pushbutton);
                    mStartStopButton.setText(R.string.accel_start_button);
                } else {
                    mCountdown = mStartType; 
                    mState = State.Countdown;
                    mMessageHandler.sendEmptyMessage(MSG_COUNTDOWN);
                }
                break;
            
        }
     
        // The distance limit only matters for the four distance stop types checked by the handler.
        // Decel and the other stop types leave the previous limit in place.
        switch (mStopType) {
            case STOPTYPE_1MILE:  mDistanceLimit = Convert.milesToMeters(1);     break;
            case STOPTYPE_12MILE: mDistanceLimit = Convert.milesToMeters(0.5f);  break;
            case STOPTYPE_14MILE: mDistanceLimit = Convert.milesToMeters(0.25f); break;
            case STOPTYPE_18MILE: mDistanceLimit = Convert.milesToMeters(0.125f);break;
            case STOPTYPE_DECEL: 
                break;
        }
        
    }
    
}
