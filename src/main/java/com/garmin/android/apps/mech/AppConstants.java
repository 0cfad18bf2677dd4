/*
 * Holds app-wide constants: storage locations under external storage, gauge limits, chart category
 * keys and colors, intent extra keys, Bluetooth broadcast names, request and dialog codes, and
 * preference keys. The static initializer also fills sFormatters, which maps category keys to
 * formatters that turn a chart's stored integer back into a readable speed, rpm or power label.
 * Those formatters read VehicleData.languageMode and the app's current vehicle each time they run,
 * so a change of units or vehicle shows up on the next label without rebuilding the map.
 */
package com.garmin.android.apps.mech;

import android.content.Context;
import android.os.Environment;

import com.garmin.android.apps.mech.api.Convert;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.AccelRun;
import com.garmin.android.apps.mech.widget.MultiHistogram;

import java.io.File;
import java.util.HashMap;

public class AppConstants {
    /**
     * Resolved once, when the class initializes, from whatever external storage directory Android
     * reports at that moment; every other directory here hangs off it.
     */
    public static final File APP_DIR = new File(Environment.getExternalStorageDirectory(), "GarminMechanic");
    public static final File LOG_DUMP_DIR = new File(APP_DIR, "log_dump");
    /**
     * OBD_EXPORT_DIR and EXPORT_DIR both point at the same export subdirectory, so the diagnostic
     * code CSV and any OBD export share one folder.
     */
    public static final File OBD_EXPORT_DIR = new File(APP_DIR, "export");
    public static final File BACKUP_DIR = new File(APP_DIR, "backup");
    public static final File BACKUP_FILE = new File(BACKUP_DIR, "backup.zip");
    public static final File EXPORT_DIR = new File(APP_DIR, "export");
    public static final File DTC_EXPORT_FILE = new File(EXPORT_DIR, "diagnostic_codes.csv");

    public static final int MAX_RPM = 10000;
    public static final float MAX_MPS = 75f;
    public static final float MAX_WHP = 425;


    // Category IDs
    public static final String CAT_INSTANT_ECON = "instant.econ";
    public static final String CAT_AVERAGE_ECON = "average.econ";
    public static final String CAT_FUEL_RATE = "fuel.rate";
    /**
     * CAT_SPEED, CAT_RPM and CAT_POWER are the keys sFormatters is filled with below; a HashMap
     * lookup with any other key returns null.
     */
    public static final String CAT_SPEED = "speed";
    public static final String CAT_AVG_SPEED = "avgSpeed";
    public static final String CAT_RPM = "rpm";
    public static final String CAT_AVG_RPM = "average.rpm";
    public static final String CAT_THROTTLE = "throttle";
    public static final String CAT_ENGINE_LOAD = "engine.load";
    public static final String CAT_MAF_RATE = "maf.rate";
    public static final String CAT_TORQUE = "torque";
    public static final String CAT_POWER = "power";


    /**
     * Colors are ARGB ints with alpha 0xFF, so each is fully opaque; CLR_DECEL has the same value
     * as CLR_AVERAGE_ECON, so the two draw identically.
     */
    public static final int CLR_INSTANT_ECON = 0xFFFFCC00;
    public static final int CLR_AVERAGE_ECON = 0xFFFF6600;
    public static final int CLR_FUEL_RATE = 0xFF4477FF;
    public static final int CLR_CURRENT_SPEED = 0xFF66FF22;
    public static final int CLR_AVERAGE_SPEED = 0xFF00BA00;
    public static final int CLR_ENGINE_RPM = 0xFFFF0000;
    public static final int CLR_AVERAGE_RPM = 0xFFAA0000;
    public static final int CLR_THROTTLE_POS = 0xFF66FFFF;
    public static final int CLR_ENGINE_LOAD = 0xFF99CCFF;
    public static final int CLR_TORQUE = 0xFFFFAA00;
    public static final int CLR_POWER = 0xFFFFFF00;
    public static final int CLR_DECEL = 0xFFFF6600;
    public static final int CLR_ACCEL = 0xFFFFFFbb;

    /**
     * Only the reference is final: the static block below adds the entries, and because that block
     * runs during class initialization, any reader of sFormatters sees the entries added there.
     */
    public static final HashMap<String, MultiHistogram.Category.Formatter> sFormatters = new HashMap<String, MultiHistogram.Category.Formatter>();

    // Intent Extras
    public static final String EXTRA_MESSAGE = "extra.message";
    /**
     * Keys shared by the activity that puts an extra and the one that reads it; FuelEconomyTab,
     * for example, sends and receives its chart selection under EXTRA_SELECTIONS.
     */
    public static final String EXTRA_ACCEL_RESULTS = "extra.accel.results";
    public static final String EXTRA_TITLE = "extra.title";
    public static final String EXTRA_SELECTIONS = "extra.selections";
    public static final String EXTRA_NEW_ITEM = "extra.new.item";
    public static final String EXTRA_OLD_PID = "extra.old.pid";
    public static final String EXTRA_NEW_PID = "extra.new.pid";
    public static final String EXTRA_SERIALIZED_DATA = "extra.ser.data";
    public static final String EXTRA_RESID = "extra.resid";
    public static final String EXTRA_SELECTED_GAUGE_PIDS = "extra.selected.gauge.pids";
    public static final String EXTRA_GAUGE_ID = "extra.gauge.id";
    public static final String EXTRA_HAS_DATA = "extra.has.data";
    public static final String EXTRA_ID = "extra.id";

    // Broadcasts
    public static final String ACTION_INTRO_TEXT = "com.garmin.android.internal.ACTION_INTRO_TEXT";
    /**
     * Written out as literals that match Android's Bluetooth broadcast action and extra names, so
     * receivers can filter on them by string.
     */
    public static final String ACTION_BLUETOOTH_UUID_RECEIVED = "android.bluetooth.device.action.UUID";
    public static final String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";
    public static final String ACTION_PAIRING_CANCEL = "android.bluetooth.device.action.PAIRING_CANCEL";
    public static final String MIMETYPE_TEXT_PLAIN = "text/plain";

    public static final String EXTRA_BT_UUID = "android.bluetooth.device.extra.UUID";
    public static final String EXTRA_BT_DEVICE = "android.bluetooth.device.extra.DEVICE";
    public static final String EXTRA_PAIRING_VARIANT = "android.bluetooth.device.extra.PAIRING_VARIANT";

    // Activity Request Codes
    public static final int REQ_ENABLE_BLUETOOTH = 1001;
    /**
     * Request codes come back in onActivityResult to tell which launched activity answered, as
     * REQ_PICK_ITEMS does in FuelEconomyTab.
     */
    public static final int REQ_ENABLE_LOCATIONS = 1002;

    public static final int REQ_PICK_ITEMS = 2002;
    public static final int REQ_DETAILS = 2003;

    // Dialog IDs
    public static final int DLG_PROGRESS = 999;

    public static final int DLG_FIND_DONGLE_FAILED = 100;
    public static final int DLG_CONNECT_FAILED = 101;
    public static final int DLG_PROTOCOL_SCAN_FAILED = 102;


    public static final int DLG_DELETE_CONFIRM = 103;
    public static final int DLG_CLEAR_ALL_CONFIRM = 104;
    public static final int DLG_DTC_CODE = 105;
    public static final int DLG_EXPORT_CONFIRM = 106;
    public static final int DLG_EXIT_CONFIRM = 107;


    public static final int DLG_CONNECTION_ERROR = 1002;
    public static final int DLG_SEND_LOGS = 1003;
    public static final int DLG_SELECT_VEHICLE_TYPE = 1004;
    public static final int DLG_GPS_ENABLE_PROMPT = 1005;
    public static final int DLG_DISCLAIMER = 1006;
    public static final int DLG_CEL_RESET_FAIL = 1007;
    public static final int DLG_STARTUP_WARNING = 1008;
    public static final int DLG_BACKUP_CONFIRM = 1009;
    public static final int DLG_RESTORE_CONFIRM = 1010;


    // Preferences and Settings
    public static final String DEFAULT_DEVICE_PIN = "1234";

    /**
     * Keys into the default SharedPreferences; PREF_ECON_HISTORY_ITEMS, for one, stores the fuel
     * chart's items as comma-separated HistoryItemType ordinals, written and parsed by
     * FuelEconomyTab.
     */
    public static final String PREF_SHOW_WARNING = "show.warning";
    public static final String PREF_TURN_BT_OFF = "turn.bluetooth.off";
    public static final String PREF_SHIFT_POINT_IDX = "shift.point.rpm";
    public static final String PREF_START_TYPE_IDX = "start.type.idx";
    public static final String PREF_STOP_TYPE_IDX = "stop.type.idx";
    public static final String PREF_TRIP_HISTORY_ITEMS = "trip.history.items";
    public static final String PREF_ECON_HISTORY_ITEMS = "econ.history.items";
    public static final String PREF_DISPLAY_MODE = "display.mode";
    public static final String PREF_DISPLAYMODE_AUTO = "auto";
    public static final String PREF_DISPLAYMODE_METRIC = "metric";
    public static final String PREF_DISPLAYMODE_IMPERIAL = "imperial";

    public static final String PREF_SHOW_TIPS = "show.tips";
    public static final String PREF_GAUGE_PIDS = "gauge.pids";
    public static final String PREF_GAUGE_TYPES = "gauge.types";
    public static final String PREF_GAUGE_CATEGORIES = "gauge.categories";
    public static final String PREF_CONNECTED_BEFORE = "connected.before";

    public static final String PREF_CURRENT_VEHICLE = "current.vehicle";

    public static final String PREF_RECORD_TRIP_OBD = "record.trip.obd";
    public static final String PREF_KEEP_SCREEN_ON = "keep.screen.on";
    public static final String PREF_GAUGE_ORDER = "gauge.order";
    public static final String PREF_AUTO_CONNECT = "auto.connect";
    public static final String PREF_BACKUP = "backup";
    public static final String PREF_RESTORE = "restore";

    public static final String TAG_FUEL_ECON_TAB = "fuel.economy";
    public static final String TAG_TRIP_TAB = "trip";
    public static final String TAG_VEHICLE_TAB = "vehicle.info";
    public static final String TAG_GAUGES_TAB = "gauges";

    static {
        // The chart stores speed as an integer percentage; getSpeedFromPercentage turns it back
        // into whole meters per second, which is then shown in mph or km/h with no decimals,
        // depending on the language mode at call time.
        sFormatters.put(CAT_SPEED, new MultiHistogram.Category.Formatter() {
            public String formatValue(Context context, int row, Number value) {
                final boolean imperial = VehicleData.languageMode == VehicleData.LanguageMode.IMPERIAL;
                String unit = imperial
                        ? context.getString(R.string.unit_speed_imperial) : context.getString(R.string.unit_speed_metric);
                // intValue truncates a fractional Number toward zero before the conversion, e.g.
                // 42.9 becomes 42.
                final int mps = AccelRun.Results.getSpeedFromPercentage(value.intValue());
                return String.format("%.0f %s", imperial ? Convert.mpsToMph(mps) : Convert.mpsToKmh(mps), unit);
            }
        });

        // Maps the stored integer back to engine rpm through deNormalizeRpm for the app's current
        // vehicle, so the same chart value can read differently after the vehicle changes.
        sFormatters.put(CAT_RPM, new MultiHistogram.Category.Formatter() {
            public String formatValue(Context context, int row, Number value) {
                return String.format("%d rpm", AccelRun.Results.deNormalizeRpm(MechanicApp.getInstance().getVehicle(), value.intValue()));
            }
        });

        // Converts the stored integer to horsepower with getHPFromPercentage and prints it with
        // %d, so the label carries no decimals.
        sFormatters.put(CAT_POWER, new MultiHistogram.Category.Formatter() {
            public String formatValue(Context context, int row, Number value) {
                return String.format("%d hp", AccelRun.Results.getHPFromPercentage(value.intValue()));
            }
        });
    }
}
