/*
 * Runs the main tabbed screen of the app. It drives the Bluetooth connection to the vehicle
 * dongle, and reflects trip state in its buttons, dialogs and progress overlays. Connection events
 * arrive through three listener objects held in fields; each step starts the next device request.
 * A connection leads to a status request, then a protocol scan or a supported-PID query. Shared
 * flags such as mDeviceAlreadySought, mMeantToDisconnect and mProtoScanReturned carry intent
 * between these callbacks, onResume and the dialogs. Lifecycle methods pair registration with
 * removal: receivers and trip/vehicle listeners in onResume/onPause, and the connection and
 * preference listeners in onCreate/onDestroy.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.mlg.FuelConsumption;
import com.garmin.android.apps.mech.api.mlg.FuelEconomy;
import com.garmin.android.apps.mech.api.trip.Trip;
import com.garmin.android.apps.mech.crashlog.CollectLogTask;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.VehicleDataResource;
import com.garmin.android.apps.mech.device.request.SaePidCommand;
import com.garmin.android.apps.mech.device.request.SaePidCommandList;
import com.garmin.android.apps.mech.device.request.SupportedPIDsCommand;
import com.garmin.android.apps.mech.device.response.AbortScanResponse;
import com.garmin.android.apps.mech.device.response.DeviceStatusResponse;
import com.garmin.android.apps.mech.device.response.HdCommandResponse;
import com.garmin.android.apps.mech.device.response.ProductDataResponse;
import com.garmin.android.apps.mech.device.response.ProtocolScanFailure;
import com.garmin.android.apps.mech.device.response.ProtocolScanSuccess;
import com.garmin.android.apps.mech.device.vehicle.SupportedPIDs;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.UserVehicle;
import com.garmin.android.apps.mech.util.Animate;
import com.garmin.android.apps.mech.widget.IntroScreenPopupWindow;
import com.garmin.android.apps.mech.widget.QuickActionPopupWindow;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * MechMain lets users connect the EcoRoute HD device and monitor vehicle statistics. 
 * It is a container for four tabs: 
 * <ul>
 * <li> trip summary</li>
 * <li> gauges</li>
 * <li> fuel economy</li>
 * <li> vehicle info</li>
 * </ul>
 */
public class MechMain extends TabActivity implements View.OnClickListener, TabHost.OnTabChangeListener, Trip.StatusListener {
	/**
	 * Log tag shared by every log call in this class and its inner listeners.
	 */
	private static final String TAG = MechMain.class.getSimpleName();

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate or
	 * onRestoreInstanceState; renaming one breaks state restore across recreation.
	 */
	private static final String STATE_REQUESTING_BLUETOOTH = "state.requesting.bluetooth";
	private static final String STATE_CONNECTED = "state.connected";
	private static final String STATE_SOUGHT = "state.sought";
	private static final String STATE_TRIP_ACTIVE = "state.trip.active";
	private static final String STATE_SHOWING_PROGRESS = "state.showing.progress";
	private static final String STATE_PROGRESS_MESSAGE = "state.progress.message";

	private static final String STATE_SHOW_WARNING = "state.show.warning";
	/**
	 * Milliseconds onConnected waits before asking for product data and status. The same value is
	 * passed as the error fade time when starting or stopping a trip fails.
	 */
	private static final long REQUEST_STATUS_DELAY = 3000;
	/**
	 * Milliseconds to wait after the link drops following a protocol scan before reconnecting or
	 * searching again.
	 */
	private static final long PROTO_SCAN_RECONNECT_PAUSE = 2000;
	/**
	 * Last dongle found by discovery, or null. It is cleared when discovery starts or is
	 * cancelled, on connect failure and by several dialog buttons. It is read by reconnect, the
	 * hd_connect option and the pairing receiver.
	 */
	BluetoothDevice mAccessory;

	/**
	 * Shared device object taken from the application in onCreate; all three listener fields below
	 * are attached to it.
	 */
	EcoRouteDevice mDevice;	

	// Progress/Status UI
	View mProgressView;
	/**
	 * Views of the overlay driven by flashProgress, which is separate from the managed
	 * ProgressDialog driven by showProgress.
	 */
	TextView mProgressText;
	/**
	 * Loaded once in onCreate; flashProgress picks fade-in for a non-null text and fade-out for
	 * null.
	 */
	Animation mFadeIn;
	Animation mFadeOut;
	/**
	 * Current text for the progress dialog; onPrepareDialog applies it each time DLG_PROGRESS is
	 * shown, and it survives recreation through the saved state.
	 */
	String mProgressMessage;
	/**
	 * Number of tabs added by setupTabs; a non-zero count makes the next setupTabs clear the host
	 * first.
	 */
	private int mTabCount;
	private TabHost mTabHost;
	/**
	 * Error bar whose text flashError sets; it also anchors the intro tips popup.
	 */
	View mErrorBar;
	TextView mErrorBarText;

	// HD controls
	Button mHdButton;

	/**
	 * True only on a fresh start with the show.tips preference on; onResume consumes it once to
	 * broadcast the intro text.
	 */
	boolean mShowIntroText;
	/**
	 * Whether onResume shows DLG_STARTUP_WARNING. It is read from show.warning on a fresh start
	 * and restored from the bundle otherwise, and either warning button clears it.
	 */
	boolean mShowWarning;

	// Trip start/stop button
	Button mTripStartStopButton;

	// Progress view
	ProgressDialog mProgressDialog;

	// Popup showing intro tips.
	IntroScreenPopupWindow mIntroPopupWindow;

	// Was scan for supported PIDs done?
	boolean mCaughtSupportedPIDs = false;

	/**
	 * Once true, onResume no longer starts an automatic device search. It is set by any completed
	 * search attempt, connection, refused Bluetooth, or shown tips.
	 */
	boolean mDeviceAlreadySought = false;
	/**
	 * Set by the Try again button of DLG_CONNECT_FAILED so that handleAccessoryFound connects
	 * without the progress delay.
	 */
	boolean mRetryingConnection = false;
	/**
	 * Set just before a user-chosen disconnect so onConnectionLost treats the drop as intended and
	 * flashes no error.
	 */
	boolean mMeantToDisconnect = false;
	/**
	 * Set on a successful protocol scan; the next onConnectionLost then reconnects instead of
	 * reporting a lost link.
	 */
	boolean mProtoScanReturned = false;

	/**
	 * Created with the activity on the main thread, so the runnables posted to it run on the UI
	 * thread and may touch views.
	 */
	final Handler mUiHandler = new Handler();

	/**
	 * True only after this activity's own Bluetooth enable request succeeded. It gates the exit
	 * dialog checkbox and turnBluetoothOff.
	 */
	private boolean mBluetoothTurnedOn = false;

	/**
	 * Set by onClose so that the connection loss caused by closing does not flash an error or stop
	 * the trip from that branch.
	 */
	private boolean mClosing = false;
	/**
	 * Maps tab tags to subtitle text; filled in setupTabs and read in onTabChanged.
	 */
	private HashMap<String, String> mTabTitles = new HashMap<String, String>();

	/** State ****************************************************************/
	private boolean mRequestingBluetooth = false;


	/**
	 * The connection callback is invoked as a result of invoking
	 * methods on a bluetooth proxy.
	 */
	final EcoRouteDevice.ConnectionListener mConnectionListener = new EcoRouteDevice.ConnectionListener() {
		
		// The application context is used for toasts so they do not depend on this activity's
		// window.
		final Context mContext = MechanicApp.getInstance();
		
		@Override
		public void onRequestBluetoothEnable() {
			android.util.Log.v(TAG, "onRequestBluetoothEnable()");
			// This guard keeps a second enable prompt from stacking on the first. It is cleared in
			// onActivityResult for request code REQ_ENABLE_BLUETOOTH and saved across recreation.
			if (!mRequestingBluetooth) {
				android.util.Log.v(TAG, "sending the 'Request Bluetooth' intent");
				mRequestingBluetooth = true;
				Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBtIntent, AppConstants.REQ_ENABLE_BLUETOOTH);
			}
		}

		@Override
		public void onPairedAccessoryFound(final BluetoothDevice dongle) {
			handleAccessoryFound(dongle, R.string.paired_device_found);
		}
		
		@Override
		public void onEcoRouteAccessoryFound(BluetoothDevice device) {
			handleAccessoryFound(device, R.string.device_found);
		}

		// Records the dongle before connecting so that reconnects, the popup's Connect option and
		// the pairing receiver can use it.
		protected void handleAccessoryFound(final BluetoothDevice dongle, final int messageId) {
			mAccessory = dongle;
			// A retry chosen from dialog DLG_CONNECT_FAILED connects at once. A first find shows
			// progress and waits 1000 ms, so the dialog can draw before the connect call blocks the
			// UI thread.
			if (mRetryingConnection) {
				mDeviceAlreadySought = true;
				mDevice.connectTo(mAccessory);
			} else {
				showProgress(messageId);
				// Let the progress view show before just connecting
				// and freezing up the UI.
				mUiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mDeviceAlreadySought = true;
						mDevice.connectTo(dongle);						
					}
				}, 1000);
			}
		}
		
		@Override
		public void onDiscoveryStarted() {
			// The HD button stays disabled during discovery until onDiscoveryCanceled or the
			// dialog from onDiscoveryFinished makes it usable again.
			android.util.Log.v(TAG, "onDiscoveryStarted()");
			mAccessory = null;
			setProgressBarIndeterminateVisibility(true);
			showProgress(R.string.looking_for_device);		
			mHdButton.setText(R.string.connect_button);
			mHdButton.setEnabled(false);
		}

		@Override
		public void onDiscoveryFinished(BluetoothDevice dongle) {
			// On success the progress dialog is left showing, because handleAccessoryFound already
			// replaced its text and a connect follows.
			setProgressBarIndeterminateVisibility(false);
			// mAccessory is cleared when discovery starts and set only when an accessory is found.
			// A null here therefore means the search found nothing, and dialog
			// DLG_FIND_DONGLE_FAILED is shown.
			if (mAccessory == null) {			
				showProgress(null);
				mDeviceAlreadySought = true;
				showDialog(AppConstants.DLG_FIND_DONGLE_FAILED);
			}
		}

		@Override
		public void onDiscoveryCanceled() {
			// Cancelling discovery forgets any dongle found so far, so a later Connect starts a
			// fresh search.
			mAccessory = null;
			showProgress(null);
			mHdButton.setEnabled(true);
			mHdButton.setText(R.string.connect_button);
		}

		@Override
		public void onDeviceFound(BluetoothDevice device) {
			android.util.Log.v(TAG, "onDeviceFound(): device.name=" + device.getName());				
		}


		@Override
		public void onConnectionLost(Throwable err) {	
			// Three outcomes. A drop after a protocol scan reconnects after the pause. An intended
			// or closing drop only hides progress. Any other drop flashes the error text and stops
			// the trip. In every case the HD button returns to Connect after 800 ms.
			if (mProtoScanReturned) {
				mProtoScanReturned = false;

				/**
				 * The connection was lost after a protocol scan;
				 * try to reconnect whether it was a good scan or not. 
				 */
				showProgress(R.string.dongle_reset_proto_scan);
				mUiHandler.postDelayed(new Runnable() {						
					@Override
					public void run() {
						mHdButton.setEnabled(false);
						mHdButton.setText(R.string.connect_button);
						android.util.Log.v(TAG, "Re-connect after protocol scan to " + mAccessory);
						// Reconnects straight to the known dongle if there is one; otherwise a new
						// search must find it first.
						if (mAccessory != null) {
							mDevice.connectTo(mAccessory);
						} else {
							mDevice.startDeviceSearch();
						}
					}
				}, PROTO_SCAN_RECONNECT_PAUSE);
			} else {

				showProgress(null);

				// Unless this was an error, it was our own 
				// choice to disconnect.
				if (mMeantToDisconnect) {
					mMeantToDisconnect = false;
				} else {
					if (!mClosing) {
						// A non-null error adds its message to the text; onDeviceShutdown passes
						// null and gets the plain form.
						String message =  err != null ? getString(R.string.connection_lost_fmt, err.getMessage()) 
								: getString(R.string.connection_lost);
						flashError(message, 500);
						try {
							MechanicApp.getInstance().stopTrip();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			// The button is restored last and delayed, so it shows Connect even after the
			// reconnect runnable has disabled it, once that 2000 ms pause has passed.
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mHdButton.setText(R.string.connect_button);		
					mHdButton.setEnabled(true);
				}
			}, 800);

			// A trip cannot continue without the device link, so any active trip is stopped here,
			// whatever the branch above did.
			if (MechanicApp.getInstance().isTripActive()) {
				try {
					MechanicApp.getInstance().stopTrip();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onConnectStart() {			
			showProgress(R.string.dongle_connect_progress);

			mHdButton.setText(R.string.connect_button);
			mHdButton.setEnabled(false);
		}

		@Override
		public void onConnected(BluetoothSocket socket) {

			// Marking the device as sought keeps a later onResume from starting an automatic
			// search while connected.
			android.util.Log.v(TAG, "onConnected(): socket=" + socket);
			android.util.Log.v(TAG, "onConnected(): mAccessory=" + mAccessory);

			// So we wont start auto-searching...
			mDeviceAlreadySought = true;

			// After REQUEST_STATUS_DELAY, product data and device status are requested. The status
			// reply reaches onDeviceStatus, which chooses between a protocol scan and a PID query.
			mUiHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						mDevice.requestProductData();
						mDevice.requestDeviceStatus();
						mHdButton.setText(R.string.disconnect_button);		
						mHdButton.setEnabled(true);
						// A trip left running from before this connection is stopped once the link
						// is up.
						if (MechanicApp.getInstance().isTripActive()) {
							MechanicApp.getInstance().stopTrip();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, REQUEST_STATUS_DELAY);
		}

		@Override
		public void onConnectException(Throwable err) {
			// Connect failures forget the dongle, hide progress and offer DLG_CONNECT_FAILED,
			// whose Try again button searches again.
			err.printStackTrace();
			mAccessory = null;
			showProgress(null);
			showDialog(AppConstants.DLG_CONNECT_FAILED);		
			mHdButton.setText(R.string.connect_button);
			mHdButton.setEnabled(true);
		}

		@Override
		public void onDeviceShutdown() {
			// The trip is stopped first; onConnectionLost(null) then updates the UI as for any
			// unexpected drop.
			Toast.makeText(mContext, R.string.device_shutdown, Toast.LENGTH_SHORT).show();
			if (MechanicApp.getInstance().getCurrentTrip().isActive()) {
				try {
					MechanicApp.getInstance().getCurrentTrip().stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			onConnectionLost(null);
		}
	};


	/**
	 * Handles protocol-level replies: device status, protocol scan results, supported-PID queries
	 * and command result codes.
	 */
	final EcoRouteDevice.EcoRouteListener mEcoRouteListener = new EcoRouteDevice.EcoRouteListener() {

		final Context mContext = MechanicApp.getInstance();

		@Override
		public void onProductData(ProductDataResponse productData) {
			android.util.Log.v(TAG, "onProductData(): productData=" + productData);
		}

		@Override
		public void onProtocolScanAbort(AbortScanResponse event) {
			// Only a toast; the progress dialog and button are left as the cancel listener set
			// them.
			Toast.makeText(mContext, R.string.dongle_proto_scan_abort, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onProtocolScanSuccess(ProtocolScanSuccess event) {
			/**
			 * Query for supported PIDs
			 */
			mProtoScanReturned = true;

			// Starts the supported-PID chain with the first set; replies arrive in
			// onSupportedPIDsEvent.
			try {					
				mDevice.sendPIDRequestList(new SaePidCommandList(
						new SaePidCommand[] { new SupportedPIDsCommand(mDevice) })); 
			} catch (Exception e) {
				showProgress(null);
				e.printStackTrace();
				flashError(e.getMessage(), 500);
			}
		}

		@Override
		public void onSupportedPIDsEvent(SupportedPIDs msg) {
			// Walks up to three supported-PID sets in order. Example: a SET1 reply that reports
			// more PIDs sends a SET2 request. If the SET2 reply reports none, the flag is set and
			// no SET3 request follows. Replies arriving after the flag is set are ignored until
			// onVehicleData clears it.
			if (!mCaughtSupportedPIDs) {
				try {
					android.util.Log.v(TAG, "onSupportedPIDsEvent(): pid=" + msg.getPid());
					switch (msg.getPid()) {
					case Types.PID_SUPPORTED_PIDS_SET1:					
						// The first set replaces the stored list; later sets are added to it, so
						// SET1 must arrive before SET2 and SET3.
						VehicleData.setSupportedPIDs(msg.getSupportedPIDs());
						if (msg.supportsAdditionalPids()) {
							showProgress(R.string.dongle_pid_query2);
							mDevice.sendPIDRequestList(new SaePidCommandList(new SaePidCommand[] { new SupportedPIDsCommand(mDevice, Types.PID_SUPPORTED_PIDS_SET2) })); 
						} else {
							// No more PIDs...mark as got'em
							mCaughtSupportedPIDs = true;
						}
						break;
					case Types.PID_SUPPORTED_PIDS_SET2:
						VehicleData.addSupportedPIDs(msg.getSupportedPIDs());
						if (msg.supportsAdditionalPids()) {
							showProgress(R.string.dongle_pid_query3);
							mDevice.sendPIDRequestList(new SaePidCommandList(new SaePidCommand[] { new SupportedPIDsCommand(mDevice, Types.PID_SUPPORTED_PIDS_SET3) })); 
						} else {
							// No more PIDs...mark as got'em
							mCaughtSupportedPIDs = true;
						}
						break;
					case Types.PID_SUPPORTED_PIDS_SET3:
						// No more PIDs...mark as got'em
						VehicleData.addSupportedPIDs(msg.getSupportedPIDs());
						mCaughtSupportedPIDs = true;
						break;
					}
				} catch (IOException e) {
					e.printStackTrace();
					flashError(e.getMessage(), 1000);
				}
				// Once all sets are in, progress is hidden and the airflow mode is chosen. The
				// preference connected.before records that a full connection has been made.
				if (mCaughtSupportedPIDs) {			
					showProgress(null);

					try {
						FuelConsumption.AirflowCalcMode calcMode = FuelConsumption.pickAirflowRateCalcMode(mDevice);
						android.util.Log.v(TAG, "FuelConsumption calc mode is " + calcMode.name());

						// Remember that a connection has been made before.
						SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MechMain.this);
						prefs.edit().putBoolean("connected.before", true).commit();
					} catch (IOException e) {
						e.printStackTrace();
						flashError(e.getMessage(), 500);
					}
				}
			}			
		}

		@Override
		public void onProtocolScanFailure(ProtocolScanFailure event) {
			showProgress(null);
			showDialog(AppConstants.DLG_PROTOCOL_SCAN_FAILED);
		}

		@Override
		public void onDeviceStatus(DeviceStatusResponse status) {				
			android.util.Log.v(TAG, "onDeviceStatus(): status=" + status);
			// System mode goes straight to querying PIDs and three status values; initial setup
			// mode needs a protocol scan first. Any other mode is only logged.
			switch (status.getDeviceMode()) {
			case DeviceStatusResponse.MODE_SYSTEM: // System mode
				android.util.Log.v(TAG, "Device is in System mode. Stand by for PIDs.");
				android.util.Log.v(TAG, "OBD Protocol=" + mDevice.getObdProtocol());
				try {
					showProgress(R.string.dongle_pid_query);
					// This list requests the first supported-PID set, monitor status, fuel system
					// status and secondary air status in one request.
					mDevice.sendPIDRequestList(new SaePidCommandList(new SaePidCommand[] { new SupportedPIDsCommand(mDevice),
							new SaePidCommand(mDevice.getEcuAddress(), Types.SID_CURRENT_INFO, Types.PID_MONITOR_STATUS_SINCE_DTC_CLEAR),
							new SaePidCommand(mDevice.getEcuAddress(), Types.SID_CURRENT_INFO, Types.PID_FUEL_SYSTEM_STATUS),
							new SaePidCommand(mDevice.getEcuAddress(), Types.SID_CURRENT_INFO, Types.PID_CMD_SECONDARY_AIR_STATUS) }));
				} catch (Exception e) {
					e.printStackTrace();
				} 
				break;
			case DeviceStatusResponse.MODE_INITIAL_SETUP: // Initial setup mode
				android.util.Log.v(TAG, "Device is in Initial setup mode");
				try {
					showProgress(R.string.dongle_proto_scan);
					// A successful scan is handled by onProtocolScanSuccess; cancelling the
					// progress dialog in the PROTO_SCAN state aborts it.
					mDevice.startProtocolScan();
				} catch (Exception e) {
					e.printStackTrace();
					showProgress(null);
					flashError(e.getMessage(), 400);
				}
				break;
			}
		}

		@Override
		public void onCommandResponse(HdCommandResponse response) {
			android.util.Log.v(TAG, String.format("onCommandResponse(): packetId=%d resultCode=%d", 
					response.getPacketId(), response.getResultCode()));
			// A result code of 0 is success. A non-zero known code only flashes an error. An
			// unknown code is treated as a broken link: the app disconnects and dialog
			// DLG_CONNECTION_ERROR offers a reconnect.
			if (response.getResultCode() != 0) {
				int code = response.getResultCode();
				if (Types.isKnownCmdResult(code)) {
					flashError(mContext.getString(
							R.string.command_failed_fmt, 
							code, 
							Types.cmdResultToString(code)),						
							500);
				} else {
					flashError(mContext.getString(
							R.string.command_failed_fmt, 
							code, 
							Types.cmdResultToString(code)),						
							800);
					// Disconnecting before the dialog leaves the device idle, so the Reconnect
					// button can start a clean search.
					mDevice.disconnect();
					showDialog(AppConstants.DLG_CONNECTION_ERROR);
				}
			}
		}		
	};

	/**
	 * Vehicle data listener, attached in onResume and removed in onPause.
	 */
	final EcoRouteDevice.VehicleDataListener mVehicleListener = new EcoRouteDevice.VehicleDataListener() {		

		@Override
		public void onVehicleData(VehicleData data) {
			// Each vehicle data event clears the flag, so a later supported-PID reply is processed
			// again rather than ignored.
			mCaughtSupportedPIDs = false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		// The custom title feature must be requested before setContentView, and the title layout
		// is set after it, as Android requires.
		super.onCreate(savedInstanceState);
		android.util.Log.v(TAG, "onCreate()");

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main_tab);

		// Per-activity window title
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		// Various animations
		mFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		mFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

		// Save various views 
		mErrorBar = findViewById(R.id.errorBar);
		mErrorBarText = (TextView)findViewById(R.id.errorBarText);
		mProgressView = findViewById(R.id.progressView);
		mProgressText = (TextView)findViewById(R.id.progressText);
		mTripStartStopButton = (Button)findViewById(R.id.trip_start_stop);
		mHdButton = (Button)findViewById(R.id.hd_button);

		// Popup showing intro tips. 
		mIntroPopupWindow = new IntroScreenPopupWindow(mErrorBar);

		// Listen to button clicks.
		mTripStartStopButton.setOnClickListener(this);
		mHdButton.setOnClickListener(this);	
		// A long press opens the rescan/connect/disconnect/more-info popup, whose button clicks
		// come back to onClick below.
		mHdButton.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				new HdPopupWindow(v, MechMain.this).showLikePopDownMenu();
				return true;
			}
		});

		mTabHost = getTabHost();

		// Monitor vehicle changes. 
		MechanicApp app = MechanicApp.getInstance();		
		// Keeps the title bar in step with the chosen vehicle; onResume also sets it, since this
		// listener only fires on change.
		app.setVehicleChangedListener(new MechanicApp.VehicleChangedListener() {				
			@Override
			public void onVehicleChanged(UserVehicle vehicle) {
				setTitle(getString(R.string.app_name_vehicle_format, vehicle.getName()));				
			}
		});

		mDevice = app.getEcoRouteDevice();
		mDevice.setMainActivity(this);
		// These two listeners stay attached until onDestroy, unlike the vehicle listener, which
		// follows onResume/onPause.
		mDevice.addConnectionListener(mConnectionListener);
		mDevice.setEcoRouteListener(mEcoRouteListener);

		/**
		 * Restore state...
		 */
		boolean connected = false;
		// After recreation, the Bluetooth request guard, the connection flag, the sought flag and
		// the trip state come back from the bundle.
		if (savedInstanceState != null) {
			mRequestingBluetooth = savedInstanceState.getBoolean(STATE_REQUESTING_BLUETOOTH);
			connected = savedInstanceState.getBoolean(STATE_CONNECTED);
			mDeviceAlreadySought = savedInstanceState.getBoolean(STATE_SOUGHT);
			MechanicApp.getInstance().setTripActive(savedInstanceState.getBoolean(STATE_TRIP_ACTIVE));
		}	

		/** 
		 * Unless we were connected before, initialize
		 * the Gauge codec resources.
		 */
		if (!connected) {
			// Gauge resources are loaded into the device only when no connection existed, so a
			// live connection keeps its resources across recreation.
			initVehicleResources();
		}

		if (mTabHost == null) {
			throw new IllegalStateException("Unable to find tab host");
		}
		mTabHost.setOnTabChangedListener(this);
		setupTabs();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MechMain.this);
		// The listener is held in a field because SharedPreferences keeps only weak references to
		// registered listeners.
		prefs.registerOnSharedPreferenceChangeListener(mPrefChangeListener);
		boolean keep = prefs.getBoolean("keep.screen.on", true);
		mTripStartStopButton.setKeepScreenOn(keep);
		// Recreation never replays the intro text; mShowWarning for that case is restored later in
		// onRestoreInstanceState.
		if (savedInstanceState == null) {
			mShowWarning = prefs.getBoolean("show.warning", true);
			mShowIntroText = prefs.getBoolean("show.tips", true);
		} else {
			mShowIntroText = false;
		}
	}	

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		// Runs after onCreate and before onResume, so the restored mShowWarning decides whether
		// onResume shows the warning again.
		super.onRestoreInstanceState(state);
		mShowWarning = state.getBoolean(STATE_SHOW_WARNING);
		mProgressMessage = state.getString(STATE_PROGRESS_MESSAGE);
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.setMessage(mProgressMessage);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		android.util.Log.v(TAG, "onSaveInstanceState()");
		outState.putBoolean(STATE_SOUGHT, mDeviceAlreadySought);
		// Only the connected flag is read back (in onCreate); it decides whether gauge resources
		// are reloaded.
		outState.putBoolean(STATE_CONNECTED, mDevice.isConnected());
		outState.putBoolean(STATE_TRIP_ACTIVE, MechanicApp.getInstance().isTripActive());
		outState.putBoolean(STATE_SHOWING_PROGRESS, mProgressDialog != null && mProgressDialog.isShowing());
		outState.putBoolean(STATE_REQUESTING_BLUETOOTH, mRequestingBluetooth);
		outState.putBoolean(STATE_SHOW_WARNING, mShowWarning);
		outState.putString(STATE_PROGRESS_MESSAGE, mProgressMessage);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		// Example, fresh start with warning on and tips on: the warning dialog shows, the intro
		// broadcast is posted, and no search starts. The intro receiver then marks the device as
		// sought. With both prefs off, no connection and auto.connect on, a search starts at once.
		android.util.Log.v(TAG, "onResume()");
		super.onResume();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		mDevice.addVehicleDataListener(mVehicleListener);
		MechanicApp.getInstance().getCurrentTrip().addListener(this);

		UserVehicle vehicle = MechanicApp.getInstance().getVehicle();		
		setTitle(getString(R.string.app_name_vehicle_format, vehicle.getName()));

		setTripButtonStyle(MechanicApp.getInstance().isTripActive());

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		// Both receivers are registered here and removed in onPause, so broadcasts are handled
		// only while the activity is in the foreground.
		registerReceiver(mPairingRequestReceiver, intentFilter);

		intentFilter = new IntentFilter();
		intentFilter.addAction("com.garmin.android.internal.ACTION_INTRO_TEXT");
		registerReceiver(mIntroTextReceiver, intentFilter);

		// Re-applied on each resume so a locale change while paused is picked up in auto mode.
		pickLanguageMode(prefs.getString("display.mode", "auto"));

		if (mShowWarning) {
			showDialog(AppConstants.DLG_STARTUP_WARNING);
		}

		if (mShowIntroText) {
			mShowIntroText = false;
			// The broadcast is posted 100 ms later, giving the window time to attach before the
			// popup anchors on the error bar.
			mErrorBar.postDelayed(new Runnable() {
				@Override
				public void run() {
					sendBroadcast(new Intent("com.garmin.android.internal.ACTION_INTRO_TEXT").putExtra(
							"extra.resid", 
							R.string.main_intro_text));						
				}
			}, 100);							
		}	

		// Don't search if we've already sought the device.		
		else if (mDeviceAlreadySought) {		
			if (mDevice.isConnected()) {				
				// We're returning from somewhere else in the app...
				mHdButton.setEnabled(true);
				mHdButton.setText(R.string.disconnect_button);
			}						
		} 
		/**
		 * If already connected we need to pick up the pieces.
		 */
		else if (mDevice.isConnected()) {
			mHdButton.setEnabled(true);
			mHdButton.setText(R.string.disconnect_button);
		}
		/** 
		 * If necessary, try searching...		
		 */
		else if (prefs.getBoolean("auto.connect", true) && !mShowWarning) {
			// With the warning showing, no automatic search starts; the device is marked sought
			// instead, so later resumes do not search either.
			mDevice.startDeviceSearch();
		} else {
			mDeviceAlreadySought = true; // Pretend we sought it...
		}
	}

	@Override 
	protected void onPause() {
		android.util.Log.v(TAG, "onPause()");
		super.onPause();	

		// Mirrors the registrations in onResume; leaving one out would make unregisterReceiver
		// throw or leak a listener.
		mDevice.removeVehicleDataListener(mVehicleListener);
		MechanicApp.getInstance().getCurrentTrip().removeListener(this);
		// The progress dialog is a managed dialog. Dropping the reference means showProgress only
		// updates its text after onCreateDialog(DLG_PROGRESS) builds a new one; onPrepareDialog
		// still applies mProgressMessage.
		mProgressDialog = null;

		unregisterReceiver(mPairingRequestReceiver);
		unregisterReceiver(mIntroTextReceiver);

		if (mIntroPopupWindow.isVisible()) {
			mIntroPopupWindow.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		android.util.Log.v(TAG, "onDestroy()");
		super.onDestroy();	
		// During recreation a newer instance may already have registered itself, so the reference
		// is cleared only if it still points here.
		if (mDevice.getMainActivity() == this) {
			mDevice.setMainActivity(null);
		}
		mDevice.removeConnectionListener(mConnectionListener);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MechMain.this);
		prefs.unregisterOnSharedPreferenceChangeListener(mPrefChangeListener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		

		// Item ids reuse the title string resource ids; onPrepareOptionsMenu and
		// onOptionsItemSelected look items up by those ids.
		int order = 0;
		menu.add(0, R.string.menu_send_logs, order++, R.string.menu_send_logs)
		.setIcon(R.drawable.ic_menu_archive);

		menu.add(0, R.string.menu_gauges, order++, R.string.menu_gauges)
		.setIcon(android.R.drawable.ic_menu_recent_history);
		
		menu.add(0, R.string.menu_trips, order++, R.string.menu_trips)
		.setIcon(android.R.drawable.ic_menu_agenda);

		menu.add(0, R.string.menu_accel_run, order++, R.string.menu_accel_run)
		.setIcon(android.R.drawable.ic_menu_upload);

		menu.add(0, R.string.menu_skidpad, order++, R.string.menu_skidpad)
		.setIcon(android.R.drawable.ic_menu_rotate);

		menu.add(0, R.string.menu_vehicle_diag, order++, R.string.menu_vehicle_diag)
		.setIcon(android.R.drawable.ic_menu_view);

		menu.add(0, R.string.menu_settings, order++, R.string.menu_settings)
		.setIcon(android.R.drawable.ic_menu_preferences);
		
		menu.add(0, R.string.menu_about, order++, R.string.menu_about)
		.setIcon(android.R.drawable.ic_menu_info_details);

		menu.add(0, R.string.menu_tests_activity, order++, R.string.menu_tests_activity)
		.setIcon(android.R.drawable.ic_menu_manage);

		return super.onCreateOptionsMenu(menu);
	}

	@Override 
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Gauge selection needs the gauges tab and a connection; acceleration runs and diagnostics
		// need only a connection.
		boolean isGaugesTab = mTabHost.getCurrentTabTag().equals("gauges");
		menu.findItem(R.string.menu_gauges).setEnabled(isGaugesTab && mDevice.isConnected());
		menu.findItem(R.string.menu_accel_run).setEnabled(mDevice.isConnected());		
		menu.findItem(R.string.menu_vehicle_diag).setEnabled(mDevice.isConnected());		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retvalue;

		switch (item.getItemId()) {		
		
		case R.string.menu_send_logs: {
			showDialog(AppConstants.DLG_SEND_LOGS);
			retvalue = true;
		}
		break;

		case R.string.menu_settings: {
			startActivity(new Intent(this, Preferences.class));
			retvalue = true;
		}
		break;

		case R.string.menu_gauges:
			// The gauge picker is requested only when the device is active; the item is consumed
			// either way.
			if (mDevice.isActive()) {
				mDevice.requestUserGaugeSelection();				
			}			
			retvalue = true;
			break;

		case R.string.menu_accel_run: 
			startActivity(new Intent(this, AccelerationRunActivity.class));
			retvalue = true;
			break;

		case R.string.menu_skidpad: 
			startActivity(new Intent(this, SkidpadActivity.class));
			retvalue = true;
			break;
					
		case R.string.menu_trips: {
			startActivity(new Intent(this, TripListActivity.class));
			retvalue = true;
		}
		break;

		case R.string.menu_vehicle_diag: {
			// Launch the Vehicle Diag activity.
			startActivity(new Intent(this, VehicleDiagActivity.class)); 
			retvalue = true;
		}
		break;
		
		case R.string.menu_about: {
			startActivity(new Intent(this, AboutActivity.class));
			retvalue = true;
		}
		break;

		case R.string.menu_tests_activity: {
			startActivity(new Intent(this, TestRootActivity.class));
			retvalue = true;
		}
		break;

		default:
			retvalue = super.onOptionsItemSelected(item);
		}
		return retvalue;
	}


	@Override
	public void onClick(View view) {
		// Handles this activity's two buttons and the HD popup's buttons, which HdPopupWindow
		// forwards here.
		switch (view.getId()) {
		case R.id.hd_rescan: 
			mDevice.startDeviceSearch();
			break;

		case R.id.hd_connect:
			if (mAccessory != null) {
				mDevice.connectTo(mAccessory);
			} else {
				// With no known dongle, the sought flag is cleared before a new search.
				mDeviceAlreadySought = false; 
				mDevice.startDeviceSearch();
			}
			break;			

		case R.id.hd_disconnect: {
			mMeantToDisconnect = true;
			mDevice.disconnect();
		}
		break;

		case R.id.hd_tell_more: {				
			onTellMeMore();
		}
		break;

		case R.id.hd_button:
			// Connected...simple action is a disconnect.
			if (mDevice.isConnected()) {										 
				// The button stays disabled until onConnectionLost re-enables it 800 ms after the
				// drop.
				view.setEnabled(false);
				mMeantToDisconnect = true; 
				mDevice.disconnect();
			} 
			// Start out normally with a search....
			else {
				mDevice.startDeviceSearch();
			}
			break;

		case R.id.trip_start_stop: {
			MechanicApp app = MechanicApp.getInstance();
			if (app.isTripActive()) {
				try {
					app.stopTrip();
				} catch (Exception e) {
					e.printStackTrace();
					flashError(e.getMessage(), REQUEST_STATUS_DELAY);
				}
			} else {
				try {
					// The trip button stays disabled until a trip callback calls
					// setTripButtonStyle or re-enables it on abort or error.
					mTripStartStopButton.setEnabled(false);
					app.startTrip();
				} catch (Exception e) {
					e.printStackTrace();
					flashError(e.getMessage(), REQUEST_STATUS_DELAY);
				}
			}
		}
		break;
		}
	}


	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showDialog, unlike onCreateDialog, so the progress text is refreshed each
		// time.
		switch (id) {

		case AppConstants.DLG_PROGRESS: 
			((ProgressDialog)dialog).setMessage(mProgressMessage);
			break;

		default:
			break;
		}
		super.onPrepareDialog(id, dialog);
	}


	/**
	 * The background task gathers logs into a file. Progress shows on start and follows the first
	 * string of each update, then hides on completion. The file is offered through an ACTION_SEND
	 * chooser as a file URI. A null or missing file goes to the same error path as a task failure.
	 */
	protected void onSendLogs() {
		new CollectLogTask(this) {
			@Override
			protected void onPostExecute(File result) {
				showProgress(null);
				// Launch email client.
				if (result != null && result.exists()) {
					try {
						Uri uri = Uri.parse(result.toURI().toString());
						String body = getString(R.string.app_logs_email_body, getString(R.string.app_name), new Date().toString());
						Intent intent = new Intent(Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_logs_subject))
						.putExtra(Intent.EXTRA_TEXT, body)
						.putExtra(Intent.EXTRA_STREAM, uri); 
						startActivity(Intent.createChooser(intent, getString(R.string.app_logs_send_chooser_title)));
					} catch (Exception e) {
						android.util.Log.e(TAG, e.getMessage(), e);
						Toast.makeText(MechMain.this, getString(R.string.app_logs_send_error), Toast.LENGTH_LONG).show();
					}
				} else {
					onException(new Exception(getString(R.string.app_logs_send_error)));
				}
			}
			@Override
			protected void onException(final Throwable ex) {
				/**
				 * Just flash the exception message if somethings wrong... on the UI thread, as
				 * doInBackground's failure calls this from the worker thread.
				 */
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						flashError(ex.getMessage(), 6000);
					}
				});
			}
			@Override
			protected void onPreExecute() {
				showProgress(R.string.progress_gather_logs);
			}
			@Override
			protected void onProgressUpdate(String... elements) {
				showProgress(elements[0]);
			}				
		}.execute(new ArrayList[0]);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Android calls this only the first time an id is shown, until removeDialog, so button
		// changes made in a case body run only then. Per-show work belongs in onPrepareDialog.
		Dialog dlg;

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		switch (id) {

		case AppConstants.DLG_CONNECTION_ERROR: {
			/**
			 * A command failed with an unknown result. Invite the user to reconnect...
			 */
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_connection_error_title)
			.setMessage(R.string.dlg_connection_error_message)
			.setCancelable(false)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					mHdButton.setText(R.string.connect_button);
					mHdButton.setEnabled(true);
				}
			})

			.setPositiveButton(R.string.reconnect, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					mDevice.startDeviceSearch();
				}
			}).create();
		}
		break;

		case AppConstants.DLG_PROGRESS: {
			// Each dismiss removes dialog DLG_PROGRESS (see mProgressDismissListener), so every
			// show builds a fresh ProgressDialog and reassigns mProgressDialog. Cancelling it
			// aborts the device step in progress.
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setCancelable(true);
			mProgressDialog.setOnCancelListener(mProgressCancelListener);
			mProgressDialog.setOnDismissListener(mProgressDismissListener);
			mProgressDialog.setIndeterminate(true);
			dlg = mProgressDialog;
		}
		break;

		case AppConstants.DLG_EXIT_CONFIRM: {
			// The checkbox asking to turn Bluetooth off is attached only if this activity turned
			// Bluetooth on. Its last choice is saved under turn.bluetooth.off either way.
			final CheckBox cb = (CheckBox)getLayoutInflater().inflate(R.layout.bluetooth_on_display, null);
			cb.setChecked(prefs.getBoolean("turn.bluetooth.off", false));

			AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_exit_confirm_title)
			.setMessage(R.string.dlg_exit_confirm_message)
			.setCancelable(false)
			.setNegativeButton(R.string.no, null)		

			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					if (cb.isChecked()) {
						turnBluetoothOff();
					}						
					prefs.edit().putBoolean("turn.bluetooth.off", cb.isChecked()).commit();
					// onClose disconnects and sets mClosing before finish, so the resulting
					// connection loss flashes no error.
					onClose();
					finish();
				}
			});

			if (mBluetoothTurnedOn) {				
				builder.setView(cb);
			}
			dlg = builder.create();
		} 
		break;

		case AppConstants.DLG_FIND_DONGLE_FAILED: {
			mHdButton.setText(R.string.connect_button);
			mHdButton.setEnabled(true);

			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_find_dongle_failed_title)
			.setMessage(R.string.dlg_find_dongle_failed_message)
			.setCancelable(true)
			.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					// OK forgets the dongle; the other button opens the product page instead.
					mAccessory = null;
				}
			})
			.setPositiveButton(R.string.hdo_tell_more, new DialogInterface.OnClickListener() {					
				@Override
				public void onClick(DialogInterface dialog, int which) {	
					onTellMeMore();
				}
			})
			.create();
		}
		break;

		/**
		 * Connecting to the device failed. 
		 * Permit the user to try again....
		 */
		case AppConstants.DLG_CONNECT_FAILED: {
			mHdButton.setText(R.string.connect_button);
			mHdButton.setEnabled(true);
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_connect_failed_title)
			.setMessage(getString(R.string.dlg_connect_failed_message, getString(R.string.dongle_name)))
			.setCancelable(false)
			.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					mAccessory = null;
				}
			})
			.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					mRetryingConnection = true;
					mDevice.startDeviceSearch();
				}
			})
			.create();
		}		
		break;				

		case AppConstants.DLG_PROTOCOL_SCAN_FAILED: {
			mHdButton.setText(R.string.connect_button);
			mHdButton.setEnabled(true);
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_proto_scan_failed_title)
			.setMessage(R.string.dlg_proto_scan_failed_message)
			.setCancelable(false)

			.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dlg, int which) {
					// The dongle is forgotten, so the next Connect runs a new search and scan.
					mAccessory = null;
					mHdButton.setText(R.string.connect_button);	
					mHdButton.setEnabled(true);
				}
			}).create();
		}
		break;

		case AppConstants.DLG_GPS_ENABLE_PROMPT: {
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_gps_enable_title)
			.setMessage(R.string.dlg_gps_enable_message)
			.setCancelable(true)
			
			.setNegativeButton(R.string.no, null)		

			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// Request code REQ_ENABLE_LOCATIONS is handled in onActivityResult, which
					// re-checks the GPS provider.
					startActivityForResult(intent, AppConstants.REQ_ENABLE_LOCATIONS);
				}
			})
			.create();
		}
		break;


		case AppConstants.DLG_SEND_LOGS: {				
			/**
			 * Send debug logs...
			 */
			dlg = new AlertDialog.Builder(this)
			.setTitle(R.string.dlg_send_logs_title)
			.setMessage(R.string.dlg_send_logs_message)
			.setCancelable(true)
			.setNegativeButton(android.R.string.cancel, null)		
			.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					onSendLogs();
				}
			})
			.create();
		}		
		break;

		case AppConstants.DLG_STARTUP_WARNING: { // Show warnings
			// The warning layout is inflated into a ScrollView, so long text scrolls. Its own OK
			// and Cancel buttons replace dialog buttons.
			ScrollView view = new ScrollView(this);
			LayoutInflater inflater = getLayoutInflater();
			View content = inflater.inflate(R.layout.startup_warning, view);
			final CheckBox cb = (CheckBox)content.findViewById(R.id.checkbox);
			Button ok = (Button)content.findViewById(R.id.ok);
			Button cancel = (Button)content.findViewById(R.id.cancel);

			final AlertDialog warningDlg = new AlertDialog.Builder(this)
			.setTitle(R.string.startup_warning_title)
			.setView(view)
			.setCancelable(false)
			.create();

			View.OnClickListener listener = new View.OnClickListener() {				
				@Override
				public void onClick(View v) {

					// Either button clears the flag, so the warning is not shown again on this
					// activity's next resume.
					mShowWarning = false;

					switch (v.getId()) {
					
					case R.id.ok:				
						warningDlg.dismiss();
						// Only OK with the box ticked turns off show.warning, so the warning no
						// longer appears on later launches.
						if (cb.isChecked()) {
							prefs.edit().putBoolean("show.warning", false).commit();
						}
						break;

					case R.id.cancel:
						warningDlg.dismiss();
						MechMain.this.finish();
						break;
					}				
				}
			};

			ok.setOnClickListener(listener);
			cancel.setOnClickListener(listener);

			dlg = warningDlg;
		}
		break;

		default:
			dlg = super.onCreateDialog(id);
		break;
		} 
		return dlg;
	}

	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		// Every back key event, down and up alike, is consumed here. Default back handling never
		// finishes the activity; leaving goes through DLG_EXIT_CONFIRM.
		boolean retvalue = false;
		switch (event.getKeyCode()) {			

		case KeyEvent.KEYCODE_BACK:
			android.util.Log.v(TAG, "back key pressed");

			/** 
			 * If we hit back/key during trip start, abort the trip start.
			 */
			final Trip trip = MechanicApp.getInstance().getCurrentTrip();
			if (trip.isStarting()) {
				// Back during trip start aborts the start 200 ms later through the button's
				// message queue instead of opening the exit dialog.
				mHdButton.postDelayed(new Runnable() {						
					@Override
					public void run() {
						trip.abortStart();
					}
				}, 200);				
			} 
			else {
				showDialog(AppConstants.DLG_EXIT_CONFIRM);
			}
			retvalue = true;
			break;

		default:
			retvalue = super.dispatchKeyEvent(event);
		}
		return retvalue;
	}

	void onClose() {
		// mAccessory is cleared only when a connection existed; otherwise the found dongle is
		// kept.
		mClosing = true;
		if (mDevice.isConnected()) {
			mDevice.disconnect();
			mAccessory = null;
		}
	}

	@Override
	public void onTabChanged(String tag) {
		// A tag missing from mTabTitles gives null, which clears the subtitle text.
		setSubtitle(mTabTitles.get(tag));
	}

	void initVehicleResources() {
		try {
			// A load failure is only shown in the error bar; the device then has no gauge
			// resources.
			ArrayList<VehicleDataResource> resources = VehicleDataResource.loadFromXmlResource(this, R.xml.gauge_resources);		
			EcoRouteDevice.getInstance().initVehicleDataResources(resources);
		} catch (Exception e) {
			e.printStackTrace();
			flashError(e.getMessage(), 4000);
		}
	}	

	void setupTabs() {
		// Tags and order are trip, gauges, fuel.economy, vehicle.info. Tags must match the
		// mTabTitles keys, and onPrepareOptionsMenu checks for the gauges tag.
		mTabHost = getTabHost();

		if (mTabCount > 0) {
			// On a repeat call the host is moved to tab 0 and emptied before the tabs are added
			// again.
			mTabHost.setCurrentTab(0);
			mTabHost.clearAllTabs();
		}
		mTabCount = 0;

		// setup() must be called before adding tabs.
		mTabHost.setup();

		mTabTitles.clear();
		mTabTitles.put("trip", getString(R.string.tab_trip));
		mTabTitles.put("fuel.economy", getString(R.string.tab_fuel_economy));
		mTabTitles.put("gauges", getString(R.string.tab_gauges));
		mTabTitles.put("vehicle.info", getString(R.string.tab_vehicle));

		LayoutInflater inflater = LayoutInflater.from(this);
		View tripIndicator = inflater.inflate(R.layout.tab, null);
		View fuelIndicator = inflater.inflate(R.layout.tab, null);
		View vehicleIndicator = inflater.inflate(R.layout.tab, null);
		ImageView tripIcon = (ImageView)tripIndicator.findViewById(R.id.tab_image);
		ImageView fuelIcon = (ImageView)fuelIndicator.findViewById(R.id.tab_image);
		ImageView vehicleIcon = (ImageView)vehicleIndicator.findViewById(R.id.tab_image);

		tripIcon.setImageResource(R.drawable.tab_trip_icon);
		fuelIcon.setImageResource(R.drawable.tab_fuel_icon);
		vehicleIcon.setImageResource(R.drawable.tab_vehicles_icon);

		mTabHost.addTab(mTabHost.newTabSpec("trip").setIndicator(tripIndicator).setContent(
				new Intent(this, TripStatsTab.class)));
		mTabCount++;

		View gaugesIndicator = inflater.inflate(R.layout.tab, null);
		ImageView gaugesIcon = (ImageView)gaugesIndicator.findViewById(R.id.tab_image);
		gaugesIcon.setImageResource(R.drawable.tab_gauges_icon);
		// Gauges is the second tab, so its indicator is built here. fuelIndicator and
		// vehicleIndicator go to fuel economy and vehicle info below.
		mTabHost.addTab(mTabHost.newTabSpec("gauges").setIndicator(gaugesIndicator).setContent(
				new Intent(this, GaugesTab.class)));
		mTabCount++;

		mTabHost.addTab(mTabHost.newTabSpec("fuel.economy").setIndicator(fuelIndicator).setContent(
				new Intent(this, FuelEconomyTab.class)));
		mTabCount++;

		mTabHost.addTab(mTabHost.newTabSpec("vehicle.info").setIndicator(vehicleIndicator).setContent(
				new Intent(this, VehicleInfoTab.class)));
		mTabCount++;			
	}

	@Override
	public void onTripStart(Trip trip) {
		// A running or reset trip shows the Stop style; the HD button, disabled while the trip
		// started, is usable again.
		setTripButtonStyle(true); 
		mHdButton.setEnabled(true);
	}

	@Override
	public void onTripStop(Trip trip) { 
		setTripButtonStyle(false);		
	}

	@Override
	public void onTripReset(Trip trip) {
		setTripButtonStyle(true); 
	}

	@Override
	public void onTripStopTimeUpdate(Trip trip, long seconds) {
	}

	@Override
	public void onTripTimeUpdate(Trip trip, long seconds) {
	}

	@Override
	public void onTripInitAbort(Trip trip) {
		android.util.Log.v(TAG, "onTripInitAbort()");
		// Start aborted: the overlay is hidden and both buttons are enabled again.
		flashProgress(null);
		mTripStartStopButton.setEnabled(true);
		mHdButton.setEnabled(true);
	}

	@Override
	public void onTripInitError(Trip trip, String message) {		
		android.util.Log.v(TAG, "onTripInitError(): message=" + message);
		// Without a device connection the start failure is taken as a missing location source, and
		// the user is asked to open location settings.
		showProgress(null);
		mHdButton.setEnabled(true);
		mTripStartStopButton.setEnabled(true);

		// Request GPS enable....
		if (!mDevice.isConnected()) {
			showDialog(AppConstants.DLG_GPS_ENABLE_PROMPT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case AppConstants.REQ_ENABLE_BLUETOOTH: {
			// The request guard is cleared on any result so a later onRequestBluetoothEnable can
			// ask again. A refusal marks the device sought, so onResume does not retry.
			mRequestingBluetooth = false;
			if (resultCode == Activity.RESULT_OK) {
				android.util.Log.v(TAG, "Bluetooth turned on");
				mBluetoothTurnedOn = true;
				mDevice.startDeviceSearch();
			} else {
				android.util.Log.v(TAG, "Bluetooth NOT turned on");
				mDeviceAlreadySought = true;
			}
		}
		break;

		case AppConstants.REQ_ENABLE_LOCATIONS: { // Turn on GPS...
			// Only the cancelled result is handled. The trip button is enabled only if the GPS
			// provider is now on.
			if (resultCode == Activity.RESULT_CANCELED) {
				LocationManager mgr = (LocationManager)getSystemService(LOCATION_SERVICE);
				if (!mDevice.isConnected()) {
					mTripStartStopButton.setEnabled(mgr.isProviderEnabled(LocationManager.GPS_PROVIDER));
				} else {
					android.util.Log.w(TAG, "Strange: Just returned from GPS enablement activity, but device is connected. Should not arrive here!");
				}
			}
		}
		break;		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onTripInitStart(Trip trip, String message) {
		android.util.Log.v(TAG, "onTripInitStart()");
		// The overlay shows the start message until the first ground speed update or an abort
		// hides it.
		flashProgress(message);
		mHdButton.setEnabled(false);
	}

	@Override
	public void onGroundSpeedUpdate(Trip trip, float speed) {	
		// When we get the speed, we can remove the progress screen.
		flashProgress(null);
	}

	@Override
	public void onTripMovementStopped(Trip trip) {
	}

	@Override
	public void onTripMovementResumed(Trip trip) {
	}
	
	@Override
	public void onAccelerationChange(Trip trip, float ftPerSec, float ftPerSec2) {
	}

	@Override
	public void onFuelEconomyUpdate(Trip trip, FuelEconomy.Sample sample) {
	}

	@Override
	public void onTripHistoryItem(Trip.HistoryItem item) {
	}


	@Override
	public void onTripRecordStatusChange(Trip trip, boolean recording) {
		// The light view may be missing from the layout, in which case the update is skipped.
		ImageView lightView = (ImageView)findViewById(R.id.recording_light);
		if (lightView != null) {
			lightView.setImageResource(recording ? R.drawable.rec_light_on : R.drawable.rec_light_off);
		}
	}

	/**
	 * Shows the title in the custom title bar, if present.
	 * @param title
	 */
	@Override
	public void setTitle(CharSequence title) {
		// Writes into the custom title layout when present; otherwise falls back to the window
		// title.
		TextView text = (TextView)findViewById(R.id.title);
		if (text != null) {
			text.setText(title);
		} else {
			super.setTitle(title);
		}
	}

	private void setSubtitle(CharSequence title) {
		// Unlike setTitle, there is no fallback; without the subtitle view the text is dropped.
		TextView text = (TextView)findViewById(R.id.subtitle);
		if (text != null) {
			text.setText(title);
		}
	}

	/**
	 * Resolves the string resource and passes it to the CharSequence form.
	 */
	void showProgress(int stringId) {
		showProgress(getString(stringId));
	}

	/**
	 * A null message hides the progress dialog. dismissDialog throws when dialog DLG_PROGRESS was
	 * never shown, which is ignored below.
	 */
	void showProgress(CharSequence message) {
		mProgressMessage = message != null ? message.toString() : null;
		android.util.Log.v(TAG, "showProgress(): message=" + message);
		if (message != null) {
			// A dialog already showing gets the new text here; a new one receives it in
			// onPrepareDialog through mProgressMessage.
			if (mProgressDialog != null) {
				mProgressDialog.setMessage(mProgressMessage);
			}
			showDialog(AppConstants.DLG_PROGRESS);
		} else {
			try {
				dismissDialog(AppConstants.DLG_PROGRESS);
			} catch (Throwable t) {
				// No dialog: might not be created yet.
			}
		}
	}

	private void onTellMeMore() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ecoroute_product_url)));
		startActivity(intent);
	}

	private void setTripButtonStyle(boolean start) {
		// true means a trip is running, so the button offers Stop in red; false offers Start in
		// green. The button is always enabled.
		int textId = R.string.trip_start_button;
		int resId = R.drawable.green_pushbutton;
		if (start) {
			textId = R.string.trip_stop_button;
			resId = R.drawable.red_pushbutton;
		} 
		mTripStartStopButton.setEnabled(true);
		mTripStartStopButton.setText(textId);
		mTripStartStopButton.setBackgroundResource(resId);
	}

	/**
	 * Shows the progress view with the text, or hides it if the text is null.
	 * @param text
	 */
	void flashProgress(String text) {
		boolean visible = text != null;
		boolean shown = mProgressView.isShown();
		Animation anim = text != null ? mFadeIn : mFadeOut;
		mProgressText.setText(text != null ? text : "");	
		// The animation runs only when visibility changes. Two non-null texts in a row just swap
		// the text.
		if (visible != shown) {
			Animate.showView(mProgressView, anim, visible);
		}
	}

	/**
	 * Sets the error bar text; the fadeOut value appears only in the log line.
	 */
	void flashError(final String text, long fadeOut) {
		android.util.Log.v(TAG, String.format("flashError(): text=%s fadeOut=%d", text, fadeOut));
		mErrorBarText.setText(text);
	}

	/**
	 * Popup anchored on the HD button. Its buttons are enabled from the connection state, and each
	 * click is forwarded to the listener before the popup closes.
	 */
	class HdPopupWindow extends QuickActionPopupWindow implements View.OnClickListener {

		private View.OnClickListener mListener;
		public HdPopupWindow(View anchorView, View.OnClickListener listener) {
			super(anchorView);
			mListener = listener;			
		}

		@Override
		protected void onCreate() {
			super.onCreate();
			LayoutInflater inflater = (LayoutInflater)mAnchorView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ViewGroup root = (ViewGroup)inflater.inflate(R.layout.hd_options_popup, null);
			// Only direct children are checked; Buttons nested deeper or non-Button children get
			// no state or listener.
			int count = root.getChildCount();
			for (int i = 0; i < count; i++) {
				View child = root.getChildAt(i);
				if (child instanceof Button) {
					Button button = (Button)child;
					setupChild(button);
					button.setOnClickListener(this);
				}
			}
			setContentView(root);
		}

		@Override
		public void onClick(View v) {	
			// Let the parent handle the click.
			mListener.onClick(v);
			dismiss();
		}

		/**
		 * Enables the option buttons according to the connection state.
		 * @param button
		 */
		void setupChild(View button) {		
			switch (button.getId()) {			
			case R.id.hd_rescan:
				button.setEnabled(!mDevice.isConnected());
				break;
			case R.id.hd_connect: 
				// Connect needs a known dongle as well as no connection; Rescan needs only no
				// connection.
				button.setEnabled(mAccessory != null && !mDevice.isConnected());
				break;
			case R.id.hd_disconnect:
				button.setEnabled(mDevice.isConnected());
				break;				
			default:
				button.setEnabled(true);
				break;
			}				
		}
	}

	// Answers Bluetooth pairing requests with the dongle's PIN.
	final BroadcastReceiver mPairingRequestReceiver = new BroadcastReceiver() {		

		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays true when the intent carries no device or any reflective step throws; the user
			// then gets a toast asking to pair by hand.
			boolean failed = true;			
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device != null && !device.equals(mAccessory)) {
				// Pairing requests from other devices are left to the system.
				return;
			}
			if (device != null) {
				try {
					// Both methods are looked up by reflection at runtime; a missing method throws
					// and falls to the catch below.
					Method convertPinToBytes = BluetoothDevice.class.getMethod("convertPinToBytes", String.class);
					byte[] pinBytes = (byte[])convertPinToBytes.invoke(null, "1234");
				    Method setPin = BluetoothDevice.class.getMethod("setPin", byte[].class);
				    setPin.invoke(device, pinBytes); 
				    
				    // Remove the system's pairing notification. 
				    NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				    manager.cancel(android.R.drawable.stat_sys_data_bluetooth);
				    failed = false;
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			if (failed) {
				Toast.makeText(context, R.string.pairing_request_prompt, Toast.LENGTH_LONG).show();
			}
		}
	};

	final DialogInterface.OnDismissListener mProgressDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog){
			// Removing the dialog on every dismiss makes the next showProgress build a new
			// ProgressDialog through onCreateDialog.
			MechMain.this.removeDialog(AppConstants.DLG_PROGRESS);
		}
	};

	final DialogInterface.OnCancelListener mProgressCancelListener = new DialogInterface.OnCancelListener() {
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling undoes the step matching the device state and resets the HD button; in
			// any other state the cancel only closes the dialog.
			switch (mDevice.getState()) {
			case CONNECTING:
				mDevice.cancelConnection();
				mHdButton.setText(R.string.connect_button);				
				mHdButton.setEnabled(true);
				break;

			case DISCOVERING: 
				mDevice.cancelDeviceSearch();
				mHdButton.setText(R.string.connect_button);				
				mHdButton.setEnabled(true);
				break;

			case PROTO_SCAN:
				// Abort the ongoing protocol scan...
				try {
					mDevice.abortProtocolScan();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mHdButton.setText(R.string.connect_button);
				mHdButton.setEnabled(true);
				break;
			}
		}
	};

	private void turnBluetoothOff() {
		// Bluetooth is turned off only if this activity turned it on.
		if (mBluetoothTurnedOn) {
			mDevice.turnBluetoothOff();
		}
	}

	final SharedPreferences.OnSharedPreferenceChangeListener mPrefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {			

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// Registered in onCreate; it mirrors the two preferences applied there and in
			// onResume, so changes in Preferences take effect at once.
			if ("keep.screen.on".equals(key)) {
				boolean keep = prefs.getBoolean(key, true);
				mTripStartStopButton.setKeepScreenOn(keep);
			} else if ("display.mode".equals(key)) {
				pickLanguageMode(prefs.getString(key, "auto"));
			}
		}
	};

	private void pickLanguageMode(String mode) {
		// In auto mode, only the language is compared. Example: a British English locale has
		// language en and gives IMPERIAL; fr gives METRIC.
		if ("metric".equals(mode)) { 
			VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
		} else if ("imperial".equals(mode)) {
			VehicleData.languageMode = VehicleData.LanguageMode.IMPERIAL;
		} else {

			/**
			 * Determine languageMode from the current locale.		 
			 */							
			Locale current = Locale.getDefault();
			android.util.Log.v(TAG, String.format("Current locale is %s, english is %s", current.getLanguage(), 
					Locale.ENGLISH.getLanguage()));
			if (current.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
				VehicleData.languageMode = VehicleData.LanguageMode.IMPERIAL;
			}  else {
				VehicleData.languageMode = VehicleData.LanguageMode.METRIC;
			}
		}
		android.util.Log.v(TAG, "Language mode is " + VehicleData.languageMode.name());
	}

	// Catch new "intro text" requests.
	final BroadcastReceiver mIntroTextReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			if ("com.garmin.android.internal.ACTION_INTRO_TEXT".equals(action)) {

				/**
				 * Only show these if the user wants them....
				 */
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MechMain.this);
				boolean show = prefs.getBoolean("show.tips", true);

				if (show) {
					/**
					 * Don't start an automatic device search after showing tips.
					 */
					mDeviceAlreadySought = true;
					IntroScreenPopupWindow popup = mIntroPopupWindow;
					popup.showLikePopDownMenu();
					// A literal message wins over a resource id. With neither extra, the popup
					// opened above is closed again at once.
					String message = intent.getStringExtra("extra.message");
					if (message != null) {
						popup.setText(message);
					}
					else {
						int resid = intent.getIntExtra("extra.resid", -1);
						if (resid != -1) {
							popup.setText(resid);
						}
						else {
							popup.dismiss();
						}
					}
				}
			}
		}
	};
}
