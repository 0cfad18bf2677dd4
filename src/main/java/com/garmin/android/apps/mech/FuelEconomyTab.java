/*
 * Shows live fuel economy, speed, fuel rate and fuel used for the current trip, plus a
 * MultiHistogram of chosen history items. onResume registers this activity with the current Trip
 * and with the device's PID-support notifications, and onPause removes both, so updates arrive
 * only while the tab is visible. The chart's items come from preferences when the chart is empty;
 * tapping the chart opens PickHistoryItemActivity, and the picked items are charted and saved back
 * when its result returns. Whenever the item set or the device's polling list changes,
 * updateActivePids asks the device to poll the PIDs those items need.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.mlg.FuelEconomy;
import com.garmin.android.apps.mech.api.trip.HistoryItemType;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.request.SaePidCommand;
import com.garmin.android.apps.mech.device.request.SaePidCommandList;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.util.Lists;
import com.garmin.android.apps.mech.util.Strings;
import com.garmin.android.apps.mech.widget.MultiHistogram;
import com.garmin.android.apps.mech.widget.TitledTextView;

import java.util.ArrayList;

public class FuelEconomyTab extends Activity implements View.OnClickListener, Trip.StatusListener {
    private static final String TAG = FuelEconomyTab.class.getSimpleName();

    private TextView mCurrentEcon;
    private TitledTextView mCurrentSpeed;
    private TitledTextView mFuelRate;
    private TitledTextView mFuelUsed;
    private TitledTextView mAverageEcon;
    private MultiHistogram mHistogram;
    /**
     * Items currently charted; it starts empty so the PID listener does nothing until onResume or
     * a picker result fills it.
     */
    private HistoryItemType[] mHistoryItems = {};
    /**
     * Number of points each chart category keeps; onCreate replaces the default with the portrait
     * or landscape limit.
     */
    private int mMaxHistoryLength = 20;

    private EcoRouteDevice mDevice;
    private static final int MAX_HISTORY_PORTRAIT = 20;
    private static final int MAX_HISTORY_LANDSCAPE = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fuel_econ_tab);
        // Taken once at creation; every later PID request and listener registration in this tab
        // goes to this same device object.
        mDevice = MechanicApp.getInstance().getEcoRouteDevice();

        mCurrentEcon = (TextView) findViewById(R.id.current_econ_text);

        mAverageEcon = (TitledTextView) findViewById(R.id.avg_econ);
        mCurrentSpeed = (TitledTextView) findViewById(R.id.speed);
        mFuelRate = (TitledTextView) findViewById(R.id.fuel_rate);
        mFuelUsed = (TitledTextView) findViewById(R.id.fuel_used);
        mHistogram = (MultiHistogram) findViewById(R.id.history);
        mHistogram.setOnClickListener(this);

        // ROTATION_90 and ROTATION_270 select the landscape length; 0 and 180 use the portrait length.
        int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getOrientation();
        mMaxHistoryLength = rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270 ? MAX_HISTORY_LANDSCAPE : MAX_HISTORY_PORTRAIT;
    }

    @Override
    protected void onPause() {
        Log.v(TAG, "onPause()");
        super.onPause();
        Trip trip = MechanicApp.getInstance().getCurrentTrip();
        // Removes what onResume added, so a paused tab gets no trip or polling-list callbacks.
        trip.removeListener(this);
        mDevice.removePIDSupportChangeListener(mPidSupportListener);
    }

    @Override
    protected void onResume() {
        Log.v(TAG, "onResume()");
        super.onResume();
        
        Trip trip = MechanicApp.getInstance().getCurrentTrip();
        trip.addListener(this);
        mDevice.addPIDSupportChangeListener(mPidSupportListener);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The chart keeps its categories across pause and resume, so preferences are read only
        // when it has none, as on the first resume after onCreate.
        if (mHistogram.getCategories().isEmpty()) {
            // Fallback when nothing is saved: the current and average economy ordinals joined by a
            // comma, the same format onActivityResult writes.
            String defHistoryItems = String.format("%d,%d", HistoryItemType.CURRENT_ECON.ordinal(), HistoryItemType.AVERAGE_ECON.ordinal());
            String econHistoryItems = prefs.getString(AppConstants.PREF_ECON_HISTORY_ITEMS, defHistoryItems);
            HistoryItemType[] typeItems = HistoryItemType.from(Lists.parseToIntArray(econHistoryItems));
            // Assigns mHistoryItems before requesting PIDs, so later polling-list changes
            // re-request these same items; unlike the else branch, this runs whether or not the
            // device is connected.
            updateActivePids(mDevice, mHistoryItems = typeItems);
            mHistogram.clearCategories();
            for(HistoryItemType t : typeItems) {
                // Each item becomes a category keyed by its tag, the key onTripHistoryItem later
                // uses to add values.
                mHistogram.addCategory(t.tag(), getString(t.shortNameResId()), t.color(), mMaxHistoryLength);
            }
        } else if (mDevice.isConnected()) {
            // Another tab may have replaced the polling list while this one was paused.
            updateActivePids(mDevice, mHistoryItems);
        }

    }

    /**
     * A new polling list leaves out the chart's readings, so they are asked for again.
     */
    private final EcoRouteDevice.PIDSupportChangeListener mPidSupportListener = new EcoRouteDevice.PIDSupportChangeListener() {
        public void onActivePIDsChanged(SaePidCommandList activePidList) {
            if (mDevice.isConnected()) {
                updateActivePids(mDevice, mHistoryItems);
            }
        }
    };

    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.history:
                Intent intent = new Intent(this, PickHistoryItemActivity.class);
                ArrayList<Integer> selected = new ArrayList<Integer>();
                // Rebuilds the current selection from the chart's category keys, mapping each tag
                // back to its HistoryItemType ordinal; keys that map to no type are left out.
                for(String key : mHistogram.getCategories().keySet()) {
                    HistoryItemType hit = HistoryItemType.from(key);
                    if(hit != null) {
                        selected.add(hit.ordinal());
                    }
                }
                // An ArrayList<Integer> matches putExtra(String, Serializable), so the selection
                // travels as a serialized list.
                intent.putExtra(AppConstants.EXTRA_SELECTIONS, selected);
                startActivityForResult(intent, AppConstants.REQ_PICK_ITEMS);
                break;
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled or failed picks leave the chart and the saved items unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case AppConstants.REQ_PICK_ITEMS:
                    int[] picked = data.getIntArrayExtra(AppConstants.EXTRA_SELECTIONS);
                    // A null array means no selection came back and nothing changes; otherwise the
                    // chart is cleared, dropping its collected history, and rebuilt from the
                    // picked items.
                    if(picked != null) {
                        mHistogram.clearCategories();
                        HistoryItemType[] typeItems = HistoryItemType.from(picked, mDevice.isConnected());
                        updateActivePids(mDevice, mHistoryItems = typeItems);
                        for(HistoryItemType type : typeItems) {
                            mHistogram.addCategory(type.tag(), getString(type.shortNameResId()), type.color(), mMaxHistoryLength);
                        }

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                        // Saves the picked ordinals as a comma-separated string, e.g. picks 2 and
                        // 5 become "2,5", which onResume parses when the chart next starts empty.
                        prefs.edit().putString(AppConstants.PREF_ECON_HISTORY_ITEMS, Strings.join(Lists.toArrayList(picked), ',')).commit();
                    }
                    break;
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onFuelEconomyUpdate(Trip trip, FuelEconomy.Sample sample) {
        // Sample values and the trip average arrive in metric units; speed comes in meters per
        // second and is converted to km/h here.
        float instant = sample.instantFuelEconomy;
        float avg = trip.getStats().averageFuelEconomy;
        float fuelRate = sample.fuelRate;
        float totalUsage = sample.totalFuelUsage;
        float speed = Convert.mpsToKmh(sample.currentSpeed);

        int unitResId = R.string.unit_econ_metric;
        int speedResId = R.string.unit_speed_metric;
        int amountResId = R.string.unit_liters;
        int rateResId = R.string.unit_liter_per_sec;

        // Imperial mode converts every value and swaps each unit string; speed goes from m/s to
        // km/h above and then to mph, e.g. 20 m/s becomes 72 km/h and then about 44.7 mph.
        if (VehicleData.languageMode == VehicleData.LanguageMode.IMPERIAL) {
            speedResId = R.string.unit_speed_imperial;
            unitResId = R.string.unit_econ_imperial;
            amountResId = R.string.unit_gallons;
            rateResId = R.string.unit_gal_per_sec;
            instant = Convert.kmlToMpg(instant);
            avg = Convert.kmlToMpg(avg);
            totalUsage = Convert.litersToGallons(totalUsage);
            fuelRate = Convert.litersPerSecToGallonsPerSec(fuelRate);
            speed = Convert.kmhToMph(speed);
        }

        String currentEcon;
        // Samples not read from the device carry the estimate suffix, so the user can tell the two
        // kinds apart.
        if(sample.isFromDevice) {
            currentEcon = String.format("%.1f %s", instant, getString(unitResId));
        } else {
            currentEcon = String.format("%.1f %s (%s)", instant, getString(unitResId), getString(R.string.est_suffix));
        }
        mCurrentEcon.setText(currentEcon);
        mCurrentSpeed.setValue(String.format("%.1f %s", speed, getString(speedResId)));
        // Four decimals keep small rates readable, e.g. 0.0012 would show as 0.00 with two.
        mFuelRate.setValue(String.format("%.4f %s", fuelRate, getString(rateResId)));
        mFuelUsed.setValue(String.format("%.2f %s", totalUsage, getString(amountResId)));
        mAverageEcon.setValue(String.format("%.2f %s", avg, getString(unitResId)));
    }

    /**
     * Trip callbacks this tab has no use for are left empty or only logged.
     */
    public void onTripInitError(Trip trip, String s) {
    }

    public void onTripInitAbort(Trip trip) {
    }

    public void onTripInitStart(Trip trip, String s) {
    }

    public void onGroundSpeedUpdate(Trip trip, float speed) {
    }

    public void onTripMovementStopped(Trip trip) {
        Log.v(TAG, "onMovementStopped()");
    }

    public void onTripMovementResumed(Trip trip) {
    }

    public void onTripStopTimeUpdate(Trip trip, long seconds) {
    }

    public void onTripTimeUpdate(Trip trip, long seconds) {
    }

    public void onTripHistoryItem(Trip.HistoryItem item) {
        // Appends to the chart category whose key matches the item's tag.
        mHistogram.addValue(item.tag, item.value);
    }

    public void onAccelerationChange(Trip trip, float speed, float ms2) {
    }

    public void onTripStart(Trip trip) {
        Log.v(TAG, "onTripStart()");
    }

    public void onTripStop(Trip trip) {
        Log.v(TAG, "onTripStop()");
    }

    public void onTripReset(Trip trip) {
    }

    public void onTripRecordStatusChange(Trip trip, boolean recording) {
    }

    private void updateActivePids(EcoRouteDevice device, HistoryItemType[] typeItems) {
        // Items with a negative pid are skipped, and PIDs the device already reports are not added
        // again, so repeated calls add no duplicates.
        for (HistoryItemType t : typeItems) {
            int pid = t.pid();
            if (pid >= 0) {
                if (!device.isReportingPID(pid)) {
                    try {
                        // Each request is a current-data query to the device's ECU address; a
                        // failure is printed and the loop goes on with the next item.
                        device.addActivePID(new SaePidCommand(device.getEcuAddress(), Types.SID_CURRENT_INFO, pid));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }
}
