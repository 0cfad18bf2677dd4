/*
 * Shows live trip statistics: speed, distance, trip and stopped clocks, acceleration and braking
 * sliders, an average-speed slider, a history chart of chosen items and a check-engine light.
 * onResume registers this tab with the device's PID-support, connection and vehicle-data listener
 * lists and with the current trip, and onPause removes the same four. Trip callbacks then drive
 * the widgets, while connection callbacks enable or disable the record toggle and hide the
 * check-engine light. Chart items come from the "trip.history.items" preference or defaults, and
 * each item with a PID is added to the device's polling list.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.mlg.FuelEconomy;
import com.garmin.android.apps.mech.api.trip.HistoryItemType;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.device.DefaultConnectionListener;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.request.SaePidCommand;
import com.garmin.android.apps.mech.device.request.SaePidCommandList;
import com.garmin.android.apps.mech.device.vehicle.DTCStatus;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.util.Lists;
import com.garmin.android.apps.mech.util.Strings;
import com.garmin.android.apps.mech.widget.LEDSliderBar;
import com.garmin.android.apps.mech.widget.MultiHistogram;
import com.garmin.android.apps.mech.widget.TitledTextView;
import com.garmin.android.apps.mech.widget.TripClock;

import java.util.ArrayList;

/**
 * Provides live trip stats.
 */
public class TripStatsTab
        extends Activity
        implements Trip.StatusListener, View.OnClickListener {

    private static final String TAG = TripStatsTab.class.getSimpleName();
    /**
     * Per-category point limits passed to MultiHistogram.addCategory; the wider landscape screen
     * gets more points.
     */
    private static final int MAX_HISTORY_LANDSCAPE = 30;
    private static final int MAX_HISTORY_PORTRAIT = 20;

    /**
     * Field initializer runs when the activity is constructed, so the MechanicApp instance and its
     * device must already exist by then.
     */
    final EcoRouteDevice mDevice = MechanicApp.getInstance().getEcoRouteDevice();
    private TitledTextView mTripSpeed;
    private TitledTextView mTripDistance;
    private TripClock mTripClock;
    private TripClock mTripStoppedClock;
    private ToggleButton mRecordButton;
    private LEDSliderBar mDecelSlider;
    private LEDSliderBar mAccelSlider;
    private LEDSliderBar mSpeedSlider;
    private MultiHistogram mHistogram;
    /**
     * Items currently charted; empty until onResume or onActivityResult fills it, and kept so
     * later resumes and PID-list changes can re-request the same readings.
     */
    private HistoryItemType[] mHistoryItems = {};
    /**
     * Portrait default, replaced in onCreate once the display rotation is known.
     */
    int mMaxHistoryLength = MAX_HISTORY_PORTRAIT;

    //TODO: How do we populate this?  Should we assume this value?
    float mMaxMph = 100;

    final EcoRouteDevice.PIDSupportChangeListener mPidSupportListener =
            new EcoRouteDevice.PIDSupportChangeListener() {
                @Override
                public void onActivePIDsChanged(SaePidCommandList activePidList) {
                    // A new polling list leaves out the chart's readings, so they are asked for
                    // again.
                    if (mDevice.isConnected()) {
                        updateActivePids(mDevice, mHistoryItems);
                    }
                }
            };

    /**
     * Keeps the record toggle usable only while a link is up; every failure, loss or shutdown also
     * hides the check-engine light, whose DTC data would no longer be current.
     */
    final EcoRouteDevice.ConnectionListener mConnectionListener =
            new DefaultConnectionListener() {
                @Override
                public void onConnected(BluetoothSocket socket) {
                    // Re-checked here so the saved record choice is restored only if the device
                    // reports the link as up.
                    mRecordButton.setEnabled(mDevice.isConnected());
                    if (mDevice.isConnected()) {
                        SharedPreferences prefs =
                                PreferenceManager.getDefaultSharedPreferences(TripStatsTab.this);
                        TripStatsTab.this.setRecordButtonChecked(
                                prefs.getBoolean("record.trip.obd", false));
                    } else {
                        TripStatsTab.this.setRecordButtonChecked(false);
                    }
                }

                @Override
                public void onConnectException(Throwable throwable) {
                    TripStatsTab.this.setRecordButtonChecked(false);
                    mRecordButton.setEnabled(false);
                    TripStatsTab.this.findViewById(R.id.check_engine_light).setVisibility(View.GONE);
                }

                @Override
                public void onConnectionLost(Throwable throwable) {
                    TripStatsTab.this.setRecordButtonChecked(false);
                    mRecordButton.setEnabled(false);
                    TripStatsTab.this.findViewById(R.id.check_engine_light).setVisibility(View.GONE);
                }

                @Override
                public void onConnectStart() {
                    // A new attempt starts unchecked; onConnected restores the saved choice if it
                    // succeeds.
                    TripStatsTab.this.setRecordButtonChecked(false);
                    mRecordButton.setEnabled(false);
                }

                @Override
                public void onDeviceFound(BluetoothDevice dongle) {}

                @Override
                public void onDeviceShutdown() {
                    TripStatsTab.this.setRecordButtonChecked(false);
                    mRecordButton.setEnabled(false);
                    TripStatsTab.this.findViewById(R.id.check_engine_light).setVisibility(View.GONE);
                }

                @Override
                public void onDiscoveryFinished(BluetoothDevice dongle) {}

                @Override
                public void onDiscoveryStarted() {
                    mRecordButton.setEnabled(false);
                }

                @Override
                public void onEcoRouteAccessoryFound(BluetoothDevice dongle) {
                    mRecordButton.setEnabled(false);
                    TripStatsTab.this.findViewById(R.id.check_engine_light).setVisibility(View.GONE);
                }

                @Override
                public void onPairedAccessoryFound(BluetoothDevice dongle) {
                    mRecordButton.setEnabled(false);
                    TripStatsTab.this.findViewById(R.id.check_engine_light).setVisibility(View.GONE);
                }

                @Override
                public void onRequestBluetoothEnable() {}
            };

    /**
     * Re-evaluates the light only when a monitor-status reading arrives, not for every polled
     * value.
     */
    final EcoRouteDevice.VehicleDataListener mDtcListener =
            new EcoRouteDevice.VehicleDataListener() {
                @Override
                public void onVehicleData(VehicleData data) {
                    if (data.getPid() == Types.PID_MONITOR_STATUS_SINCE_DTC_CLEAR) {
                        doCheckCEL();
                    }
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Layout must be set before any findViewById call below, or they return null.
        setContentView(R.layout.trip_stats_tab);

        SharedPreferences prefs = MechanicApp.getInstance().getPreferences();

        mTripSpeed = (TitledTextView)findViewById(R.id.trip_speed);
        mTripDistance = (TitledTextView)findViewById(R.id.trip_distance);
        mTripClock = (TripClock)findViewById(R.id.trip_total_clock);
        mTripStoppedClock = (TripClock)findViewById(R.id.trip_stopped_clock);
        mRecordButton = (ToggleButton)findViewById(R.id.record_button);
        mRecordButton.setOnClickListener(this);
        // Also pushes the saved choice into the current trip, so the trip's record flag matches
        // the button from the start; needs mRecordButton assigned first.
        setRecordButtonChecked(prefs.getBoolean("record.trip.obd", false));

        mDecelSlider = (LEDSliderBar)findViewById(R.id.slider_braking);
        mAccelSlider = (LEDSliderBar)findViewById(R.id.slider_accel);
        mSpeedSlider = (LEDSliderBar)findViewById(R.id.slider_speed);
        mHistogram = (MultiHistogram)findViewById(R.id.history);
        mHistogram.setOnClickListener(this);
        findViewById(R.id.check_engine_light).setOnClickListener(this);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // ROTATION_90 and ROTATION_270 select the landscape history length; 0 and 180 use the
        // portrait length. The length is read once here and applied when categories are added.
        mMaxHistoryLength = display.getOrientation() == Surface.ROTATION_90 || display.getOrientation() == Surface.ROTATION_270 ? MAX_HISTORY_LANDSCAPE : MAX_HISTORY_PORTRAIT;

        // Disabled until a connection exists; the connection listener and onResume re-enable it.
        mRecordButton.setEnabled(mDevice.isConnected());
        // Needs the sliders and speed view already looked up, so it must stay after the
        // findViewById calls.
        zeroScores();
    }


    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();

        // Registered here and removed in onPause, so a paused tab gets no device callbacks; each
        // add needs its matching remove.
        mDevice.addPIDSupportChangeListener(mPidSupportListener);
        mDevice.addConnectionListener(mConnectionListener);
        mDevice.addVehicleDataListener(mDtcListener);

        final Trip trip = MechanicApp.getInstance().getCurrentTrip();

        trip.addListener(this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Callbacks missed while paused are not replayed, so the button and light are resynced
        // from the device's current state.
        if ( mDevice.isConnected() ) {
            mRecordButton.setEnabled(true);
            setRecordButtonChecked(prefs.getBoolean("record.trip.obd", false));

            doCheckCEL();
        } else {
            setRecordButtonChecked(false);
            mRecordButton.setEnabled(false);
            findViewById(R.id.check_engine_light).setVisibility(View.GONE);
        }

        // Categories survive pause, so they are built only when the chart is empty, e.g. on first
        // resume or after a pick that gave no items.
        if ( mHistogram.getCategories().isEmpty() ) {
            // Default is a comma list of enum ordinals: two speed items, plus two RPM items when
            // connected; a stored preference overrides it either way.
            String defHistoryItems = String.format("%d,%d",
                                                   HistoryItemType.CURRENT_SPEED.ordinal(),
                                                   HistoryItemType.AVERAGE_SPEED.ordinal());

            if ( mDevice.isConnected() ) {
                defHistoryItems += String.format(",%d,%d",
                                                 HistoryItemType.CURRENT_RPM.ordinal(),
                                                 HistoryItemType.AVERAGE_RPM.ordinal());
            }

            final String tripHistoryItems = prefs.getString(
                    "trip.history.items",
                    defHistoryItems);
            // Turns the stored comma-separated ordinals back into types, the same format
            // onActivityResult writes.
            final HistoryItemType typeItems[] =
                    HistoryItemType.from(Lists.parseToIntArray(tripHistoryItems));

            // Assignment inside the argument stores the new items before polling is requested, so
            // the PID listener later re-requests this same array.
            updateActivePids(mDevice, mHistoryItems = typeItems);

            // Cleared first so re-adding the items cannot duplicate categories.
            mHistogram.clearCategories();

            for ( HistoryItemType t : typeItems ) {
                // The tag becomes the category key that onTripHistoryItem later matches against
                // Trip.HistoryItem.tag.
                mHistogram.addCategory(
                        t.tag(),
                        getString(t.shortNameResId()),
                        t.color(),
                        mMaxHistoryLength);
            }
        } else if (mDevice.isConnected()) {
            // Another tab may have replaced the polling list while this one was paused.
            updateActivePids(mDevice, mHistoryItems);
        }
    }


    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();

        mDevice.removeConnectionListener(mConnectionListener);
        mDevice.removePIDSupportChangeListener(mPidSupportListener);
        mDevice.removeVehicleDataListener(mDtcListener);
        MechanicApp.getInstance().getCurrentTrip().removeListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onClick(View view) {

        switch( view.getId() ) {
            case R.id.history:
                final Intent pickIntent =
                        new Intent(this, PickHistoryItemActivity.class);
                final ArrayList<Integer> selected = new ArrayList<Integer>();
                // Turns current category keys back into ordinals for the picker; keys
                // HistoryItemType.from cannot map are skipped.
                for ( String key : mHistogram.getCategories().keySet() ) {
                    final HistoryItemType hit = HistoryItemType.from(key);
                    if ( hit != null ) {
                        selected.add(hit.ordinal());
                    }
                }
                pickIntent.putExtra("extra.selections", selected);
                // The picker's answer comes back through onActivityResult under the same request
                // code.
                startActivityForResult(pickIntent, AppConstants.REQ_PICK_ITEMS);
                break;
            case R.id.record_button:
                // A ToggleButton flips its state before the click listener runs, so this is the
                // new state.
                boolean checked = ((CompoundButton)view).isChecked();
                final Trip trip = MechanicApp.getInstance().getCurrentTrip();
                // Read before the record flag changes; with checked it picks one of four messages,
                // e.g. checked while the trip is inactive shows the enabled message.
                boolean started = trip.isActive();
                MechanicApp.getInstance().getCurrentTrip().setRecordVehicleData(checked);
                //To save record state, not sure where this really belongs
                final SharedPreferences prefs = MechanicApp.getInstance().getPreferences();
                // commit writes synchronously, so the choice is stored before the toast shows.
                prefs.edit().putBoolean("record.trip.obd", checked).commit();
                Toast.makeText(this,
                               checked ?
                                       started ?
                                               R.string.recording_started_msg :
                                               R.string.recording_enabled_msg :
                                       started ?
                                               R.string.recording_stopped_msg :
                                               R.string.recording_disabled_msg,
                               Toast.LENGTH_SHORT)
                     .show();
                break;
            case R.id.check_engine_light:
                startActivity(new Intent(this, VehicleDiagActivity.class));
                break;
            default:
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker leaves the chart and saved items as they were.
        if ( resultCode == Activity.RESULT_OK ) {
            switch( requestCode ) {
            case AppConstants.REQ_PICK_ITEMS:
                final int[] picked = data.getIntArrayExtra("extra.selections");
                if ( picked != null ) {
                    mHistogram.clearCategories();
                    // Passes the connection state along with the picked ordinals when building the
                    // item types.
                    final HistoryItemType[] typeItems = HistoryItemType.from(picked, mDevice.isConnected());

                    updateActivePids(mDevice, mHistoryItems = typeItems);

                    for ( HistoryItemType t : typeItems ) {
                        mHistogram.addCategory(
                                t.tag(),
                                getString(t.shortNameResId()),
                                t.color(),
                                mMaxHistoryLength);
                    }

                    final SharedPreferences prefs =
                            PreferenceManager.getDefaultSharedPreferences(this);
                    // Saves the picked ordinals as a comma list, the format onResume parses.
                    prefs.edit().putString("trip.history.items",
                                           Strings.join(Lists.toArrayList(picked), ','))
                         .commit();
                }
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Asks the device to poll each item's PID unless it is already reporting it; a negative PID
     * marks an item that needs no polling and is skipped.
     */
    private void updateActivePids(EcoRouteDevice device, HistoryItemType[] typeItems) {
        // Find indices for items that require active monitoring, and select corresponding
        // active PID for each one if it is not already being monitored
        for ( HistoryItemType t : typeItems ) {
            int pid = t.pid();
            if ( pid >= 0 ) {
                if ( !device.isReportingPID(pid) ) {
                    // Caught per item, so one failed request does not stop the remaining items
                    // from being added.
                    try {
                        device.addActivePID(new SaePidCommand(
                                device.getEcuAddress(),
                                Types.SID_CURRENT_INFO,
                                pid));
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    // Trip.StatusListener implementation

    public void onAccelerationChange(Trip trip, float mps, float mps2) {
        // Zero counts as acceleration. Example: 2.5 m/s² gives 50; 6 m/s² gives 120, capped at
        // 100. A braking value of -3 gives 60 on the braking slider.
        if (mps2 >= 0) {
            // Calculate an accel or decel scores based on MPS/s and slider steps (decrement slider with decel)
            final int accelScore = Math.min((int)(mps2 * 20.f), 100);
            // Update the acceleration slider (a decrement will clear the slider)
            mDecelSlider.setValue(0);
            mAccelSlider.setValue(accelScore);
        } else {
            // Calculate an accel or decel scores based on MPS/s and slider steps (decrement slider with decel)
            final int decelScore = Math.min((int)(Math.abs(mps2) * 20.f), 100);
            // Update the braking slider and clear the acceleration slider
            mAccelSlider.setValue(0);
            mDecelSlider.setValue(decelScore);
        }
    }

    public void onTripInitError(Trip trip, String string) {}

    public void onTripInitAbort(Trip trip) {}

    public void onTripHistoryItem(Trip.HistoryItem item) {
        // Values land in the category whose key equals the item's tag; addCategory set each
        // category's length.
        mHistogram.addValue(item.tag, item.value);
    }

    public void onTripInitStart(Trip trip, String string) {}

    public void onGroundSpeedUpdate(Trip trip, float mps) {
        final Trip.Stats tripStats = trip.getStats();
        // Example: 10 m/s becomes 36 km/h; in imperial mode it is converted on to about 22.37 mph
        // with distance in miles.
        float speed = Convert.mpsToKmh(mps);
        float dist = Convert.metersToKm(tripStats.totalDistanceInMeters);
        int distUnitRes = R.string.unit_dist_km;
        int unitRes = R.string.unit_speed_metric;
        if ( VehicleData.languageMode == VehicleData.LanguageMode.IMPERIAL ) {
            speed = Convert.kmhToMph(speed);
            dist  = Convert.metersToMiles(tripStats.totalDistanceInMeters);
            distUnitRes = R.string.unit_dist_miles;
            unitRes = R.string.unit_speed_imperial;
        }
        final String speedString = String.format("%.2f %s", speed, getString(unitRes));
        final String distString = String.format("%.2f %s", dist, getString(distUnitRes));
        mTripSpeed.setValue(speedString);
        mTripDistance.setValue(distString);

        // Uses the live speed, not the average, to raise the slider ceiling.
        float mph = Convert.mpsToMph(mps);
        if (mph > mMaxMph)
            mMaxMph = mph;

        // Example: average 80 km/h is about 49.7 mph; over a 100 mph ceiling that is 49.7,
        // truncated to 49. The ceiling starts at 100 and only grows, so the divisor is never zero.
        final int progress = (int)Math.min(100, (Convert.kmhToMph(tripStats.averageKph) / mMaxMph) * 100f);
        mSpeedSlider.setValue(progress);
    }

    public void onTripStart(Trip trip) {
        Log.v(TAG, "onTripStart()");
    }

    /**
     * Stopping, resetting or halting movement all clear the sliders and the speed text.
     */
    public void onTripStop(Trip trip) {
        Log.v(TAG, "onTripStop()");
        zeroScores();
    }

    public void onTripReset(Trip trip) {
        Log.v(TAG, "onTripReset()");
        zeroScores();
    }

    public void onTripMovementStopped(Trip trip) {
        zeroScores();
    }

    public void onTripMovementResumed(Trip trip) {}

    public void onTripStopTimeUpdate(Trip trip, long duration) {
        mTripStoppedClock.setSeconds(duration);
    }

    public void onTripTimeUpdate(Trip trip, long duration) {
        mTripClock.setSeconds(duration);
    }

    public void onTripRecordStatusChange(Trip trip, boolean on) {}

    @Override
    public void onFuelEconomyUpdate(Trip trip, FuelEconomy.Sample sample) {
        Log.v(TAG, "onFuelEconomyUpdate(): sample=" + sample);
    }

    /**
     * setChecked does not fire the click listener, so this updates the button and the trip's
     * record flag without rewriting the saved preference; only onClick saves it.
     */
    void setRecordButtonChecked(boolean checked) {
        mRecordButton.setChecked(checked);
        MechanicApp.getInstance().getCurrentTrip().setRecordVehicleData(checked);
    }

    void doCheckCEL() {
        View cel = findViewById(R.id.check_engine_light);
        // Shows the light only with a live link and DTC status in hand; otherwise it stays hidden.
        if ( mDevice.isConnected() && mDevice.hasDTCStatus() ) {
            final DTCStatus status = mDevice.getDTCStatus();
            cel.setVisibility(status.isCheckEngineLightOn() ? View.VISIBLE : View.GONE);

            Log.v(TAG, "dtcCount=" + status.getDtcCount());

            // Only logs each system test; nothing here changes the display.
            for ( DTCStatus.SystemTest systemTest : status.getSystemTestStatii() ) {
                Log.v(TAG, "systemTest.type=" + systemTest.type +
                      " available=" + systemTest.available +
                      " complete=" + systemTest.complete);
            }
        } else {
            cel.setVisibility(View.GONE);
        }
    }

    /**
     * Only the braking and acceleration sliders and the speed text are reset; the speed slider,
     * distance and clocks keep their values.
     */
    private void zeroScores() {
        // Zero the braking and acceleration sliders
        for ( LEDSliderBar bar : new LEDSliderBar[]{ mDecelSlider, mAccelSlider }) {
            bar.setValue(0);
        }
        // Shows a bare number with no unit until the next ground-speed update supplies one.
        mTripSpeed.setValue(String.format("%.2f", 0f));
    }
}
