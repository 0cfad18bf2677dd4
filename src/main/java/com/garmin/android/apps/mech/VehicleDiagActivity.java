/*
 * Shows an engine-diagnostics screen: a self-test list with fuel-system and secondary-air status
 * and, on demand, the stored trouble codes, which can be cleared, described, shared or exported as
 * CSV. onResume installs three device listeners and sends one batched PID request. Replies flow
 * through mVehicleListener into the update methods, and code lists flow through mDiagListener into
 * DtcAdapter; onPause removes the listeners again. Code requests are repeated every five seconds
 * by mDiagWaitHandler until a list arrives. Description lookups run in RetrieveDescriptionTask and
 * its subclasses, which reach the current screen and its progress dialog through ConfigInstance,
 * the object handed across configuration changes together with the code list.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garmin.android.apps.mech.api.db.DiagCodeTable;
import com.garmin.android.apps.mech.api.db.MechanicDB;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.request.SaePidCommand;
import com.garmin.android.apps.mech.device.request.SaePidCommandList;
import com.garmin.android.apps.mech.device.request.SupportedPIDsCommand;
import com.garmin.android.apps.mech.device.response.AbortScanResponse;
import com.garmin.android.apps.mech.device.response.DeviceStatusResponse;
import com.garmin.android.apps.mech.device.response.HdCommandResponse;
import com.garmin.android.apps.mech.device.response.ProductDataResponse;
import com.garmin.android.apps.mech.device.response.ProtocolScanFailure;
import com.garmin.android.apps.mech.device.response.ProtocolScanSuccess;
import com.garmin.android.apps.mech.device.vehicle.ClearedDiagnosticCodes;
import com.garmin.android.apps.mech.device.vehicle.DTCStatus;
import com.garmin.android.apps.mech.device.vehicle.DiagnosticCodes;
import com.garmin.android.apps.mech.device.vehicle.FuelSystemStatus;
import com.garmin.android.apps.mech.device.vehicle.SecondaryAirStatus;
import com.garmin.android.apps.mech.device.vehicle.SupportedPIDs;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.model.DiagCode;
import com.garmin.android.apps.mech.util.Animate;
import com.garmin.android.apps.mech.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Displays the diagnostic trouble codes and self-test results
 */
public class VehicleDiagActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {
    
	private static final String TAG = VehicleDiagActivity.class.getSimpleName();
	/**
	 * Maps each self-test type to the string resource shown for it in SelfTestAdapter; filled once
	 * by the static block.
	 */
	private static final HashMap<DTCStatus.SystemTestType,Integer> sSysTestNames=new HashMap<DTCStatus.SystemTestType,Integer>();
	/**
	 * Maps fuel-system states to display strings, including Unknown, which updateFuelSysStatus
	 * uses when no status is available.
	 */
	private static final HashMap<FuelSystemStatus.Status,Integer> sFuelStatNames=new HashMap<FuelSystemStatus.Status,Integer>();
	/**
	 * Maps secondary-air states to display strings, including Unknown, which
	 * updateSecondaryAirStatus uses when no status is available.
	 */
	private static final HashMap<SecondaryAirStatus.Status,Integer> sAirStatNames=new HashMap<SecondaryAirStatus.Status,Integer>();
	/**
	 * Bundle keys for the per-instance state written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String STATE_DTC_CODE="state.dtcCode";
	private static final String STATE_DTC_DESC="state.dtcDesc";
	private static final String STATE_PROGRESS_MESSAGE="state.progress.message";
	private static final String STATE_DTCS_RETRIEVED="state.dtcs.retrieved";
	private static final String STATE_ALERTED_RESET_FAIL="state.alerted.reset.fail";
	/**
	 * What-value of the delayed message that drives code polling; removeMessages uses the same
	 * value to stop it.
	 */
	private static final int MSG_DIAG_WAIT=1001;
	private static final long MSG_DIAG_WAIT_DELAY=5*1000;	// ms before polling again for DTCs
    
    private MechanicDB mDb;
    /**
     * Shared device from the application object; every request and listener registration in this
     * screen goes through it.
     */
    private EcoRouteDevice mDevice;
    /**
     * The command listener found on the device in onResume, put back in onPause so this screen
     * replaces it only while in front.
     */
    private EcoRouteDevice.EcoRouteListener mOldEcoRouteListener;
    private ListView mDtcListView;
    SelfTestAdapter mSelfTestAdapter;
    DtcAdapter mDtcAdapter;
    private ListView mSelfTestListView;
    /**
     * Last progress text published by a task; kept in the saved state and applied to the progress
     * dialog each time it is shown.
     */
    String mProgressMessage="";
    /**
     * Replaced in onCreate by the retained instance after a configuration change, so tasks started
     * before the change keep working against the new screen.
     */
    ConfigInstance mConfigInstance=new ConfigInstance();
    /**
     * Code and description for the description dialog; set before showDialog and read in
     * onCreateDialog and onPrepareDialog.
     */
    private String mDtcCode=null;
    private String mDtcDescription=null;
    /**
     * Set once a clear has completed. Together with mAlertedResetCELFail it makes updateDTCStatus
     * show the failure dialog at most once per clear.
     */
    private boolean mAttemptedResetCEL=false;
    private boolean mAlertedResetCELFail=false;
    
    /**
     * Only the command result matters here: a non-zero result code stops the title-bar spinner
     * started by onDtcRetrieve and is logged, while a zero code and the other events are ignored.
     */
    final EcoRouteDevice.EcoRouteListener mCommandResultListener=new EcoRouteDevice.EcoRouteListener(){
		@Override
		public void onCommandResponse(HdCommandResponse response) {
			if(response.getResultCode()!=0){
				setProgressBarIndeterminateVisibility(false);
				Log.v(TAG,"HdCommand failed: packetId="+response.getPacketId()+
						" resultCode="+Types.cmdResultToString(response.getResultCode()));
			}
		}
		@Override public void onSupportedPIDsEvent(SupportedPIDs supportedPIDs) { /* unused */ }
		@Override public void onProtocolScanSuccess(ProtocolScanSuccess event) { /* unused */ }
		@Override public void onProtocolScanFailure(ProtocolScanFailure event) { /* unused */ }
		@Override public void onProtocolScanAbort(AbortScanResponse event) { /* unused */ }
		@Override public void onProductData(ProductDataResponse productData) { /* unused */ }
		@Override public void onDeviceStatus(DeviceStatusResponse status) { /* unused */ }
    };
    
    final EcoRouteDevice.DiagnosticCodeListener mDiagListener=new EcoRouteDevice.DiagnosticCodeListener(){

		@Override
		public void onDiagnosticCodesClearComplete(ClearedDiagnosticCodes dtc) {
			// Marks the clear as done and re-arms the single failure alert, then asks for the
			// monitor status again; its reply reaches updateDTCStatus through mVehicleListener,
			// which decides whether to warn.
			mAttemptedResetCEL=true;
			mAlertedResetCELFail=false;
			// logic here is that if the CL light is off, then we succeeded.
			// I suppose you could clear DTCs without stopping MIL, so this
			// logic may need to change if that is indeed possible.
			try {
				mDevice.sendPIDRequest(new SaePidCommand(mDevice.getEcuAddress(), Types.SID_CURRENT_INFO, Types.PID_MONITOR_STATUS_SINCE_DTC_CLEAR));
			} catch (Exception ex) {
				ex.printStackTrace();
				Toast.makeText(VehicleDiagActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
			}
			// Returns to the status view: Get Codes fades in, Reset fades out, and the code list
			// gives way to the status panel.
			Animate.showView(findViewById(R.id.get_codes), AnimationUtils.loadAnimation(
							VehicleDiagActivity.this,R.anim.fade_in), true);
			Animate.showView(findViewById(R.id.reset_cel), AnimationUtils.loadAnimation(
					VehicleDiagActivity.this,R.anim.fade_out), false);
			mDtcListView.setVisibility(View.GONE);
			findViewById(R.id.status_panel).setVisibility(View.VISIBLE);
		}
		@Override
		public void onDiagnosticCodesReturned(DiagnosticCodes dtc) {
			// A code list ends the request cycle: the spinner goes off and the pending poll tick
			// is cancelled, so no further requests are sent.
			setProgressBarIndeterminateVisibility(false);
			mDiagWaitHandler.removeMessages(MSG_DIAG_WAIT);
			Log.v(TAG,"Got a diag code: "+dtc);
			// The adapter takes this list object itself as its contents.
			mDtcAdapter.set(dtc.getItems());
			Animate.showView(findViewById(R.id.get_codes), AnimationUtils.loadAnimation(
					VehicleDiagActivity.this,R.anim.fade_out), false);
			// With no codes the list stays hidden and Reset is not offered; Get Codes is hidden in
			// both cases.
			if(mDtcAdapter.isEmpty()){
				Toast.makeText(VehicleDiagActivity.this, R.string.diag_codes_none_found, Toast.LENGTH_LONG).show();
			}else{
				Animate.showView(findViewById(R.id.reset_cel), AnimationUtils.loadAnimation(
						VehicleDiagActivity.this,R.anim.fade_in), true);
				mDtcListView.setVisibility(View.VISIBLE);
				findViewById(R.id.status_panel).setVisibility(View.GONE);
			}
		}
    };
    
    final EcoRouteDevice.VehicleDataListener mVehicleListener=new EcoRouteDevice.VehicleDataListener(){
		@Override
		public void onVehicleData(VehicleData vdata) {
			// Dispatches replies by PID to the matching update method; each cast relies on the
			// device delivering that PID as the matching subclass. Other PIDs fall through
			// unhandled.
			switch(vdata.getPid()){
				case Types.PID_MONITOR_STATUS_SINCE_DTC_CLEAR: updateDTCStatus((DTCStatus)vdata); break;
				case Types.PID_FUEL_SYSTEM_STATUS: updateFuelSysStatus((FuelSystemStatus)vdata); break;
				case Types.PID_CMD_SECONDARY_AIR_STATUS: updateSecondaryAirStatus((SecondaryAirStatus)vdata); break;
			}
		}
    };
    
    /**
     * Re-sends the code request every MSG_DIAG_WAIT_DELAY ms until onDiagnosticCodesReturned
     * removes MSG_DIAG_WAIT. Each resend re-arms the tick, so polling stops only through that removal
     * or when the screen is destroyed.
     */
    final Handler mDiagWaitHandler=new Handler(new Handler.Callback(){
		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what){
			case MSG_DIAG_WAIT:
				onDtcRetrieve(mDevice);		// resend request
				return true;
			}
			return false;
		}
    });
    
	static{
		// Resolves enum values to display strings; updateFuelSysStatus, updateSecondaryAirStatus
		// and SelfTestAdapter.getView look them up here.
		sSysTestNames.put(DTCStatus.SystemTestType.ACRefrigerant, R.string.dtcs_ac_refrig);
		sSysTestNames.put(DTCStatus.SystemTestType.Catalyst, R.string.dtcs_cat);
		sSysTestNames.put(DTCStatus.SystemTestType.Components, R.string.dtcs_components);
		sSysTestNames.put(DTCStatus.SystemTestType.EGRSystem, R.string.dtcs_egr);
		sSysTestNames.put(DTCStatus.SystemTestType.EvapSystem, R.string.dtcs_evap);
		sSysTestNames.put(DTCStatus.SystemTestType.FuelSystem, R.string.dtcs_fuel_system);
		sSysTestNames.put(DTCStatus.SystemTestType.HeatedCatalyst, R.string.dtcs_heated_cat);
		sSysTestNames.put(DTCStatus.SystemTestType.Misfire, R.string.dtcs_misfire);
		sSysTestNames.put(DTCStatus.SystemTestType.O2Sensor, R.string.dtcs_o2_sensor);
		sSysTestNames.put(DTCStatus.SystemTestType.O2SensorHeater, R.string.dtcs_o2_sensor_heater);
		sSysTestNames.put(DTCStatus.SystemTestType.SecondaryAirSystem, R.string.dtcs_secondaryair);
		sFuelStatNames.put(FuelSystemStatus.Status.ClosedLoopOnO2Sensor, R.string.fss_closed_loop);
		sFuelStatNames.put(FuelSystemStatus.Status.ClosedLoopWithFault, R.string.fss_closed_loop_fault);
		sFuelStatNames.put(FuelSystemStatus.Status.OpenLoopEngineLoad, R.string.fss_open_engine_load);
		sFuelStatNames.put(FuelSystemStatus.Status.OpenLoopSysFailure, R.string.fss_open_failure);
		sFuelStatNames.put(FuelSystemStatus.Status.OpenLoopLowTemp, R.string.fss_open_low_temp);
		sFuelStatNames.put(FuelSystemStatus.Status.Unknown, R.string.fss_unknown);
		sAirStatNames.put(SecondaryAirStatus.Status.Unknown,R.string.sas_unknown);
		sAirStatNames.put(SecondaryAirStatus.Status.UpstreamOfCat,R.string.sas_upstream_cat);
		sAirStatNames.put(SecondaryAirStatus.Status.DownstreamOfCat,R.string.sas_downstream_cat);
		sAirStatNames.put(SecondaryAirStatus.Status.FromOutsideOrOff,R.string.sas_outside_or_off);
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView; it enables the title-bar spinner shown while codes are
        // being fetched.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.vehicle_diag);
        mDevice=MechanicApp.getInstance().getEcoRouteDevice();
        mDb=MechanicApp.getInstance().getDb();
        mDtcListView=(ListView)findViewById(android.R.id.list);
        mDtcListView.setOnItemClickListener(this);
        mDtcListView.setAdapter(mDtcAdapter=new DtcAdapter(this));
        mSelfTestListView=(ListView)findViewById(R.id.self_test_list);
        mSelfTestListView.setAdapter(mSelfTestAdapter=new SelfTestAdapter(this));
        findViewById(R.id.get_codes).setOnClickListener(this);
        findViewById(R.id.reset_cel).setOnClickListener(this);
        // When already connected, fills the status views from values the device has cached, before
        // the fresh replies requested in onResume arrive.
        if(mDevice.isConnected()){
        	// update the status information from cached important data
        	updateDTCStatus(mDevice.getDTCStatus());
        	updateFuelSysStatus(mDevice.getFuelSystemStatus());
        	updateSecondaryAirStatus(mDevice.getSecondaryAirStatus());
        }
        // A saved state does not guarantee a retained object: when getLastNonConfigurationInstance
        // returns null, the screen starts with an empty code list.
        if(savedInstanceState!=null){
        	Object retained=getLastNonConfigurationInstance();
        	if(retained!=null){
        		ConfigInstance ci=(ConfigInstance)retained;
        		// Adopted, so a running task reaches this screen and its dialogs.
        		ci.activity=this;
        		mConfigInstance=ci;
        		// Restores the code list without asking the vehicle again.
        		mDtcAdapter.set(ci.items);
        		Log.v(TAG,"retained.task="+ci.retrieveDescriptionTask);
        		if(ci.retrieveDescriptionTask!=null){
	        		// detach from the ProgressDialog and re-attach it in PrepareDialog
	        		ci.retrieveDescriptionTask.setProgressDialog(null);
        		}
        	}
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	// Runs after onCreate, so the views it toggles already exist.
    	super.onRestoreInstanceState(savedInstanceState);
    	mDtcCode=savedInstanceState.getString(STATE_DTC_CODE);
    	mDtcDescription=savedInstanceState.getString(STATE_DTC_DESC);
    	mAlertedResetCELFail=savedInstanceState.getBoolean(STATE_ALERTED_RESET_FAIL);
    	mProgressMessage=savedInstanceState.getString(STATE_PROGRESS_MESSAGE);
    	boolean dtcsRetrieved=savedInstanceState.getBoolean(STATE_DTCS_RETRIEVED);
    	// If the code list was on screen at save time, rebuilds that view: list shown, status
    	// panel and Get Codes hidden, Reset shown.
    	if(dtcsRetrieved){
    		mDtcListView.setVisibility(View.VISIBLE);
    		findViewById(R.id.status_panel).setVisibility(View.GONE);
    		findViewById(R.id.get_codes).setVisibility(View.GONE);
    		findViewById(R.id.reset_cel).setVisibility(View.VISIBLE);
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putString(STATE_DTC_CODE, mDtcCode);
    	outState.putString(STATE_DTC_DESC,mDtcDescription);
    	// The list's visibility is saved as the retrieved flag, so onRestoreInstanceState can
    	// rebuild the same view.
    	outState.putBoolean(STATE_DTCS_RETRIEVED, mDtcListView.isShown());
    	outState.putBoolean(STATE_ALERTED_RESET_FAIL, mAlertedResetCELFail);
    	outState.putString(STATE_PROGRESS_MESSAGE, mProgressMessage);
    }
    
    @Override
    public Object onRetainNonConfigurationInstance() {
    	// Hands the current code list and any running task to the next instance; onCreate adopts
    	// this object.
    	mConfigInstance.items=mDtcAdapter.getItems();
    	return mConfigInstance;
    }

    /** Updates the self-test list and the Get Codes button from the DTC status */
    private void updateDTCStatus(DTCStatus status){
        // A null status, meaning nothing is cached yet, leaves the views untouched.
        if(status!=null){
            mSelfTestAdapter.set(status.getSystemTestStatii());
            Button btn=(Button)findViewById(R.id.get_codes);
            // Get Codes is enabled only while the check-engine light is on.
            btn.setEnabled(status.isCheckEngineLightOn());
            // Example: after a clear, a reply still shows the light on and no alert has been shown
            // yet, so the failure dialog appears; the next reply finds mAlertedResetCELFail set
            // and stays quiet.
            if(status.isCheckEngineLightOn() && mAttemptedResetCEL && !mAlertedResetCELFail){
            	mAlertedResetCELFail=true;
            	showDialog(DIALOG_DTC_CLEAR_FAIL_MSG);
            }
        }
    }
    
    private void updateFuelSysStatus(FuelSystemStatus fsStatus){
        // Null input shows the Unknown text; only fuel system 1 is displayed.
        FuelSystemStatus.Status fuelSysStatus=FuelSystemStatus.Status.Unknown;
        if(fsStatus!=null){
        	fuelSysStatus=fsStatus.getFuelSystem1Status();
        }
        ((TextView)findViewById(R.id.fuel_sys_status)).setText(sFuelStatNames.get(fuelSysStatus));
    }
    
    private void updateSecondaryAirStatus(SecondaryAirStatus airStatus){
    	// Null input shows the Unknown text.
    	SecondaryAirStatus.Status airSysStatus=SecondaryAirStatus.Status.Unknown;
    	if(airStatus!=null){
    		airSysStatus=airStatus.getStatus();
    	}
    	((TextView)findViewById(R.id.sec_air_status)).setText(sAirStatNames.get(airSysStatus));
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Undoes onResume: restores the previous command listener and removes both other
        // listeners, so no callbacks reach a screen in the background.
        mDevice.setEcoRouteListener(mOldEcoRouteListener);
        mDevice.removeDiagnosticListener(mDiagListener);
        mDevice.removeVehicleDataListener(mVehicleListener);
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // No answer can reach this screen any more, so the code requests stop with it.
        mDiagWaitHandler.removeMessages(MSG_DIAG_WAIT);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Saves whatever listener is installed so onPause can restore it. This must happen before
        // installing ours, or onPause would restore this screen's own listener.
        mOldEcoRouteListener=mDevice.getEcoRouteListener();
        mDevice.setEcoRouteListener(mCommandResultListener);
        mDevice.addDiagnosticListener(mDiagListener);
        mDevice.addVehicleDataListener(mVehicleListener);
        if(mDevice.isConnected()){
        	// Send errors are only logged; the status views keep their cached values.
        	try{
        		// request the supported PIDs and the DTC, fuel system and
        		// secondary air status as one list
	        	mDevice.sendPIDRequestList(new SaePidCommandList(
	        			new SaePidCommand[]{
	        					new SupportedPIDsCommand(mDevice),
			        			new SaePidCommand(mDevice.getEcuAddress(),Types.SID_CURRENT_INFO,Types.PID_MONITOR_STATUS_SINCE_DTC_CLEAR),
			        			new SaePidCommand(mDevice.getEcuAddress(),Types.SID_CURRENT_INFO,Types.PID_FUEL_SYSTEM_STATUS),
			        			new SaePidCommand(mDevice.getEcuAddress(),Types.SID_CURRENT_INFO,Types.PID_CMD_SECONDARY_AIR_STATUS)
		        			}));
        	}catch(Exception ex){ ex.printStackTrace(); }
        }
    }
    
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// OVERRIDE BACK BUTTON FOR DTC LIST
		switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_BACK:
				// Back while the code list is visible returns to the status view and consumes the
				// key; otherwise normal back handling runs.
				if(mDtcListView.isShown()){
					mDtcListView.setVisibility(View.GONE);
					findViewById(R.id.status_panel).setVisibility(View.VISIBLE);
					Animate.showView(findViewById(R.id.get_codes), AnimationUtils.loadAnimation(
							VehicleDiagActivity.this,R.anim.fade_in), true);
					Animate.showView(findViewById(R.id.reset_cel), AnimationUtils.loadAnimation(
							VehicleDiagActivity.this,R.anim.fade_out), false);
					return true;
				}
				break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.get_codes:
        	// Starts a request cycle that polls until codes arrive.
        	onDtcRetrieve(mDevice);
        	break;
        case R.id.reset_cel:
        	// Cleared before the confirmation, so status replies arriving before the clear
        	// completes cannot raise the failure alert.
        	mAttemptedResetCEL=false;
        	showDialog(DIALOG_DTC_CLEAR_CONFIRM);
        	break;
        }
    }
    
    @Override
	public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
    	// The item is captured for the task's callback, which runs later on the UI thread.
    	final DiagnosticCodes.Item item=((DiagnosticCodes.Item)av.getAdapter().getItem(pos));
    	try{
	    	// The callback goes through mConfigInstance.activity, so if the screen was recreated
	    	// meanwhile, the result lands on the new instance and its dialog.
	    	mConfigInstance.retrieveDescriptionTask=new RetrieveDescriptionTask(this,
		    		(DiagCodeTable)mDb.getTable(DiagCode.class)){
		    	@Override
		    	protected void onPostExecute(String result) {
		    		super.onPostExecute(result);
		    		mConfigInstance.activity.mDtcCode=item.code;
		    		mConfigInstance.activity.mDtcDescription=result;
		    		mConfigInstance.activity.showDialog(DIALOG_DTC_DESC_CONFIRM);
		    	}
	    	};
	    	mConfigInstance.retrieveDescriptionTask.execute(item);
    	}catch(Exception ex){
    		ex.printStackTrace();
    		Toast.makeText(VehicleDiagActivity.this, getString(
    			R.string.error_loading_dtc_info, item.code), Toast.LENGTH_LONG).show();
    	}
	}

	/**
	 * Ids for managed dialogs; only their distinctness matters.
	 */
	private static final int DIALOG_DTC_DESC_CONFIRM=105;
    private static final int DIALOG_DTC_CLEAR_CONFIRM=104;
    private static final int DIALOG_DTC_CLEAR_FAIL_MSG=1007;
    private static final int DIALOG_PROGRESS=999;
    private static final int DIALOG_EXPORT_CONFIRM=106;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg=null;
		AlertDialog.Builder bld;
		switch(id){
		// Confirming sends the clear; the result comes back in onDiagnosticCodesClearComplete.
		case DIALOG_DTC_CLEAR_CONFIRM:
			bld=new AlertDialog.Builder(this);
			bld.setTitle(R.string.diag_reset_cel).
				setMessage(R.string.dlg_clear_dtc_message).
				setCancelable(true).
				setNegativeButton(android.R.string.cancel, null).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						onDtcClearClick();
					}
				});
			dlg=bld.create();
			break;
		// Not cancelable, so the user must acknowledge that the light is still on.
		case DIALOG_DTC_CLEAR_FAIL_MSG:
			bld=new AlertDialog.Builder(this);
			bld.setTitle(R.string.diag_reset_cel).
				setMessage(R.string.dlg_dtc_clear_fail_message).
				setCancelable(false).
				setPositiveButton(android.R.string.ok, null);
			dlg=bld.create();
			break;
		// Built once with the current code; onPrepareDialog refreshes the title and message
		// because managed dialogs are reused on later shows.
		case DIALOG_DTC_DESC_CONFIRM:
			dlg=new AlertDialog.Builder(this).setTitle(mDtcCode).
				setMessage(mDtcDescription).setCancelable(true).
				setPositiveButton(android.R.string.ok, null).create();
			break;
		case DIALOG_EXPORT_CONFIRM:
			// The path is shown in the message, and the same path is passed to onExportConfirm
			// with the adapter's list as it is when OK is pressed.
			final File outputFile=AppConstants.DTC_EXPORT_FILE;
			String msg=getString(R.string.export_confirm_msg,outputFile.toString());
			dlg=new AlertDialog.Builder(this).
				setTitle(R.string.dlg_obd_export_confirm_title).
				setMessage(msg).
				setNegativeButton(android.R.string.cancel, null).
				setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
					@Override public void onClick(DialogInterface dialog, int which) {
						onExportConfirm(outputFile, mDtcAdapter.getItems());
					}
				}).create();
			break;
		// Attaches the new dialog to the running task so progress updates reach it. The task's
		// initial text replaces mProgressMessage here, but onPrepareDialog, which runs after
		// creation on each show, applies mProgressMessage again when it is non-null.
		case DIALOG_PROGRESS:
			ProgressDialog pgd=new ProgressDialog(this);
			pgd.setMessage(mProgressMessage);
			if(mConfigInstance.retrieveDescriptionTask!=null){
				mConfigInstance.retrieveDescriptionTask.setProgressDialog(pgd);
				pgd.setMessage(mConfigInstance.retrieveDescriptionTask.getInitialProgressString());
			}
			dlg=pgd;
			break;
		default:
			dlg=super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id){
		case DIALOG_DTC_DESC_CONFIRM:
			dialog.setTitle(mDtcCode);
			((AlertDialog)dialog).setMessage(mDtcDescription);
			break;
		case DIALOG_PROGRESS:
			if(mProgressMessage!=null){
				((ProgressDialog)dialog).setMessage(mProgressMessage);
			}
			// Re-attaches the task to this dialog, including after a configuration change where
			// onCreate detached it from the old one.
			if(mConfigInstance.retrieveDescriptionTask!=null){
				mConfigInstance.retrieveDescriptionTask.setProgressDialog((ProgressDialog)dialog);
			}
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Menu item ids reuse their title string resource ids, so each item's id is also its title.
	 */
	private static final int MENUITEM_EXPORT=R.string.export;
    private static final int MENUITEM_SHARE_CODES=R.string.menuitem_diag_dtc_share_codes;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		int order=0;
		MenuItem item;
		item=menu.add(Menu.NONE,MENUITEM_SHARE_CODES,order++,MENUITEM_SHARE_CODES);
		item.setIcon(android.R.drawable.ic_menu_share);
		item=menu.add(Menu.NONE,MENUITEM_EXPORT,order++,MENUITEM_EXPORT);
		item.setIcon(android.R.drawable.ic_menu_upload);
		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	// Share and export are enabled only while the Reset button is visible, which is the case
    	// when a retrieved code list is on screen.
    	menu.findItem(MENUITEM_SHARE_CODES).setEnabled(findViewById(R.id.reset_cel).isShown());
    	menu.findItem(MENUITEM_EXPORT).setEnabled(findViewById(R.id.reset_cel).isShown());
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled=true;
    	switch(item.getItemId()){
    	case MENUITEM_SHARE_CODES:
	    	{
		    	// The adapter's list is passed to the task as an array, giving one description
		    	// lookup per code.
		    	final ArrayList<DiagnosticCodes.Item> items=mDtcAdapter.getItems();
		    	mConfigInstance.retrieveDescriptionTask=new BuildDTCMessageBody(this,
			    		(DiagCodeTable)mDb.getTable(DiagCode.class)){
			    	@Override
			    	protected void onPostExecute(String body) {
			    		super.onPostExecute(body);
			    		// Opens the system chooser for a plain-text send, started from the current
			    		// screen held in mConfigInstance.
			    		if(body!=null){
				    		Intent intent=new Intent(Intent.ACTION_SEND).setType("text/plain")
				    			.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.diag_dtc_share_subject))
				    			.putExtra(Intent.EXTRA_TEXT, body);
				    		mConfigInstance.activity.startActivity(Intent.createChooser(intent,
				    				getString(R.string.dtc_share_chooser_caption)));
			    		}
			    	}
		    	};
		    	mConfigInstance.retrieveDescriptionTask.execute(items.toArray(new DiagnosticCodes.Item[items.size()]));
	    	}
	    	break;
    	case MENUITEM_EXPORT:
    		showDialog(DIALOG_EXPORT_CONFIRM);
    		break;
    	default:
        	handled=super.onOptionsItemSelected(item);
        	break;
    	}
    	return handled;
    }

	/**
	 * Example: a cached status reporting 3 codes requests 3; with no cached status it asks for 1.
	 * Each call arms one delayed tick, and that tick calls this method again.
	 */
	void onDtcRetrieve(EcoRouteDevice device) {
		// Does nothing while disconnected, which also lets a pending poll tick die out without
		// re-arming.
		if(device.isConnected()){
			try {
				// Empties the currently held list in place before the new request.
				mDtcAdapter.clear();
				setProgressBarIndeterminateVisibility(true);
				DTCStatus status=device.getDTCStatus();
				device.requestDiagnosticCodes(status!=null ? status.getDtcCount() : 0x01);
				mDiagWaitHandler.sendEmptyMessageDelayed(MSG_DIAG_WAIT, MSG_DIAG_WAIT_DELAY);
			} catch (Exception ex) {
				// On a send failure the spinner goes off and no tick has been armed, so polling
				// stops.
				setProgressBarIndeterminateVisibility(false);
				ex.printStackTrace();
				Toast.makeText(this, R.string.error_getting_dtc, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	void onDtcClearClick() {
		try {
			// The result arrives asynchronously in onDiagnosticCodesClearComplete; only a failure
			// to send is handled here.
			mDevice.clearDiagnosticCodes();
		} catch (Exception ex) {
			ex.printStackTrace();
			Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Builds share text on the calling thread: the preamble, a blank line, then one 'code:
	 * description' line per item. The current language is tried first. The default entry is used
	 * only when descriptions for that language cannot be installed; otherwise the item gets the
	 * no-description text and nothing is installed. A lookup that throws drops that item's line.
	 */
	String makeDtcMessageBody(ArrayList<DiagnosticCodes.Item> items){
		StringBuilder sb=new StringBuilder();
		sb.append(getString(R.string.diag_dtc_share_preamble)).append("\n");
		DiagCodeTable table=(DiagCodeTable)mDb.getTable(DiagCode.class);
		Locale here=Locale.getDefault();
		for(DiagnosticCodes.Item item:items){
			try{
				DiagCode dc=table.findFirstByNameAndLocale(item.code,here.getLanguage());
				if(dc==null){
					dc=table.findFirstByNameAndLocale(item.code, null);
					if(dc!=null && table.canInstallDtcDescriptionsForLocale(this,here.getLanguage())){
						dc=null;
					}
				}
				String name=item.code;
				String desc=dc!=null ? dc.getDescription() : getString(R.string.diag_dtc_no_desc);
				sb.append("\n").append(name).append(": ").append(desc);
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		Log.v(TAG,sb.toString());
		return sb.toString();
	}
	
	void onExportConfirm(final File file, final ArrayList<DiagnosticCodes.Item> items){
		mConfigInstance.retrieveDescriptionTask=new BuildCSVExport(this,(DiagCodeTable)mDb.getTable(DiagCode.class)){
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				try{
					// Creates the parent folder when it is missing; a failed mkdirs raises an
					// exception that the catch turns into the export-failed toast.
					File folder=file.getParentFile();
					if(!folder.exists() && !folder.mkdirs()){
						throw new Exception(String.format("%s cannot be created.", folder.toString()));
					}
					// Writes the CSV using the platform default charset, as String.getBytes() does
					// with no argument.
					Streams.copyAndClose(new ByteArrayInputStream(result.getBytes()), new FileOutputStream(file));
					// The toast counts the codes passed in, not the lines written.
					Toast.makeText(mContext, getString(R.string.export_obd_record_count, items.size()), Toast.LENGTH_SHORT).show();
				}catch(Exception ex){
					ex.printStackTrace();
					Toast.makeText(VehicleDiagActivity.this, R.string.error_export_failed, Toast.LENGTH_SHORT).show();
				}
			}
		};
    	mConfigInstance.retrieveDescriptionTask.execute(items.toArray(new DiagnosticCodes.Item[items.size()]));
	}

	/** The state that we retain and restore on screen configuration change */
	class ConfigInstance{
		/**
		 * The code list as of the last configuration change; filled by
		 * onRetainNonConfigurationInstance.
		 */
		ArrayList<DiagnosticCodes.Item> items;
		/**
		 * The most recently started task; every task's constructor registers itself here.
		 */
		RetrieveDescriptionTask retrieveDescriptionTask;
		/** The screen that holds this state now; the tasks show their results on it. */
		VehicleDiagActivity activity=VehicleDiagActivity.this;
	}
	
	/**
	 * Lists the retrieved codes, showing each row by its code string only.
	 */
	class DtcAdapter extends BaseAdapter{
		ArrayList<DiagnosticCodes.Item> mItems=new ArrayList<DiagnosticCodes.Item>();
		LayoutInflater mInflater;
		
		DtcAdapter(Context context){
			mInflater=LayoutInflater.from(context);
		}
		
		DtcAdapter add(ArrayList<DiagnosticCodes.Item> items){
			mItems.addAll(items);
			notifyDataSetChanged();
			return this;
		}
		
		/**
		 * Adopts the given list object rather than copying it, so the adapter and its caller share
		 * it.
		 */
		DtcAdapter set(ArrayList<DiagnosticCodes.Item> items){
			mItems=items;
			notifyDataSetChanged();
			return this;
		}
		
		/**
		 * Empties the list object currently held, which after set is the caller's list.
		 */
		DtcAdapter clear(){
			mItems.clear();
			return this;
		}
		
		public ArrayList<DiagnosticCodes.Item> getItems(){
			return mItems;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}
		
		@Override
		public DiagnosticCodes.Item getItem(int pos) {
			return mItems.get(pos);
		}
		
		@Override
		public long getItemId(int pos) {
			// Row positions double as ids.
			return pos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when one is offered and inflates a new one otherwise.
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.diag_code_item, null);
			}
			((TextView)convertView.findViewById(R.id.name)).setText(getItem(position).code);
			return convertView;
		}
	}
	
	class SelfTestAdapter extends BaseAdapter{
		ArrayList<DTCStatus.SystemTest> mItems=new ArrayList<DTCStatus.SystemTest>();
		LayoutInflater mInflater;
		int mAvailColor;
		int mNotAvailColor;
		
		SelfTestAdapter(Context context){
			mInflater=LayoutInflater.from(context);
			mAvailColor=context.getResources().getColor(R.color.yellow_text);
			mNotAvailColor=context.getResources().getColor(R.color.disabled_text);
		}

		/**
		 * Copies the array into a fresh list, so later element changes in the array do not show.
		 */
		SelfTestAdapter set(DTCStatus.SystemTest[] items){
			mItems=new ArrayList<DTCStatus.SystemTest>();
			for(DTCStatus.SystemTest t : items){ mItems.add(t); }
			notifyDataSetChanged();
			return this;
		}
		
		@Override
		public int getCount() {
			return mItems.size();
		}
		
		@Override
		public DTCStatus.SystemTest getItem(int pos) {
			return mItems.get(pos);
		}
		
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.self_test_item, null);
			}
			DTCStatus.SystemTest item=getItem(position);
			TextView tv=(TextView)convertView.findViewById(R.id.name);
			CheckBox cb=(CheckBox)convertView.findViewById(R.id.complete);
			tv.setText(sSysTestNames.get(item.type));
			// Example: an available but incomplete test gives highlighted text and an empty box;
			// an unavailable test gives dimmed text and an empty box, whatever complete says.
			tv.setTextColor(item.available ? mAvailColor : mNotAvailColor);
			cb.setChecked(item.available && item.complete);
			return convertView;
		}
	}
	
	/**
	 * Finds one code's description off the UI thread, installing descriptions for the device
	 * language first when needed, and hands the result to onPostExecute. Subclasses call its
	 * doInBackground once per code to build longer texts. Progress strings appear in
	 * DIALOG_PROGRESS on whichever screen mConfigInstance currently points to.
	 */
	class RetrieveDescriptionTask extends AsyncTask<DiagnosticCodes.Item, String, String>{
		protected Context mContext;
		protected DiagCodeTable mTable;
		protected String mInitialProgressString;
		/**
		 * Format resource used when no description is found; it receives the code as its argument.
		 */
		protected int mDtcNotFoundResId=R.string.diag_no_dtc_found;
		/**
		 * Null until a dialog is attached; while it is null, onProgressUpdate asks the screen to
		 * show one.
		 */
		private ProgressDialog mProgressDialog;
		
		RetrieveDescriptionTask(Context context, DiagCodeTable table){
			mContext=context;
			mTable=table;
			// Registering here keeps the task reachable across a configuration change even before
			// the caller makes its own assignment.
			mConfigInstance.retrieveDescriptionTask=this;
		}
		
		@Override
		protected String doInBackground(DiagnosticCodes.Item... params) {
			// Only the first item is used.
			DiagnosticCodes.Item item=params[0];
			try{
				DiagCode dc=null;
				Locale here=Locale.getDefault();
				mInitialProgressString=getString(R.string.dtc_loading_codes_locale,here.getDisplayLanguage());
				// Flow when the current language has no entry: the default entry is fetched. A
				// custom default is kept as-is. Otherwise, when descriptions for the language can
				// be installed, progress is published, they are installed and the lookup is
				// repeated; a miss then gives the not-found text.
				dc=mTable.findFirstByNameAndLocale(item.code,here.getLanguage());
				if(dc==null){
					// get the default to see whether it triggers a locale download
					dc=mTable.findFirstByNameAndLocale(item.code, null);
					if(dc!=null){
						if(dc.isCustom()){
							// already have the default, just use it as-is;
						}else if(mTable.canInstallDtcDescriptionsForLocale(mContext,here.getLanguage())){
							dc=null;	// try again to get a local description
							publishProgress(getString(R.string.dtc_loading_codes_locale,here.getDisplayLanguage()));
							mTable.installDtcDescriptionsForLocale(mContext,here.getLanguage());
							dc=mTable.findFirstByNameAndLocale(item.code,here.getLanguage());
						}
					}
				}
				// A miss in any branch gives the not-found text with the code; only an exception
				// gives null.
				return dc!=null?dc.getDescription():
					getString(mDtcNotFoundResId, item.code);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try{
				// dismissDialog throws when this dialog was never shown, as when no progress was
				// published, so errors are swallowed. removeDialog discards the dialog so the next
				// show builds a fresh one.
				mConfigInstance.activity.dismissDialog(DIALOG_PROGRESS);
				mConfigInstance.activity.removeDialog(DIALOG_PROGRESS);
			}catch(Throwable th){}
			// Drops the reference so this run's dialog is not reused.
			mProgressDialog=null;
		}
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			// Stored on the screen so a dialog created or prepared later shows the same text.
			mConfigInstance.activity.mProgressMessage=values[0];
			if(mProgressDialog==null){
				mConfigInstance.activity.showDialog(DIALOG_PROGRESS);
			}else{
				mProgressDialog.setMessage(values[0]);
			}
		}
		
		/**
		 * Null detaches the task, so the next progress update shows the dialog through the screen
		 * again.
		 */
		void setProgressDialog(ProgressDialog dlg){
			mProgressDialog=dlg;
		}
		
		/**
		 * Set inside doInBackground, so this is null until the task has begun work.
		 */
		String getInitialProgressString(){
			return mInitialProgressString;
		}
	}
	
	/**
	 * Builds share text: the preamble line, then a blank line and one 'code: description' line per
	 * item, each found by the parent's lookup. Example: codes A and B give the preamble, a blank
	 * line, 'A: …' and 'B: …'.
	 */
	class BuildDTCMessageBody extends RetrieveDescriptionTask{

		BuildDTCMessageBody(Context context, DiagCodeTable table) {
			super(context, table);
			// Missing descriptions read as the no-description text instead of the not-found
			// message.
			mDtcNotFoundResId=R.string.diag_dtc_no_desc;
		}
		
		@Override
		protected String doInBackground(DiagnosticCodes.Item... items) {
			StringBuilder sb=new StringBuilder();
			sb.append(getString(R.string.diag_dtc_share_preamble)).append("\n");
			for(DiagnosticCodes.Item item:items){
				String desc=super.doInBackground(item);
				sb.append("\n").append(item.code).append(": ").append(desc);
			}
			return sb.toString();
		}
		
	}
	
	/**
	 * Builds export text: a header line 'code,description', one line per item with the description
	 * in double quotes, and a trailing newline. Example: one code A with description D gives
	 * 'code,description', then 'A,"D"', then an empty last line.
	 */
	class BuildCSVExport extends RetrieveDescriptionTask{

		BuildCSVExport(Context context, DiagCodeTable table){
			super(context,table);
		}
		
		@Override
		protected String doInBackground(DiagnosticCodes.Item... items) {
			StringBuilder sb=new StringBuilder("code,description");
			for(DiagnosticCodes.Item item:items){
				String desc=super.doInBackground(item);
				sb.append("\n").append(item.code).append(",\"").append(desc).append("\"");
			}
			sb.append("\n");
			return sb.toString();
		}
		
	}
}
