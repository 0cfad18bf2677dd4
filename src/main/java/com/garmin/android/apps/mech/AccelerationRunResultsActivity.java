/*
 * Shows one acceleration run's results, taken from an intent extra, as a compact five-series
 * histogram and a list of formatted statistics. It also offers buttons to open a full histogram,
 * export the samples to CSV, save the run, or cancel. onCreate registers the histogram categories,
 * swaps in a torque label formatter in a shared static map, reads the Results extra and calls
 * loadResults. loadResults fills stored history when needed, scales each series to percentages and
 * builds the list adapter. onClick routes each button; export passes through a confirm dialog
 * whose OK handler starts a background CSV task, and onDestroy puts the previous torque formatter
 * back.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.api.db.AccelRunTable;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.AccelRun.Results;
import com.garmin.android.apps.mech.model.AccelRun.Sample;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.util.CSVExportTask;
import com.garmin.android.apps.mech.util.Lists;
import com.garmin.android.apps.mech.util.Strings;
import com.garmin.android.apps.mech.widget.MultiHistogram;
import com.garmin.android.apps.mech.widget.MultiHistogram.Category;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class AccelerationRunResultsActivity extends Activity implements
        OnClickListener {
    private static final String TAG = AccelerationRunResultsActivity.class
            .getSimpleName();

    /**
     * The pattern gives month-day-year-hour-minute-second and is used only to build the export
     * file name.
     */
    final SimpleDateFormat mDateFilenameFormat = new SimpleDateFormat(
            "MM-dd-yyyy-hh-mm-ss");

    UserVehicle mVehicle;
    Results mResults;
    ListView mListView;
    MultiHistogram mHistory;

    /**
     * Holds the formatter that was registered under "torque" before this activity replaced it, so
     * onDestroy can restore it.
     */
    MultiHistogram.Category.Formatter mOldTorqueFormatter;
    /**
     * Labels torque bars with the real torque from mResults when the bar index falls inside
     * torqueHistory, e.g. index 2 with torqueHistory[2] = 180.5 gives "180.50 lb/ft". Otherwise it
     * falls back to the bar's percentage value, e.g. 57 gives "57 %".
     */
    final Category.Formatter mTorqueFormatter = new Category.Formatter() {

        @Override
        public String formatValue(Context context, int valueIndex,
                Number value) {
            // Checking for null and the list size keeps a missing result set or an out-of-range
            // index from throwing.
            if (mResults != null && mResults.torqueHistory != null
                    && mResults.torqueHistory.size() > valueIndex)
                return String.format("%.2f lb/ft",
                        mResults.torqueHistory.get(valueIndex));
            return String.format("%d %%", value.intValue());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.accel_run_results);

        // The formatter map is static and shared, so the previous entry is saved before being
        // overwritten for as long as this activity lives.
        mOldTorqueFormatter = AppConstants.sFormatters.get("torque");
        AppConstants.sFormatters.put("torque", mTorqueFormatter);

        mVehicle = MechanicApp.getInstance().getVehicle();
        mListView = (ListView) findViewById(android.R.id.list);
        mHistory = (MultiHistogram) findViewById(R.id.run_history);
        // These category keys must match the keys used later in loadResults, in onClick and in the
        // formatter map.
        mHistory.addCategory("speed", getString(R.string.history_type_speed),
                0xFF00BA00, 10);
        mHistory.addCategory("rpm", getString(R.string.history_type_rpm),
                AppConstants.CLR_ENGINE_RPM, 10);
        mHistory.addCategory("throttle",
                getString(R.string.history_type_throttle), AppConstants.CLR_THROTTLE_POS, 10);
        mHistory.addCategory("power", getString(R.string.history_type_power),
                AppConstants.CLR_POWER, 10);
        mHistory.addCategory("torque", getString(R.string.history_type_torque),
                AppConstants.CLR_TORQUE, 10);
        // Tapping the compact histogram opens the full-length view handled in onClick.
        mHistory.setOnClickListener(this);
        findViewById(R.id.ok).setOnClickListener(this);
        findViewById(R.id.export).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // Without the results extra there is nothing to show, so the activity finishes at once.
        mResults = (Results) getIntent().getSerializableExtra(
                "extra.accel.results");
        if (mResults != null) {
            // A positive id means the run already has a database id, so the save button is hidden
            // to avoid inserting it a second time.
            if (mResults.id > 0)
                findViewById(R.id.ok).setVisibility(View.GONE);
            loadResults(mResults);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Restores the shared torque formatter so other screens stop using one that reads this
        // activity's results.
        AppConstants.sFormatters.put("torque", mOldTorqueFormatter);
        super.onDestroy();
    }

    /**
     * One row of the statistics list: a label and its already formatted value.
     */
    static class ResultItem {
        String title;
        String value;

        ResultItem(String t, String v) {
            title = t;
            value = v;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {
        default:
            result = super.onCreateDialog(id);
            break;

        case AppConstants.DLG_EXPORT_CONFIRM: {
            // onCreateDialog runs only the first time showDialog(DLG_EXPORT_CONFIRM) is used, so
            // this timestamped name is fixed for the rest of the activity's lifetime.
            final File outputFile = new File(AppConstants.EXPORT_DIR,
                    String.format("accel-%s.csv",
                            mDateFilenameFormat.format(new Date())));
            final String msg = getString(R.string.export_confirm_msg,
                    outputFile.toString());

            // The negative button has no listener, so it only dismisses the dialog.
            result = new AlertDialog.Builder(this)
                    .setTitle(R.string.dlg_obd_export_confirm_title)
                    .setMessage(msg)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Reads mResults when OK is tapped, not when the dialog was
                                    // built.
                                    onExportData(outputFile, mResults);
                                }
                            }).create();
            break;
        }
        }
        return result;
    }

    /**
     * Runs a CSVExportTask that writes outputFile as a header row followed by one row per sample,
     * and shows the title-bar spinner while it works.
     */
    private void onExportData(File outputFile, Results item) {
        final ArrayList<Sample> samples = item.samples;
        new CSVExportTask() {
            // A cursor into samples that belongs to this task instance; each getRecordRow call
            // moves it forward by one.
            int mIdx = 0;

            @Override
            protected String getCSVTitleRow() {
                return "time,speed,accel,distance,rpm,power,torque";
            }

            @Override
            protected String getRecordRow() {
                String result = null;
                // Returns null once every sample has been emitted; with an empty sample list the
                // first call already returns null.
                if (mIdx < samples.size()) {
                    Sample sample = samples.get(mIdx++);
                    StringBuilder sb = new StringBuilder();
                    final Number[] fields = new Number[] { sample.time,
                            sample.speed, sample.accel, sample.distance,
                            sample.rpm, sample.power, sample.torque };
                    // Joins the seven fields with commas and no trailing comma, in the same order
                    // as the title row.
                    for (int i = 0; i < fields.length - 1; ++i) {
                        sb.append(fields[i]).append(",");
                    }
                    sb.append(fields[fields.length - 1]);
                    result = sb.toString();
                }
                return result;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                setProgressBarIndeterminateVisibility(true);
            }

            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                setProgressBarIndeterminateVisibility(false);
                // The toast reports samples.size(), the number of samples handed to the task.
                Toast.makeText(
                        AccelerationRunResultsActivity.this,
                        getString(R.string.export_obd_record_count,
                                samples.size()), Toast.LENGTH_SHORT).show();
            };
        }.execute(outputFile);
    }

    private void loadResults(Results results) {
        // Runs with a database id may arrive without their history lists. An empty rpmHistory is
        // taken as the sign to fill them from AccelRunTable, which must happen before any series
        // below is read.
        if (results.id > 0 && results.rpmHistory.isEmpty()) {
            AccelRunTable t = (AccelRunTable) MechanicApp.getInstance().getDb()
                    .getTable(Results.class);
            t.populateHistory(results);
        }
        // Each series is capped at 30 points in the histogram, and its values go through
        // Lists.filterToMaxLength with the same 30.
        mHistory.setLengthLimit("speed", 30);
        mHistory.setValues(
                "speed",
                Lists.filterToMaxLength(convertToSpeedPercents(results
                        .speedHistory), 30));
        mHistory.setLengthLimit("rpm", 30);
        mHistory.setValues(
                "rpm",
                Lists.filterToMaxLength(results.rpmHistory, 30));
        mHistory.setLengthLimit("throttle", 30);
        mHistory.setValues("throttle", Lists.filterToMaxLength(
                results.throttlePositionHistory, 30));
        ArrayList<Integer> accelHistory = new ArrayList<Integer>(
                results.accelHistory.size());
        for (Float accel : results.accelHistory) {
            accelHistory.add(accel.intValue() * 10);
        }
        mHistory.setLengthLimit("power", 30);
        mHistory.setLengthLimit("torque", 30);
        // Power and torque are scaled against 1.75 times their own peak, so the tallest bar
        // reaches about 57 percent.
        mHistory.setValues(
                "power",
                Lists.filterToMaxLength(convertToHpPercents(results
                        .powerHistory), 30));
        mHistory.setValues(
                "torque",
                Lists.filterToMaxLength(convertToTorquePercents(results
                        .torqueHistory), 30));

        String totalDistance;
        String startSpeed;
        String finalSpeed;
        String topSpeed;
        String speedRange;
        // Both branches treat stored distance as meters and speeds as m/s. Imperial converts them
        // to feet, miles and mph; metric prints the distance unchanged alongside a km figure and
        // converts speeds to km/h.
        if (VehicleData.languageMode == VehicleData.LanguageMode.IMPERIAL) {
            totalDistance = String.format("%.2f feet (%.2f mi.)",
                    Convert.metersToFeet(results.totalDistance),
                    Convert.metersToMiles(results.totalDistance));
            startSpeed = String.format("%.2f mph",
                    Convert.mpsToMph(results.startSpeed));
            finalSpeed = String.format("%.2f mph",
                    Convert.mpsToMph(results.finalSpeed));
            topSpeed = String.format("%.2f mph",
                    Convert.mpsToMph(results.topSpeed));
            speedRange = String.format("%.2f mph",
                    Convert.mpsToMph(results.speedRange));
        } else {
            totalDistance = String.format("%.2f meters (%.2f km)",
                    results.totalDistance,
                    Convert.metersToKm(results.totalDistance));
            startSpeed = String.format("%.2f km/h",
                    Convert.mpsToKmh(results.startSpeed));
            finalSpeed = String.format("%.2f km/h",
                    Convert.mpsToKmh(results.finalSpeed));
            topSpeed = String.format("%.2f km/h",
                    Convert.mpsToKmh(results.topSpeed));
            speedRange = String.format("%.2f km/h",
                    Convert.mpsToKmh(results.speedRange));
        }

        final ArrayList<ResultItem> items = new ArrayList<ResultItem>();
        // totalTime is in milliseconds and divided as an integer, so 12,750 ms shows as "12 s".
        items.add(new ResultItem(getString(R.string.accel_run_total_time),
                String.format("%d s", results.totalTime / 1000)));
        items.add(new ResultItem(getString(R.string.accel_run_total_distance),
                totalDistance));
        items.add(new ResultItem(getString(R.string.start_speed), startSpeed));
        items.add(new ResultItem(getString(R.string.final_speed), finalSpeed));
        items.add(new ResultItem(getString(R.string.top_speed), topSpeed));
        items.add(new ResultItem(getString(R.string.speed_range), speedRange));
        items.add(new ResultItem(getString(R.string.max_accel), String.format(
                "%.3f g", Convert.ms2ToG(results.maxAcceleration))));
        items.add(new ResultItem(getString(R.string.avg_accel), String.format(
                "%.3f g", Convert.ms2ToG(results.averageAcceleration))));
        // Each optional row from here on is added only when its value is positive, so zero or
        // unrecorded stats are left out. For example, a timeTo30 of 4235 ms shows as "4.235 s".
        if (results.timeTo30 > 0)
            items.add(new ResultItem(getString(R.string.time_to_30),
                    String.format("%.3f s", results.timeTo30 / 1000.0f)));
        if (results.timeTo60 > 0)
            items.add(new ResultItem(getString(R.string.time_to_60),
                    String.format("%.3f s", results.timeTo60 / 1000.0f)));
        if (results.maxEngineLoad > 0)
            items.add(new ResultItem(getString(R.string.max_engine_load),
                    String.format("%d%%", results.maxEngineLoad)));
        if (results.quarterMileTime > 0)
            items.add(new ResultItem(getString(R.string.quarter_mile_time),
                    Strings.formatMillis(results.quarterMileTime)));
        if (results.maxEngineRpm > 0)
            items.add(new ResultItem(getString(R.string.max_engine_rpm),
                    String.format("%d rpm", results.maxEngineRpm)));
        if (results.maxThrottlePosition > 0)
            items.add(new ResultItem(getString(R.string.max_throttle_pos),
                    String.format("%d%%", results.maxThrottlePosition)));
        if (results.maxPower > 0.0f)
            items.add(new ResultItem(getString(R.string.max_power),
                    String.format("%.2f", results.maxPower)));
        if (results.avgPower > 0.0f)
            items.add(new ResultItem(getString(R.string.avg_power),
                    String.format("%.2f", results.avgPower)));
        if (results.maxTorque > 0.0f)
            items.add(new ResultItem(getString(R.string.max_torque),
                    String.format("%.2f lb/ft", results.maxTorque)));
        if (results.avgTorque > 0.0f)
            items.add(new ResultItem(getString(R.string.avg_torque),
                    String.format("%.2f lb/ft", results.avgTorque)));

        // super.getView inflates or reuses the row layout and puts the item's toString into text1.
        // Both text views are then overwritten from the ResultItem fields.
        final ArrayAdapter<ResultItem> adapter = new ArrayAdapter<ResultItem>(
                this, R.layout.accel_run_result_item, android.R.id.text1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                final ResultItem item = getItem(position);
                final View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1))
                        .setText(item.title);
                ((TextView) view.findViewById(android.R.id.text2))
                        .setText(item.value);
                return view;
            }
        };
        mListView.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

        // Opens HistogramActivity with the full-length series rather than the 30-point ones shown
        // here. The category map goes in as a Serializable extra together with the screen title.
        case R.id.run_history: {
            final HashMap<String, Category> cats = new HashMap<String, Category>();
            cats.put(
                    "speed",
                    new Category("speed", getString(R.string.history_type_speed),
                            0xFF00BA00, mResults.speedHistory.size(),
                            convertToSpeedPercents(mResults.speedHistory)));
            cats.put("rpm", new Category("rpm", getString(R.string.history_type_rpm),
                    AppConstants.CLR_ENGINE_RPM, mResults.rpmHistory.size(),
                    mResults.rpmHistory));
            cats.put("throttle", new Category("throttle",
                    getString(R.string.history_type_throttle), AppConstants.CLR_THROTTLE_POS,
                    mResults.throttlePositionHistory.size(),
                    mResults.throttlePositionHistory));
            ArrayList<Integer> accelHistory = new ArrayList<Integer>(
                    mResults.accelHistory.size());
            for (Float f : mResults.accelHistory) {
                accelHistory.add(f.intValue() * 10);
            }
            final ArrayList<Integer> powers = convertToHpPercents(mResults
                    .powerHistory);
            cats.put("power", new Category("power",
                    getString(R.string.history_type_power), AppConstants.CLR_POWER,
                    powers.size(), powers));
            final ArrayList<Integer> torques = convertToTorquePercents(mResults
                    .torqueHistory);
            cats.put("torque", new Category("torque",
                    getString(R.string.history_type_torque), AppConstants.CLR_TORQUE,
                    torques.size(), torques));

            final Intent intent = new Intent(this, HistogramActivity.class);
            intent.putExtra("extra.ser.data", cats).putExtra(
                    "extra.title", getTitle());
            startActivity(intent);
            break;
        }

        case R.id.export:
            showDialog(AppConstants.DLG_EXPORT_CONFIRM);
            break;

        // Inserts the run into AccelRunTable, then disables the button so repeated taps can't
        // insert it again.
        case R.id.ok: {
            final AccelRunTable table = (AccelRunTable) MechanicApp
                    .getInstance().getDb().getTable(Results.class);
            table.insert(mResults);
            Toast.makeText(this, R.string.accel_results_saved,
                    Toast.LENGTH_SHORT).show();
            view.setEnabled(false);
            break;
        }

        case R.id.cancel:
            // Reports RESULT_CANCELED to the caller and closes without saving.
            setResult(RESULT_CANCELED);
            finish();
            break;
        }
    }

    /**
     * Maps each speed through Results.getSpeedPercentage, keeping order and length.
     */
    private static ArrayList<Integer> convertToSpeedPercents(
            ArrayList<Float> speeds) {
        final ArrayList<Integer> pcts = new ArrayList<Integer>();
        for (Float fl : speeds) {
            pcts.add(Results.getSpeedPercentage(fl));
        }
        return pcts;
    }

    /**
     * Finds the peak, multiplies it by 1.75 and truncates each value's share of that product to an
     * int. For example, a peak of 100 gives a divisor of 175, so 100 becomes 57 and 50 becomes 28.
     * An empty list yields an empty result. If every value is 0, the divisor is 0, 0/0 is NaN and
     * the int cast yields 0.
     */
    private static ArrayList<Integer> convertToHpPercents(ArrayList<Float> hp) {
        final ArrayList<Integer> pcts = new ArrayList<Integer>();
        float maxHp = 0;
        for (Float fl : hp) {
            if (fl > maxHp)
                maxHp = fl;
        }
        // Leave headroom above the peak value
        maxHp *= 1.75f;
        for (Float fl : hp) {
            pcts.add((int) ((fl / maxHp) * 100));
        }
        return pcts;
    }

    /**
     * Uses the same scaling as convertToHpPercents: a peak of 200 gives a divisor of 350, so 200
     * becomes 57 and 140 becomes 40.
     */
    private static ArrayList<Integer> convertToTorquePercents(
            ArrayList<Float> torques) {
        final ArrayList<Integer> pcts = new ArrayList<Integer>();
        float maxTq = 0;
        for (Float fl : torques) {
            if (fl > maxTq)
                maxTq = fl;
        }
        // Leave headroom above the peak value
        maxTq *= 1.75f;
        for (Float fl : torques) {
            pcts.add((int) ((fl / maxTq) * 100));
        }
        return pcts;
    }
}
