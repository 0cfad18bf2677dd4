package com.garmin.android.apps.mech.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.garmin.android.apps.mech.BluetoothDiscoveryListener;
import com.garmin.android.apps.mech.MechanicApp;
import com.garmin.android.apps.mech.device.connection.ClientConnectThread;
import com.garmin.android.apps.mech.device.connection.ConnectionThread;
import com.garmin.android.apps.mech.device.request.SaePidCommand;
import com.garmin.android.apps.mech.device.request.SaePidCommandList;
import com.garmin.android.apps.mech.device.response.AbortScanResponse;
import com.garmin.android.apps.mech.device.response.AckResponse;
import com.garmin.android.apps.mech.device.response.DeviceResponse;
import com.garmin.android.apps.mech.device.response.DeviceStatusResponse;
import com.garmin.android.apps.mech.device.response.HdCommandResponse;
import com.garmin.android.apps.mech.device.response.NakResponse;
import com.garmin.android.apps.mech.device.response.ProductDataResponse;
import com.garmin.android.apps.mech.device.response.ProtocolScanFailure;
import com.garmin.android.apps.mech.device.response.ProtocolScanSuccess;
import com.garmin.android.apps.mech.device.response.SaeJ1979Event;
import com.garmin.android.apps.mech.device.util.PacketMaker;
import com.garmin.android.apps.mech.device.vehicle.ClearedDiagnosticCodes;
import com.garmin.android.apps.mech.device.vehicle.DTCStatus;
import com.garmin.android.apps.mech.device.vehicle.DiagnosticCodes;
import com.garmin.android.apps.mech.device.vehicle.FuelSystemStatus;
import com.garmin.android.apps.mech.device.vehicle.MultiPartVehicleData;
import com.garmin.android.apps.mech.device.vehicle.SecondaryAirStatus;
import com.garmin.android.apps.mech.device.vehicle.SupportedPIDs;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.device.vehicle.VehicleVin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This is the API for the ecoRoute HD accessory. clients should implement
 * the EcoRouteListener interface to get notification of device events.
 * 
 * Procedure:
 * 1) call onCreate(Context) to initialize this object
 * 2) call setEcoRouteListener, setLinkListener, etc.. to register for callbacks
 * 3) call setMainActivity to ensure that callbacks happen on the UI thread
 * 3) startDeviceSearch()
 * 4) onDiscovery
 *      onDeviceFound(..) - this happens for each device found in response to startDeviceSearch()
 *      onEcoRouteAccessoryFound(..) - this is the ecoRoute HD device
 *      onDiscoveryFinished(..) - discovery has finished
 * 5) onConnect
 *      onConnectStart() - connecting
 *      onConnectException(..) - thrown if there's a problem testing the socket
 *      onConnected() - you've reached the SPP (Serial Port Profile) layer and are ready to send/receive messages with the ecoRoute HD dongle.
 * 6) onProtocolScan - scanning for a communication link
 *      onProtocolScanFailure(..) - failure
 *      onProtocolScanSuccess(..) - you have a scan protocol and can proceed with requesting supported PIDs, etc..
 * 7) onConnectionLost(..) - called when the connection to the ecoRoute HD is lost
 * 
 * Asyncronous events:
 * onRawMessage(..) - a message has been received, optional callback.
 * onRequestBluetoothEnable() - the client should present a dialog asking the user to turn on Bluetooth
 * onDeviceShutdown() - the ecoRoute HD device is shutting down, the connection will be closed
 * onGaugesRequested() - user gauges have been requested, the MyGauges screen should be opened.
 */
public class EcoRouteDevice 
{
	private static final String TAG = EcoRouteDevice.class.getSimpleName();
	
	/**
	 * If your device doesn't supply a UUID then a default UUID will be used.
	 */
	private static final String MY_UUID = "00001101-0000-1000-8000-00805f9b34fb";
	
	private static final String DEVICE_FRIENDLY_NAME = "Garmin ecoRoute HD";
	private static final boolean LOGV = false;
	/**
	 * Milliseconds connectTo waits for the UUID broadcast before falling back to MY_UUID.
	 */
	private static final int DELAY = 8000;
	
	private static final int MSG_UUID_RECEIVER_CHECK = 101;
	
	private boolean mUuidBroadcastReceived;
	private Activity mMainActivity;
	private BluetoothAdapter mBluetoothAdapter;
	private ClientConnectThread mClientConnectThread = null;
	private ConnectionThread mConnectionThread = null;
	private boolean mCancelConnect = false;
	private BluetoothDevice mDongle;
	private State mState = State.DISCONNECTED;  
	private Context mContext;
	private static EcoRouteDevice sInstance = new EcoRouteDevice();
	private EcoRouteListener mEcoRouteListener;
	private LinkListener mLinkListener;
	private ArrayList<VehicleDataListener> mVehicleDataListeners;
	private ArrayList<DiagnosticCodeListener> mDiagListeners;
	private ArrayList<PIDSupportChangeListener> mPidSupportChangeListeners;
	private ArrayList<UserMessageListener> mUserMessageListeners;
	private RawMessageListener mRawMessageListener;
	private ProductDataResponse mProductData;
	private SaePidCommandList mActivePidCommandList;
	private VINListener mVINListener;
	private int mObdProtocol = -1;
	private int mExpectedDtcCount = 1;
	private boolean mSeekingBondedDevices = false;
	private DTCStatus mDtcStatus;
	private FuelSystemStatus mFuelSystemStatus;
	private SecondaryAirStatus mSecondaryAirStatus;
	
	/**
	 * Array containing all of the ECU addresses received. This list is built up as messages are received, and is not guaranteed to be accurate.
	 */	
	private final ArrayList<Integer> mReceivedEcuAddresses = new ArrayList<Integer>();
	
	/**
	 * The current ECU address of the engine.  This is used to skip messages from other ECU addresses such as transmissions.  
	 */
	private int mEngineEcuAddress = -1; 
	
	public static final EcoRouteDevice getInstance()
	{
		return sInstance;
	}
	
	/**
	 * removeBond is called by reflection. A null result, a non-boolean result or any exception
	 * yields false.
	 */
	public static boolean unpairWith(BluetoothDevice device)
	{
	    boolean result;
	    try
	    {
	    	Log.v(TAG, "unpairing from " + device.getName());
	        Method method = device.getClass().getMethod("removeBond");
	        Object r = method.invoke(device);
	        Log.v(TAG, "unbond result=" + r);
	        // A null return is treated as a failed unbond.
	        if (r==null)
	        {
	        	r= Boolean.FALSE;
	        }
	        result = Boolean.valueOf(r.toString()).booleanValue();
	        
	    }
	    catch(Exception e)
	    {
	    	e.printStackTrace();
	    	result = false;
	    }
	    return result;
	};
	
	private List<ConnectionListener> mConnectionListeners;
 
	private EcoRouteDevice()
	{
		// Connection listeners use a copy-on-write list, so they may remove themselves during a
		// callback. The other listener lists are plain ArrayLists, and changing them while they
		// are being fired throws ConcurrentModificationException.
		mConnectionListeners = new CopyOnWriteArrayList<ConnectionListener>();
		mVehicleDataListeners = new ArrayList<EcoRouteDevice.VehicleDataListener>();
		mDiagListeners = new ArrayList<DiagnosticCodeListener>();
		mPidSupportChangeListeners = new ArrayList<PIDSupportChangeListener>();
		mUserMessageListeners = new ArrayList<EcoRouteDevice.UserMessageListener>();
	}
	
	/**
	 * Adds an ConnectionListener
	 * @param listener
	 */
	public synchronized void addConnectionListener(final ConnectionListener listener)
	{
		if (!mConnectionListeners.contains(listener))
		{
			mConnectionListeners.add(listener);
		}
		Log.v(TAG, "connectionListeners.size=" + mConnectionListeners.size());
	}
	
	public synchronized void removeConnectionListener(final ConnectionListener listener)
	{
		mConnectionListeners.remove(listener);
	}
	
	public void addPIDSupportChangeListener(final PIDSupportChangeListener listener)
	{
		if (!mPidSupportChangeListeners.contains(listener))
		{
			mPidSupportChangeListeners.add(listener);
		}
		Log.v(TAG, "pidSupportChangeListeners.size=" + mPidSupportChangeListeners.size());
	}
	
	/**
	 * Returns whether the listener was registered. An absent listener is not an error.
	 */
	public boolean removePIDSupportChangeListener(final PIDSupportChangeListener listener)
	{
		final boolean containsListener = mPidSupportChangeListeners.contains(listener);
		if (containsListener)
		{
			mPidSupportChangeListeners.remove(listener);
		}
		return containsListener;
	}
	
	public EcoRouteListener getEcoRouteListener()
	{
		return mEcoRouteListener;
	}
	public void setEcoRouteListener(final EcoRouteListener ecoListener)
	{
		mEcoRouteListener = ecoListener;
	}
	public void setLinkListener(final LinkListener linkListener)
	{
		mLinkListener = linkListener;
	}
	
	public void addVehicleDataListener(final VehicleDataListener listener)
	{
		if (!mVehicleDataListeners.contains(listener))
		{
			mVehicleDataListeners.add(listener);
		}
		Log.v(TAG, "vehicleDataListeners.size=" + mVehicleDataListeners.size());
	}
	
	public boolean removeVehicleDataListener(final VehicleDataListener listener)
	{
		return mVehicleDataListeners.remove(listener);
	}
	
	public void addDiagnosticListener(final DiagnosticCodeListener listener)
	{
		if (!mDiagListeners.contains(listener))
		{
			mDiagListeners.add(listener);
		}
		Log.v(TAG, "diagnosticListeners.size=" + mDiagListeners.size());
	}
	
	public boolean removeDiagnosticListener(final DiagnosticCodeListener listener)
	{
		return mDiagListeners.remove(listener);
	}
	
	public void addUserMessageListener(final UserMessageListener listener)
	{
		if (!mUserMessageListeners.contains(listener))
		{
			mUserMessageListeners.add(listener);
		}
		Log.v(TAG, "userMessageListeners.size=" + mUserMessageListeners.size());
	}
	
	public boolean removeUserMessageListener(final UserMessageListener listener)
	{
		return mUserMessageListeners.remove(listener);
	}
	
	public void setRawMessageListener(final RawMessageListener listener)
	{
		mRawMessageListener = listener;
	}
	
	public State getState()
	{
		return mState;
	}
	public int getObdProtocol()
	{
		return mObdProtocol;
	}
	public ProductDataResponse getProductData()
	{
		return mProductData;
	}
	
	public boolean hasDTCStatus()
	{
		return mDtcStatus!=null;
	}
	public DTCStatus getDTCStatus()
	{
		return mDtcStatus;
	}
	public FuelSystemStatus getFuelSystemStatus()
	{
		return mFuelSystemStatus;
	}
	public SecondaryAirStatus getSecondaryAirStatus()
	{
		return mSecondaryAirStatus;
	}
	
	/**
	 * Get a sorted array of received ecu addresses
	 * @return the sorted contents of mReceivedEcuAddresses
	 */
	public int[] getReceivedEcuAddresses()
	{
		// Returns a sorted copy and leaves the list in arrival order. With no addresses, the array
		// is empty.
		final int size = mReceivedEcuAddresses.size(); 
		final int[] ecuAddrs = new int[size];
		for(int i=0; i<size; i++)
		{
			ecuAddrs[i] = mReceivedEcuAddresses.get(i);
		}
		Arrays.sort(ecuAddrs);
		return ecuAddrs;
	}
	
	public int getEcuAddress()
	{
		// Protocol 5 selects 223. Any other value, including the unset -1, selects 241.
		return (mObdProtocol==5) ? 223 : 241;
	}
	// ------------------------------
	// Message handling
	// ------------------------------
	
	/**
	 * Runs the runnable on the UI thread of the main activity, or directly if there is none.
	 */
	private void runOnUiThread(Runnable runnable)
	{
		// Without an activity, the runnable runs on the calling thread, which may be the connect
		// or I/O thread. RuntimeExceptions are logged and swallowed.
		if (mMainActivity!=null)
		{
			mMainActivity.runOnUiThread(runnable);
		}
		else
		{
			Log.w(TAG, "Can't run on UI thread; executing directly");
			try 
			{
				runnable.run();
			}
			catch(RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the Activity that runs on the UI thread.
	 * @return
	 */
	public Activity getMainActivity()
	{
		return mMainActivity;
	}
	
	/**
	 * Set the main activity that runs on the UI thread.  Client code should
	 * set this every time the main activity resumes.
	 * @param activity
	 */
	public void setMainActivity(final Activity activity)
	{
		mMainActivity = activity;
	}

	/**
	 * Initializes this object with the given context.
	 */
	public void onCreate(final Context context)
	{
		// save the context and get the bluetooth adapter instance
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * The call should match the onDestroy() method of the central Activity.
	 */
	public void onTerminate()
	{
		// stop the connection and any running discovery.
		ensureInitialized();
		if (mConnectionThread!=null)
		{
			mConnectionThread.cancel();
		}
	
		if (mBluetoothAdapter.isDiscovering())
		{
			mBluetoothAdapter.cancelDiscovery();
		}
		
		mState = State.DISCONNECTED;
	}
	
	/**
	 * Returns true if the EcoRouteDevice is connected to an ecoRoute HD
	 * @return
	 */
	public boolean isConnected()
	{
		ensureInitialized();
		return mState==State.CONNECTED;
	}
	/**
	 * Returns true if the device is searching, connecting or connected.
	 * @return
	 */
	public boolean isActive()
	{
		boolean result;
		switch(mState)
		{
			case DISCOVERING:
			case CONNECTING:
			case CONNECTED:
				result = true;
				break;
			case DISCONNECTED:
				result = false;
				break;
			default:
				// Reached only for PROTO_SCAN. isConnected() is false then, so a device in the
				// middle of a protocol scan counts as inactive.
				result = isConnected();
				break;
		}
		return result;
	}
	
	public void disconnect()
	{
		// Does nothing unless the state is CONNECTED. A PROTO_SCAN session is not closed here.
		if (isConnected())
		{
			mConnectionThread.cancel();
			mConnectionThread = null;
			mState = State.DISCONNECTED;
			// Clearing the addresses makes the next vehicle's lowest address become the engine
			// ECU. The old engine address stays in force until a new address arrives.
			mReceivedEcuAddresses.clear();
			
			Log.v(TAG, "bondedDevices.size=" + mBluetoothAdapter.getBondedDevices().size());
			for(BluetoothDevice device : mBluetoothAdapter.getBondedDevices())
			{
				if (hasRequiredDongleName(device))
				{
					Log.v(TAG, "bonded with device: " + isPaired(device));
				}
			}
		}
	}
	
	/**
	 * Ask the client to display the My Gauges screen.
	 */
	public void requestUserGaugeSelection()
	{
		synchronized (mUserMessageListeners) 
		{
			for(UserMessageListener l : mUserMessageListeners)
			{
				l.onGaugesRequested();
			}
		}
	}
	
	// -------------------------------------------------
	// Sending commands
	// -------------------------------------------------
	
	/**
	 * Sends a PID request list to the connected device.
	 * @param commands list of {@link SaePidCommand}
	 * @throws IOException 
	 */
	public void sendPIDRequestList(final SaePidCommandList commands) throws IOException
	{
		if (isConnected())
		{
			int[] packet = PacketMaker.toIntPacket(189, commands.toIntArray());
			mConnectionThread.write(packet);
		}
	}
	
	public void sendPIDRequest(final SaePidCommand command) throws IOException
	{
		if (isConnected())
		{
			int[] packet = PacketMaker.toIntPacket(189, command.toSingleCommandIntArray());
			Log.v(TAG, PacketMaker.toString(packet));
			mConnectionThread.write(packet);
		}
	}
	
	public void setActivePIDs(final SaePidCommand[] commands) throws IOException
	{
		setActivePIDs(new SaePidCommandList(commands));
	}
	
	/**
	 * Sets the PIDs that need to be processed
	 * @throws IOException 
	 */
	public void setActivePIDs(final SaePidCommandList commands) throws IOException
	{
		// Commands whose PID has a reference count of 0 are dropped before sending. The list
		// passed in is modified and then kept by reference as the active list.
		final ArrayList<SaePidCommand> noRefs = new ArrayList<SaePidCommand>();
		for(SaePidCommand command : commands.getCommands())
		{
			final int refCt = VehicleData.getReferenceCountFor(command.getPid()); 
			if (refCt==0)
			{
				noRefs.add(command);
			}
		}
		for(SaePidCommand c : noRefs)
		{
			Log.v(TAG, "removing un-referenced PID " + c.getPid());
			commands.remove(c);
		}
		// If the send throws, the active list and PID listeners are left unchanged.
		sendPIDRequestList(commands);
		mActivePidCommandList = commands;
		for(PIDSupportChangeListener l : mPidSupportChangeListeners)
		{
			l.onActivePIDsChanged(commands);
		}
	}
	
	public void setActivePIDs(final int[] pids) throws IOException
	{
		final SaePidCommand[] commands = new SaePidCommand[pids.length];
		for(int i=0; i<pids.length; i++)
		{
			final int pid = pids[i];
			// mode 1: current data
			commands[i] = new SaePidCommand(getEcuAddress(), 1, pid);
		}
		setActivePIDs(commands);
	}
	
	public boolean addActivePID(final SaePidCommand pid) throws IOException
	{
		boolean didAdd = !isReportingPID(pid.getPid());
		if (didAdd)
		{
			SaePidCommandList commands = getActivePIDList();
			if (commands!=null)
			{
				// This path changes the active list in place. Unlike setActivePIDs, it neither
				// filters unreferenced PIDs nor notifies PIDSupportChangeListeners.
				commands.add(new SaePidCommand[]{pid});
				sendPIDRequestList(commands);
			}
			else
			{
				setActivePIDs(new SaePidCommand[]{pid});
			}
		}
		return didAdd;
	}
	
	public boolean removeActivePid(final SaePidCommand pid) throws IOException
	{
		boolean didRemove = isReportingPID(pid.getPid());
		if (didRemove)
		{
			SaePidCommandList commands = getActivePIDList();
			if (commands!=null)
			{
				commands.remove(pid);
				sendPIDRequestList(commands);
			}
		}
		return didRemove;
	}
	
	
	public SaePidCommandList getActivePIDList()
	{
		return mActivePidCommandList; 
	}
	
	public boolean isReportingPID(final int pid)
	{
		return mActivePidCommandList != null ? mActivePidCommandList.includes(pid) : false;
	}
	
	/**
	 * Call this method to request diagnostic codes
	 * @param expectedDtcCount the number of expected codes
	 * @throws IOException
	 */
	public void requestDiagnosticCodes(final int expectedDtcCount) throws IOException
	{
		// The count must be stored before the request goes out, because the response reads it
		// through mResponseCreateListener.
		mExpectedDtcCount = expectedDtcCount;
		// mode 3: show diagnostic trouble codes
		SaePidCommand command = new SaePidCommand(getEcuAddress(), 3, 0xFF);
		sendPIDRequest(command);
	}
	
	/**
	 * Clear the diagnostic codes. The receiving systems should respond with a {@link ClearedDiagnosticCodes}
	 * response.
	 * @throws IOException
	 */
	public void clearDiagnosticCodes() throws IOException
	{
		// mode 4: clear diagnostic trouble codes
		SaePidCommand command = new SaePidCommand(getEcuAddress(), 4, 0xFF);
		sendPIDRequest(command);
	}
	
	public void requestVINInfo(VINListener listener) throws IOException
	{
		// Only one VIN listener is held. A second request replaces the first listener before any
		// answer arrives.
		mVINListener = listener;
		// mode 9: vehicle info
		SaePidCommand command = new SaePidCommand(getEcuAddress(), 9, 0x02);
		sendPIDRequest(command);
	}
	
	public void requestDeviceStatus() throws IOException
	{
		sendEcoRouteMessage(new int[]{0});
	}
	public void requestProductData() throws IOException
	{
		sendBaseMessage(249, new int[]{});
	}
	public void startProtocolScan() throws IOException
	{
		// The message must be sent before the state changes. Once the state is PROTO_SCAN,
		// isConnected() is false and sends are dropped.
		sendEcoRouteMessage(new int[]{8});
		mState = State.PROTO_SCAN;
	}
	public void abortProtocolScan() throws Exception
	{
		// Written directly in PROTO_SCAN, where sendEcoRouteMessage drops every message.
		if (mState == State.PROTO_SCAN)
		{
			mConnectionThread.write(PacketMaker.toIntPacket(189, new int[]{9}));
		}
		else
		{
			sendEcoRouteMessage(new int[]{9});
		}
	}
	
	/**
	 * Sends a message to the ecoRoute HD.  The ecoRoute messages are always sent
	 * with packet id 189.
	 * @param message
	 * @throws IOException
	 */
	public void sendEcoRouteMessage(final int[] message) throws IOException
	{
		sendBaseMessage(189, message);
	}
	
	/**
	 * Writes only in the CONNECTED state. In every other state, including PROTO_SCAN, the message
	 * is dropped without an exception.
	 */
	public void sendBaseMessage(int commandCode, final int[] message) throws IOException
	{
		if (isConnected())
		{
			final int[] packet = PacketMaker.toIntPacket(commandCode, message);
			mConnectionThread.write(packet);
		}
	}
	
	/**
	 * Tells the EcoRouteDevice to start searching for device.
	 * An enabled Bluetooth device is required.
	 */
	public synchronized void startDeviceSearch()
	{
		ensureInitialized();
		// A new search clears any earlier cancel, so connectTo and onUuidReceived will proceed
		// again.
		mCancelConnect = false;
		mSeekingBondedDevices = false;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			
		if (!mBluetoothAdapter.isEnabled()) 
		{
			synchronized (mConnectionListeners) {
				for (final ConnectionListener l : mConnectionListeners) {
					l.onRequestBluetoothEnable();
				}
			}
				
		}
		else 
		{
        	mState = State.DISCOVERING;

			mDongle = null;
			if (mBluetoothAdapter.isDiscovering()) 
			{
				if (!mBluetoothAdapter.cancelDiscovery()) 
				{
					Log.w(TAG, "Failed to cancel device discovery");
				}
			}
	
	        ArrayList<BluetoothDevice> bondedDongles = new ArrayList<BluetoothDevice>();
	        
			for (BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) 
			{
				Log.v(TAG, "Bonded device: " + device.getName());
				if (hasRequiredDongleName(device))
				{
					bondedDongles.add(device);
				}
			}
			// A bonded dongle short-circuits discovery. Only the first one found is reported,
			// through onPairedAccessoryFound, and neither startDiscovery() is called nor the
			// discovery receiver registered.
			mSeekingBondedDevices = bondedDongles.size()>0;
			if (mSeekingBondedDevices)
			{
				for(BluetoothDevice d : bondedDongles)
				{
					mDongle = d;
					synchronized (mConnectionListeners)
					{
						for(ConnectionListener l : mConnectionListeners)
						{
							l.onPairedAccessoryFound(d);
						}
					}
					break;
				}
			}
			else
			{
				try {
					// Registration failure is only logged. onDiscoveryFinished unregisters this
					// receiver, and failure there is tolerated the same way.
					mContext.registerReceiver(mDiscoveryListener, BluetoothDiscoveryListener.makeDiscoveryIntentFilter());
				}
				catch(IllegalArgumentException e)
				{
					Log.w(TAG, "Unable to register the discovery listener: " + e.getMessage());
				}
				mBluetoothAdapter.startDiscovery();
			}
		}
	}
	
	/**
	 * Cancels the device discovery
	 */
	public void cancelDeviceSearch()
	{
		// flag this connection so that we don't initiate a connection. 
		mCancelConnect = true;
		if (mBluetoothAdapter!=null)
		{
			if (mBluetoothAdapter.isDiscovering()) 
			{
				mBluetoothAdapter.cancelDiscovery();
			}
		}
		mState = State.DISCONNECTED;
	}
	
	/**
	 * Programmatically turns off bluetooth.
	 */
	public void turnBluetoothOff()
	{
		mBluetoothAdapter.disable();
	}
	
	/**
	 * Attempts a connection to a BluetoothDevice that matches the required dongle properties.
	 * This fetches the device's UUIDs and then connects on a separate thread.  If successful,
	 * the onConnected() method is called.  If a throwable occurs then onConnectException() is called.
	 * @param device
	 */
	public void connectTo(final BluetoothDevice device)
	{
		ensureInitialized();
		try 
		{
			if (mBluetoothAdapter.isDiscovering())
			{
				mBluetoothAdapter.cancelDiscovery();
			}
			
			// Set by cancelDeviceSearch or cancelConnection. Listeners get onDiscoveryCanceled
			// instead of a connection attempt.
			if (mCancelConnect)
			{
				synchronized (mConnectionListeners) 
				{
					for(ConnectionListener l : mConnectionListeners)
					{
						l.onDiscoveryCanceled();
					}
					mState = State.DISCONNECTED;
				}
			}
			else
			{
				mState = State.CONNECTING;
				
				// register the listener so we can grab the built-in UUID
				IntentFilter filter = new IntentFilter();
				filter.addAction("android.bluetooth.device.action.UUID");
				mContext.registerReceiver(mBluetoothUuidReceivedListener, filter);
	
				// Reset before the fetch so that a broadcast from an earlier attempt cannot
				// suppress this attempt's fallback timer.
				mUuidBroadcastReceived = false;
	
				// use reflection to obtain the UUID from the device
				Class<?> cls = device.getClass();
	
				// fetchUuidsWithSdp is looked up by reflection. If it is missing or fails, control
				// goes to the catch, which sets DISCONNECTED and reports onConnectException.
				Method method = cls.getMethod("fetchUuidsWithSdp");
				
				synchronized (mConnectionListeners) 
				{
					for(ConnectionListener l : mConnectionListeners)
					{
						l.onConnectStart();
					}
				}
				
				Log.v(TAG, "Starting UUID fetch");
				
				method.invoke(device);
				
				// if the intent isn't broadcast after a few seconds then use the default to connect.
				mUuidReceiverCheckHandler.sendMessageDelayed(mUuidReceiverCheckHandler.obtainMessage(MSG_UUID_RECEIVER_CHECK), DELAY);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			mState = State.DISCONNECTED;
			synchronized (mConnectionListeners)
			{
				for(ConnectionListener l : mConnectionListeners)
				{
					l.onConnectException(e);
				}
			}
			
		}
	}
	
	/**
	 * Cancel a pending connection.
	 */
	public void cancelConnection()
	{
		mCancelConnect = true;
		// Only a connect thread that is still running is interrupted. Once connected, the
		// reference is null and disconnect() must be used instead.
		if (mClientConnectThread!=null && mClientConnectThread.isAlive())
		{
			mClientConnectThread.cancelConnect();
		}
		mState = State.DISCONNECTED;
	}

	/**
	 * Init the VehicleDataResource resources.  These allow for 
	 * localized names to be set for existing VehicleData instances.
	 * @param resources
	 */
	public void initVehicleDataResources(ArrayList<VehicleDataResource> resources)
	{
		ensureInitialized();
		final int size = resources.size();
		for(int i=0; i<size; i++)
		{
			VehicleDataResource resource = resources.get(i);
			final VehicleData vd = VehicleData.findVehicleDataByPid(resource.pid);
			if (vd!=null)
			{
				// A resource id of 0 leaves the existing text unchanged. PIDs with no VehicleData
				// are skipped.
				if (resource.nameResId!=0)
				{
					vd.setName(mContext.getString(resource.nameResId));
				}
				if (resource.shortNameResId!=0)
				{
					vd.setShortName(mContext.getString(resource.shortNameResId));
				}
				if (resource.descResId!=0)
				{
					vd.setDescription(mContext.getString(resource.descResId));
				}
				if (resource.unitNameMetricResId!=0)
				{
					vd.setMetricUnitName(mContext.getString(resource.unitNameMetricResId));
				}
				if (resource.unitNameImperialResId!=0)
				{
					vd.setImperialUnitName(mContext.getString(resource.unitNameImperialResId));
				}
			}
		}
	}
	
	// --------------------------------------------------
	// Private methods and listeners
	// --------------------------------------------------
	
	protected void fireVehicleData(final VehicleData vd)
	{
		for(VehicleDataListener l : mVehicleDataListeners)
		{
			l.onVehicleData(vd);
		}
	}
	protected void fireDiagnosticCodes(final DiagnosticCodes dtcs)
	{
		for(DiagnosticCodeListener l : mDiagListeners)
		{
			l.onDiagnosticCodesReturned(dtcs);
		}
	}
	protected void fireClearedDiagnosticCodes(final ClearedDiagnosticCodes dtcs)
	{
		for(DiagnosticCodeListener l : mDiagListeners)
		{
			l.onDiagnosticCodesClearComplete(dtcs);
		}
	}
	
	/**
	 * A Handler built without a Looper binds to the thread that loads this class, since sInstance
	 * is created during class initialization. That thread must have a Looper, or construction
	 * throws.
	 */
	final Handler mDeviceDataHandler = new Handler(new Handler.Callback() {
		
		private long mSampleStartTime = -1;
		private int mMessageCount = 0;
		
		@Override
		public boolean handleMessage(Message msg) {
			
			if (mSampleStartTime==-1)
			{
				mSampleStartTime = SystemClock.elapsedRealtime();
			}
			mMessageCount++;
			
			long now = SystemClock.elapsedRealtime();
			if ((now-mSampleStartTime) >= 1000)
			{
				mSampleStartTime = now;
				mMessageCount = 0;
			}
			boolean result = false;
			switch(msg.what)
			{
				case 1001: // raw message
				{
					if (mRawMessageListener!=null)
					{
						mRawMessageListener.onRawMessage(msg);
					}
					result = true;
				}
				break;
				case 1002: // parsed response object
				{
					if (msg.obj!=null)
					{
						DeviceResponse response = (DeviceResponse)msg.obj;
						switch(response.getPacketId())
						{
							case 144: // device shutdown
							{
								synchronized(mConnectionListeners)
								{
									for(ConnectionListener l : mConnectionListeners)
									{
										l.onDeviceShutdown();
									}
								}
								// disconnect the device
								disconnect();
								// The shutdown listeners run before disconnect(), so they still
								// see the CONNECTED state.
								break;
							}
							case 6: // ACK
							{
								if (mLinkListener!=null)
								{
									mLinkListener.onAckResponse((AckResponse)response);
								}
								break;
							}
							case 21: // NAK
							{
								if (mLinkListener!=null)
								{
									mLinkListener.onNakResponse((NakResponse)response);
								}
								break;
							}
							case 0: // device status
							{
								if (mEcoRouteListener!=null)
								{
									DeviceStatusResponse deviceStatusResponse = (DeviceStatusResponse)response;
									if (deviceStatusResponse.getDeviceMode()==0)
									{
										// Only the first status reported in device mode 0 sets the
										// protocol. Later status responses leave it unchanged. The
										// value feeds getEcuAddress(), so PID requests built
										// before this point use the default address.
										if (mObdProtocol==-1)
										{
											mObdProtocol = deviceStatusResponse.getObdProtocol();
										}
									}
									mEcoRouteListener.onDeviceStatus((DeviceStatusResponse)response);
								}
								break;
							}
							case 255: // product data
							{
								mProductData = (ProductDataResponse)response;

								if (mEcoRouteListener!=null)
								{
									mEcoRouteListener.onProductData(mProductData);
								}
								break;
							}
							case 160: // protocol scan success
							{
								if (mEcoRouteListener!=null)
								{
									mEcoRouteListener.onProtocolScanSuccess((ProtocolScanSuccess)response);
								}
								// Each scan outcome (success, failure or abort) returns the state
								// from PROTO_SCAN to CONNECTED, which re-enables sending.
								mState = State.CONNECTED;
								break;
							}
							case 161: // protocol scan failure
							{
								if (mEcoRouteListener!=null)
								{
									mEcoRouteListener.onProtocolScanFailure((ProtocolScanFailure)response);
								}
								mState = State.CONNECTED;
								break;
							}
							case 9: // protocol scan aborted
							{
								if (mEcoRouteListener!=null)
								{
									mEcoRouteListener.onProtocolScanAbort((AbortScanResponse)response);
								}
								mState = State.CONNECTED;
								break;
							}
							case 128: // SAE J1979 event
							{
								SaeJ1979Event saeEvent = (SaeJ1979Event)response;
								final int sid = saeEvent.getRequestSID();
								final int pid = saeEvent.getRequestPID();
								final int ecuAddress = saeEvent.getEcuAddress();
								
								// Only positive addresses are recorded. Each new address re-sorts
								// the list and takes the lowest as the engine ECU. Index 0 always
								// exists here because an address was just added.
								if (ecuAddress>0 && !mReceivedEcuAddresses.contains(ecuAddress))
								{
									Log.v(TAG, String.format("Adding ECU address=0x%s", Integer.toHexString(ecuAddress)));
									mReceivedEcuAddresses.add(ecuAddress);
									final int[] sortedAddresses = getReceivedEcuAddresses();
									mEngineEcuAddress = sortedAddresses[0];
									Log.v(TAG, String.format("Engine ECU address is 0x%s", Integer.toHexString(ecuAddress)));
								}
								
								// Only messages from the engine ECU or a lower address get
								// through. The engine address is the smallest one received so far.
								// For example, after 0x7E8 and 0x7E9 arrive, the engine is 0x7E8
								// and anything from 0x7E9 is skipped. Until a positive address has
								// been recorded, the engine address is -1, so every message is
								// skipped.
								if (ecuAddress<=mEngineEcuAddress)
								{
									VehicleData vehicleData = VehicleData.from(sid, pid, saeEvent.getResponseData(), mResponseCreateListener);
									if (vehicleData!=null)
									{
										boolean multiPart = VehicleData.isMultiPartSID(sid);
										boolean ready = true;
										// A multi-part response is dispatched only once isFull()
										// is true. Until then its partial data is kept and nothing
										// is fired.
										if (multiPart)
										{
											final MultiPartVehicleData mpvd = (MultiPartVehicleData)vehicleData; 
											if (mpvd.isFull())
											{
												mpvd.parse();
												ready = true;
											}
											else
											{
												ready = false;
											}
										}
										if (ready)
										{
											switch(sid)
											{
												case 0x01:	// 1;Mode #1: return current powertrain data
												case 0x02:	// 2;Mode #2: return powertrain freeze frame data
												{
													switch(pid)
													{
														case 0x00:
														case 0x20:
														case 0x40:
														{
															if (mEcoRouteListener!=null)
															{
																mEcoRouteListener.onSupportedPIDsEvent((SupportedPIDs)vehicleData);
															}
															break;
														}
														case 0x01:
														{
															mDtcStatus = (DTCStatus)vehicleData;
															fireVehicleData(vehicleData);
															break;
														}
														case 0x12:
														{
															mSecondaryAirStatus = (SecondaryAirStatus)vehicleData;
															fireVehicleData(vehicleData);
															break;
														}
														case 0x03:
														{
															mFuelSystemStatus = (FuelSystemStatus)vehicleData;
															fireVehicleData(vehicleData);
															break;
														}
														default:
														{
															fireVehicleData(vehicleData);
														}
													}
													break;
												}
												case 0x03: //3;Mode #3: show (request) Diagnostic Trouble Codes.
												{
													Log.v(TAG, "DIAG CODES: " + PacketMaker.toString(response.getRawData()));
													final DiagnosticCodes dtcs = (DiagnosticCodes)vehicleData;
													// DTCs are fired only when the count set through
													// mResponseCreateListener has been reached. A
													// partial set is held back.
													if (dtcs.isFull())
													{
														fireDiagnosticCodes((DiagnosticCodes)vehicleData);
													}
													break;
												}
												case 0x09: //9;Mode #9: Vehicle info
												{
													Log.v(TAG, "REPORT VEHICLE INFO: " + PacketMaker.toString(response.getRawData()));
													if (mVINListener!=null)
													{
														mVINListener.onVIN((VehicleVin)vehicleData);
													}
													break;
												}
												case 0x04: //4;Mode #4: Clear diagnostic codes.
												{
													Log.v(TAG, "Clear diagnostic codes: " + PacketMaker.toString(response.getRawData()));
													fireClearedDiagnosticCodes((ClearedDiagnosticCodes)vehicleData);
													break;
												}
											}
											// Resetting after dispatch lets the next multi-part
											// response start from empty instead of appending to
											// the one just delivered.
											if (multiPart)
											{
												((MultiPartVehicleData)vehicleData).reset();
											}
										}
									}
									else
									{
										Log.w(TAG, String.format("No vehicle data found for sid %d pid %d", sid, pid));
									}
								}
								else
								{
									Log.v(TAG, String.format("Skipping ECU address 0x%s, using EcuAddress 0x%s", Integer.toHexString(ecuAddress), Integer.toHexString(mEngineEcuAddress)));
								}
								break;
							}
							default:
							{
								if (response instanceof HdCommandResponse)
								{
									if (mEcoRouteListener!=null)
									{
										Log.v(TAG, PacketMaker.toString(response.getRawData()));
										mEcoRouteListener.onCommandResponse((HdCommandResponse)response);
									}
								}
								else
								{
									Log.v(TAG, "No handling defined for " + response);
								}
							}
						}
					}
					result = true;
					break;
				}
			}
			return result;
		}
	});
	
	
	/**
	 * Before the data is set, this hands every mode 3 DTC object the count passed to
	 * requestDiagnosticCodes, so isFull() has a target. Without a request, the target is 1.
	 */
	final VehicleData.ResponseCreateListener mResponseCreateListener = new VehicleData.ResponseCreateListener()
	{
		@Override
		public void beforeSet(VehicleData vd, int sid, int pid, int[] data) 
		{
			switch(sid)
			{
				case 0x03:
				{
					final DiagnosticCodes dtcs = (DiagnosticCodes)vd;
					dtcs.setExpectedDtcCount(mExpectedDtcCount);
					break;
				}
			}
		}
	};
	
	final BluetoothDiscoveryListener mDiscoveryListener =  new BluetoothDiscoveryListener()
	{
		@Override
		protected void onDeviceFound(BluetoothDevice device) 
		{
			Log.v(TAG, "onDeviceFound(): device.address=" + device.getAddress() + " device.name=" + device.getName());
			synchronized (mConnectionListeners) 
   			{
   				for(ConnectionListener l : mConnectionListeners)
   				{
   					l.onDeviceFound(device);
   				}
   			}
			// A match stops discovery and sets DISCONNECTED. Connecting is left to the listener,
			// through connectTo.
			if (hasRequiredDongleName(device))
			{
				mDongle = device;
				
				// cancel the current discovery
       			mBluetoothAdapter.cancelDiscovery();
				mState = State.DISCONNECTED;
				
       			synchronized (mConnectionListeners) 
       			{
	       			for(ConnectionListener l : mConnectionListeners)
	       			{
	       				l.onEcoRouteAccessoryFound(device);
	       			}
       			}
			}
		}

		@Override
		protected void onDiscoveryFinished() {
			Log.v(TAG, "onDiscoveryFinished()");
			synchronized (mConnectionListeners) 
			{
				for(ConnectionListener l : mConnectionListeners)
				{
					// mDongle is null if no device with the required name was seen.
					l.onDiscoveryFinished(mDongle);
				}
			}
			try 
			{
				mContext.unregisterReceiver(mDiscoveryListener);
			}
			catch(IllegalArgumentException e)
			{
				Log.w(TAG, "Unable to unregister the discovery listener: " + e.getMessage());
			}
		}
		

		@Override
		protected void onDiscoveryStarted() 
		{
			Log.v(TAG, "onDiscoveryStarted()");
			mState = State.DISCOVERING;

			synchronized (mConnectionListeners) 
			{
				for(ConnectionListener l : mConnectionListeners)
				{
					l.onDiscoveryStarted();
				}
			}
		}
	};
	
	/**
	 * The same Looper rule applies as for mDeviceDataHandler. This handler only serves the UUID
	 * fallback timer.
	 */
	final Handler mUuidReceiverCheckHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == MSG_UUID_RECEIVER_CHECK)
			{
				if (!mUuidBroadcastReceived)
				{
					// fall back to the static UUID and try to connect to it.
					onUuidReceived(null);
				}
			}
		}
	};
	
	final BroadcastReceiver mBluetoothUuidReceivedListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			Log.v(TAG, "intent.action=" + action);
			if ("android.bluetooth.device.action.UUID".equals(action)) 
			{
				mUuidBroadcastReceived = true;
				onUuidReceived(intent);
			}
		}
	};
	
	/**
	 * Called with an intent when the UUID broadcast arrives, or with null when the DELAY timer
	 * fires first. With null, it connects to mDongle using MY_UUID unless the connect was cancelled.
	 */
	void onUuidReceived(final Intent intent)
	{
		if (intent!=null)
		{
			final Bundle bundle = intent.getExtras();
			if (bundle!=null)
			{
				ParcelUuid uuid = null;
				final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Parcelable[] uuids = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
				
				if (uuids != null) 
				{
					// Only the first UUID the device reports is used.
					uuid = (ParcelUuid) uuids[0];
				}
				
				if (uuid != null) 
				{
					try 
					{
						// remove the timeout handler
						mUuidReceiverCheckHandler.removeMessages(MSG_UUID_RECEIVER_CHECK);
						
						// try to unregister the listener
						try
						{
							mContext.unregisterReceiver(mBluetoothUuidReceivedListener);
						}
						catch(IllegalArgumentException e)
						{
							Log.w(TAG, e.getMessage());
						}
						
						// A cancel made while waiting for the UUID stops the connection here, as on
						// the timeout path.
						if (!mCancelConnect)
						{
							connectAsClientTo(device, uuid);
						}
					}
					catch (final Exception e)
					{
						e.printStackTrace();
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() 
							{
								synchronized (mConnectionListeners) 
								{
									for(ConnectionListener l : mConnectionListeners)
									{
										l.onConnectException(e);
									}
								}
							}
						});
					}
				}
			}
		}
		else if (mDongle!=null)
		{
			Log.d(TAG, "Connect using static UUID");
			mContext.unregisterReceiver(mBluetoothUuidReceivedListener);
			if (!mCancelConnect)
			{
				connectAsClientTo(mDongle, new ParcelUuid(UUID.fromString(MY_UUID)));
			}
		}
	}
	
	void connectAsClientTo(final BluetoothDevice device, ParcelUuid uuid)
	{
		mClientConnectThread = new ClientConnectThread(device, uuid.getUuid()) 
		{
			@Override
			public void onConnectStart() 
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						synchronized (mConnectionListeners) 
						{
							for(ConnectionListener l : mConnectionListeners)
							{
								l.onConnectStart();
							}
						}
					}
				});
			}
			
			@Override
			public void onConnectException(final Throwable t) 
			{
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
						synchronized (mConnectionListeners) 
						{
							// A failure on a dongle that was already bonded removes the bond and
							// starts a new search. With no bonded dongle left, that search runs a
							// full discovery instead of retrying the same device. Listeners are
							// not told about this failure.
							if (mSeekingBondedDevices)
							{
								unpairWith(device);
								startDeviceSearch();
							}
							else
							{
								for(ConnectionListener l : mConnectionListeners)
								{
									l.onConnectException(t);
								}
							}
						}
					}
				});
			}
			
			@Override
			public void onConnected(final BluetoothSocket socket) 
			{
				Log.v(TAG, "ConnectThread.onConnected(): connected to " + socket.getRemoteDevice().getName());
				// The state becomes CONNECTED and the I/O thread exists before listeners are told,
				// so a listener can send immediately.
				mState = EcoRouteDevice.State.CONNECTED;
				
				// start the I/O thread
				mConnectionThread = new ConnectionThread(socket, mDeviceDataHandler) {
					
					@Override
					public void onConnectionLost(final Throwable t) 
					{
						Log.v(TAG, "onConnectionLost(): error=" + t.toString());
						mState = EcoRouteDevice.State.DISCONNECTED;
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() 
							{
								try
								{
									synchronized (mConnectionListeners) 
									{
										for(ConnectionListener l : mConnectionListeners)
										{
											l.onConnectionLost(t);
										}
									}
								}
								catch(ConcurrentModificationException e)
								{
									e.printStackTrace();
								}
							}
						});
						// The thread reference is cleared before the PID reset below. As a result,
						// setActivePIDs writes nothing to the lost link, but it still empties the
						// active list and notifies PID listeners.
						mConnectionThread = null;
						
						try
						{
							// clean up the refcounts.
							VehicleData.clearPidReferenceCounts();
							// An empty array produces an empty active list.
							setActivePIDs(new int[]{});
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				};
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() 
					{
						synchronized (mConnectionListeners) 
						{
							for(ConnectionListener l : mConnectionListeners)
							{
								l.onConnected(socket);
							}
						}
					}
				});
				
				mConnectionThread.start();
				// Cleared after the I/O thread starts, so cancelConnection no longer touches a
				// completed connect.
				mClientConnectThread = null;
			}
		};
		mClientConnectThread.start();
	}

	void ensureInitialized()
	{
		// Falls back to the application instance if onCreate was not called. This throws only when
		// both are null.
		if (mContext==null)
		{
			mContext = MechanicApp.getInstance();
		}
		if (mContext==null)
		{
			throw new IllegalStateException("The onCreate(Context) method should be called before calling any other methods.");
		}
	}

	boolean isPaired(final BluetoothDevice device)
	{
		return (device.getBondState() == BluetoothDevice.BOND_BONDED);
	}
	
	boolean hasRequiredDongleName(final BluetoothDevice device)
	{
		// Exact, case-sensitive match on the friendly name. A device with a null name never
		// matches.
		return DEVICE_FRIENDLY_NAME.equals(device.getName());
	}
	
	/**
	 * PROTO_SCAN lasts from startProtocolScan until a scan success, failure or abort response
	 * arrives.
	 */
	public static enum State
	{
		DISCOVERING,
		CONNECTING,
		PROTO_SCAN,
		CONNECTED,
		DISCONNECTED,
	}
	
	/**
	 * Listener used to determine device connectivity.
	 *
	 */
	public static interface ConnectionListener {
		
		/**
		 * Implementations should respond by asking the user to
		 * enable Bluetooth, for example by presenting a dialog.
		 */
		public void onRequestBluetoothEnable();
		public void onDiscoveryStarted();
		public void onDeviceFound(final BluetoothDevice device);
    	public void onDiscoveryFinished(final BluetoothDevice dongleFound);
    	public void onDiscoveryCanceled();
    	public void onEcoRouteAccessoryFound(final BluetoothDevice device);
    	public void onPairedAccessoryFound(final BluetoothDevice device);
		public void onConnectStart();
		public void onConnectException(final Throwable throwable);
		public void onConnected(final BluetoothSocket entity);
		public void onConnectionLost(final Throwable throwable);
		public void onDeviceShutdown();
	}
	public static interface EcoRouteListener
	{
		public void onProtocolScanFailure(final ProtocolScanFailure failure);
		public void onProtocolScanSuccess(final ProtocolScanSuccess response);
		public void onProtocolScanAbort(AbortScanResponse response);
		public void onDeviceStatus(final DeviceStatusResponse response);
		public void onProductData(ProductDataResponse response);
		public void onSupportedPIDsEvent(SupportedPIDs supportedPids);
		public void onCommandResponse(HdCommandResponse response);
	}
	public static interface LinkListener
	{
		public void onAckResponse(AckResponse response);
		public void onNakResponse(NakResponse response);
	}
	public static interface RawMessageListener
	{
		public void onRawMessage(Message rawMessage); 
	}
	/**
	 * Interface implemented by clients wishing to get notification of 
	 * user interactive events.
	 *
	 */
	public static interface UserMessageListener
	{
		/**
		 * Called to notify that user gauges are needing to be selected.
		 */
		public void onGaugesRequested();
	}

	/**
	 * Interface implemented by clients wishing to get notification of 
	 * messages received from the ecoRoute HD
	 *
	 */
	public static interface VehicleDataListener
	{
		public void onVehicleData(final VehicleData vehicleData);
	}
	/**
	 * Interface implemented by clients wishing to get notification of
	 * Diagnostic Codes returned from the ecoRoute HD 
	 *
	 */
	public static interface DiagnosticCodeListener
	{
		public void onDiagnosticCodesReturned(final DiagnosticCodes dtcs);
		public void onDiagnosticCodesClearComplete(final ClearedDiagnosticCodes cleared);
	}
	/**
	 * Interface implemented by clients wishing to get notification of 
	 * VIN request data.
	 */
	public static interface VINListener
	{
		public void onVIN(final VehicleVin vin);
	}
	/**
	 * Listener for when PIDs are added or removed
	 */
	public static interface PIDSupportChangeListener
	{
		/**
		 * The PIDs that the service wants data for have changed
		 * @param pids
		 */
		public void onActivePIDsChanged(final SaePidCommandList pids);
	}
}
