/*
 * Shows live vehicle readings from the app-wide EcoRoute device as a screen of gauges while it is
 * connected, and otherwise either a list of available vehicle data or a promo view. setupView
 * reads the saved pids, categories, orders and gauge types, inflates a layout sized by the pid
 * count through GaugeFactory, and binds pids to gauges by position. updateActivePids then pushes
 * one command per pid to the device. Listeners are attached in onResume and removed in onPause;
 * while attached they feed values into gauges, rebuild the view on connection events and restore
 * dropped pids. Picker results and context-menu swaps keep mGauges, mActivePids and the category,
 * type and order lists aligned by index, pair needPid with dontNeedPid, and persist the result.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmin.android.apps.mech.device.DefaultConnectionListener;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.request.SaePidCommand;
import com.garmin.android.apps.mech.device.request.SaePidCommandList;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;
import com.garmin.android.apps.mech.util.Strings;
import com.garmin.android.apps.mech.widget.AbstractDialGauge;
import com.garmin.android.apps.mech.widget.DigitalDialGauge;
import com.garmin.android.apps.mech.widget.FullDialGauge;
import com.garmin.android.apps.mech.widget.Gauge;
import com.garmin.android.apps.mech.widget.Gauges;
import com.garmin.android.apps.mech.widget.HalfDialGauge;
import com.garmin.android.apps.mech.widget.HistogramDialGauge;
import com.garmin.android.apps.mech.widget.TextGauge;
import com.garmin.android.apps.mech.widget.WideDialGauge;
import com.garmin.android.apps.mech.widget.factory.GaugeFactory;

import java.util.ArrayList;
import java.util.Collection;

public class GaugesTab extends Activity implements EcoRouteDevice.UserMessageListener
{
	/**
	 * Key in the instance-state bundle that records whether the intro broadcast still has to be
	 * sent.
	 */
	private static final String STATE_SHOW_INTRO = "state.show.intro";
	private static final String TAG = GaugesTab.class.getSimpleName();

	/**
	 * Category of each gauge position, saved as "gauge.categories"; picker results and swaps
	 * replace the entry at the gauge's index in mGauges.
	 */
	ArrayList<VehicleData.Category> mActiveGaugeCategories;
	/**
	 * Layout order of each gauge position; after a full picker selection it is simply 0..n-1.
	 */
	ArrayList<Integer> mActiveGaugeOrders;
	/**
	 * Gauge type of each position, saved as "gauge.types"; context-menu swaps overwrite the entry
	 * at the swapped gauge's index.
	 */
	ArrayList<GaugeFactory.GaugeTypes> mActiveGaugeTypes;
	
    /**
     * Pid shown at each gauge position, saved in the app-wide preferences as "gauge.pids"; every
     * entry holds one count through VehicleData.needPid, which onDestroy or a swap gives back.
     */
    ArrayList<Integer> mActivePids;
    /**
     * Gauges found in mConnectedView; updateGaugePids gives the gauge at index i the pid at
     * mActivePids index i.
     */
    ArrayList<Gauge> mGauges;
    
    private ListView mDisconnectedListView;
    private RelativeLayout mConnectedView;
    private View mDisconnectedView;
    private View mPromoView;

    EcoRouteDevice mDevice;
    /**
     * Device state seen by the last setupView; onResume compares it with the current state to
     * decide whether to rebuild.
     */
    private EcoRouteDevice.State mDeviceState;

    /**
     * True until onResume sends the intro broadcast; kept across recreation through the
     * instance-state bundle.
     */
    private boolean mShowIntroText = false;
    
	/* Default layout order for the first two gauges. */
	private static final int GAUGE_ORDER_DEFAULT_1 = 0;
	private static final int GAUGE_ORDER_DEFAULT_2 = 1;

    /**
     * Set in onCreateContextMenu because onContextItemSelected receives only the MenuItem, not the
     * view.
     */
    private Gauge mLongPressedGauge;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gauges);
        
        // The device object is shared app-wide, so this tab only adds and removes listeners on it
        // and never owns the connection.
        mDevice = MechanicApp.getInstance().getEcoRouteDevice();

        mConnectedView = (RelativeLayout)findViewById(R.id.connectedView);
        mDisconnectedView = findViewById(R.id.disconnectedView);
        mPromoView = findViewById(R.id.promoView);
        mDisconnectedListView = (ListView)findViewById(R.id.vehicle_data_list);
        
        // Determine if we need to show intro text.
        mShowIntroText = true;
        
        // setupView also records mDeviceState, so the first onResume rebuilds only if the state
        // has moved since.
        setupView();
    }

    @Override
    protected void onPause()
    {
    	super.onPause();
        Log.v(TAG, "onPause()");
        // Listeners come off while paused so a hidden tab does not redraw or resend pids; pid
        // counts are held until onDestroy.
        mDevice.removeConnectionListener(mConnectionListener);
        mDevice.removeUserMessageListener(GaugesTab.this);
        mDevice.removeVehicleDataListener(mVehicleListener);
        mDevice.removePIDSupportChangeListener(mPidSupportListener);
    }
    
    @Override
    protected void onResume()
    {
    	super.onResume();
        Log.v(TAG, "onResume()");
        mDevice.addConnectionListener(mConnectionListener);
        mDevice.addUserMessageListener(GaugesTab.this);
        mDevice.addVehicleDataListener(mVehicleListener);
        mDevice.addPIDSupportChangeListener(mPidSupportListener);
        // A changed state means the shown view (gauges, list or promo) no longer matches, so the
        // whole view is rebuilt.
        if (mDevice.getState() != mDeviceState)
        {
        	setupView();
            if (mDevice.isConnected())
            {
                Log.v(TAG, "mActivePids=" + mActivePids);
                Log.v(TAG, "saeCommandList=" + mDevice.getActivePIDList());
            }
        }
        else if (mDevice.isConnected())
        {
            // The connection may have ended and come back while this tab was paused, which
            // cleared the counts of the gauges' pids.
            updateActivePids();
        }

        if (mShowIntroText)
        {
            // Asks a receiver to show gauges_intro_text; the flag is cleared so the broadcast goes
            // out once per activity, and the saved state stops a recreated one from sending it
            // again.
            Intent i = new Intent("com.garmin.android.internal.ACTION_INTRO_TEXT");
            i.putExtra("extra.resid", R.string.gauges_intro_text);
            sendBroadcast(i);
            mShowIntroText = false;
        }
    }

    /**
     * A recreated tab counts the saved pids again, so this one gives its counts back.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Null when setupView never took the connected branch, in which case no counts were taken.
        if (mActivePids != null)
        {
            for (int pid : mActivePids)
            {
                VehicleData.dontNeedPid(pid);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_SHOW_INTRO, mShowIntroText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate has set the flag to true and before onResume, so the saved
        // value decides whether the intro is shown.
        mShowIntroText = savedInstanceState.getBoolean(STATE_SHOW_INTRO);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
    	// Right now, only dialgauges have contextmenus
    	if (v instanceof Gauge)
    	{
    		// Kept for onContextItemSelected, which must find this view in mGauges and copy its
    		// category and pid.
    		mLongPressedGauge = (Gauge)v;
        	ArrayList<Integer> gaugeOptionsList = getGaugeOptionsForContextMenu(v);
    		// Each option's string resource id serves as both item id and title, so
    		// onContextItemSelected can switch on R.string ids; orders start at 1, e.g. a full
    		// gauge lists half, wide, digital and hist as orders 1 to 4.
    		int MENU_OFFSET = 1;
    		int MENU_ORDER;
    		int MENU_ITEM;
	    	for (int i = 0; i < gaugeOptionsList.size(); i++)
	    	{
	    		MENU_ORDER = i + MENU_OFFSET;
	    		MENU_ITEM = (gaugeOptionsList.get(i));
	    		menu.add(0, MENU_ITEM, MENU_ORDER, MENU_ITEM);
	    	}
	    	menu.setHeaderTitle(R.string.select_gauge_type_title);    		
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
    	Gauge newGauge = null;
    	// Position of the pressed gauge in mGauges, used to update mActiveGaugeTypes at the same
    	// index as the view it replaces.
    	int index = GaugeFactory.getIndexOf((View)mLongPressedGauge,mGauges);
    	switch(item.getItemId())
    	{
	    	case R.string.full_g:    		
	    		// The category argument is null because the category is copied from the old gauge
	    		// below; only the type changes.
	    		newGauge = GaugeFactory.replaceGaugeInView(this,(View)mLongPressedGauge,null,mConnectedView,GaugeFactory.GaugeTypes.FULL);
	    		if (newGauge != null) mActiveGaugeTypes.set(index, GaugeFactory.GaugeTypes.FULL);
	    		break;
	    	case R.string.wide_g:
	    		newGauge = GaugeFactory.replaceGaugeInView(this,(View)mLongPressedGauge,null,mConnectedView,GaugeFactory.GaugeTypes.WIDE);
	    		if (newGauge != null) mActiveGaugeTypes.set(index, GaugeFactory.GaugeTypes.WIDE);
	    		break;
	    	case R.string.half_g:
	    		newGauge = GaugeFactory.replaceGaugeInView(this,(View)mLongPressedGauge,null,mConnectedView,GaugeFactory.GaugeTypes.HALF);
	    		if (newGauge != null) mActiveGaugeTypes.set(index, GaugeFactory.GaugeTypes.HALF);
	    		break;
	    	case R.string.digital_g:
	    		newGauge = GaugeFactory.replaceGaugeInView(this,(View)mLongPressedGauge,null,mConnectedView,GaugeFactory.GaugeTypes.DIGITAL);
	    		if (newGauge != null) mActiveGaugeTypes.set(index, GaugeFactory.GaugeTypes.DIGITAL);
	    		break;
	    	case R.string.hist_g:
	    		newGauge = GaugeFactory.replaceGaugeInView(this,(View)mLongPressedGauge,null,mConnectedView,GaugeFactory.GaugeTypes.HISTOGRAM);
	    		if (newGauge != null) mActiveGaugeTypes.set(index, GaugeFactory.GaugeTypes.HISTOGRAM);
	    		break;
    	}
    	// newGauge stays null when the selected id matched no case or the factory failed, and then
    	// nothing is unregistered or saved.
    	if (newGauge != null)
    	{
    		// clear the old gauge
    		unregisterForContextMenu((View)mLongPressedGauge);
    		((View)mLongPressedGauge).setOnClickListener(null);
    		
    		// set the category for the new gauge
    		((AbstractDialGauge)newGauge).setCategory(((AbstractDialGauge)mLongPressedGauge).getCategory());
    		
    		// set the listeners for the new gauge
    		setListenersForGauge(newGauge);
    		
    		// show the current value in the new gauge
    		VehicleData vd = VehicleData.findVehicleDataByPid(mLongPressedGauge.getPid());
    		if (vd != null)
    		{
    			newGauge.setPid(vd.getPid());
    			newGauge.setValue(vd);
    		}
    		
    		// get the new gauge into the gauge list
    		updateGaugeList(mLongPressedGauge,newGauge);
    		
    		// update the active pid list for the device
    		updateActivePids();
    		
    		// get the new gauge state into prefs
    		writeGaugeInfoToPrefs();    		
    	}
    	
        return super.onContextItemSelected(item);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled picker leaves the gauges and all saved lists as they were.
        if (RESULT_OK == resultCode)
        {
            switch (requestCode)
            {
                case AppConstants.REQ_PICK_ITEMS:
                {
                	// Two result shapes arrive here: a full selection array from
                	// onGaugesRequested, or a single swap (extra.gauge.id plus extra.new.pid) from
                	// mGaugeClickListener.
                	int[] selectedGauges = data.getIntArrayExtra("extra.selected.gauge.pids");
                		
                	// Determine the case of the return from PickGaugeActivity
                	if (selectedGauges != null)
                	{
                        // The old gauge views are removed below, so their click and context-menu
                        // hooks are detached first.
                        for (Gauge g : mGauges)
                        {
                        	((View)g).setOnClickListener(null);
                        	if ((g instanceof AbstractDialGauge))
                        	{
		                    	unregisterForContextMenu((View)g);
                        	}                    	
                        }
                        
                        mActiveGaugeCategories.clear();
                        mActiveGaugeOrders.clear();
                        mActiveGaugeTypes.clear();
                        
                        // Rebuilds the parallel lists from the selection: position i gets order i
                        // and a default type from its category, e.g. a TEMPERATURE pid gets a HALF
                        // gauge.
                        ArrayList<Integer> activePIDs = arrayToList(selectedGauges);
                        int size = activePIDs.size();
                        for (int i = 0 ; i < size ; i++)
                        {
                        	// Assumes every picked pid has a VehicleData entry to read its
                        	// category from.
                        	VehicleData.Category category = VehicleData.findVehicleDataByPid(activePIDs.get(i)).getCategory();
                        	mActiveGaugeCategories.add(category);
                        	mActiveGaugeOrders.add(i);
                        	if (getGaugeTypeForCategory(category) != null) mActiveGaugeTypes.add(getGaugeTypeForCategory(category));
                        }
                        
                        mConnectedView.removeAllViews();
                        // The layout is chosen by the number of picks, e.g. 3 picks inflate
                        // gauge_3 and more than 8 inflate gauge_9; categories are passed and types
                        // are not.
                        GaugeFactory.inflateView(getApplicationContext(),mActiveGaugeCategories,mActiveGaugeOrders,getLayoutIdFor(activePIDs.size()),getOrientation(),mConnectedView,null);
                        
                        mGauges = Gauges.findGaugesIn(mConnectedView);
                        // The gauges are freshly inflated, so set their listeners.
                        for (Gauge g : mGauges)
                        {
                        	setListenersForGauge(g);
                        }
                        
                        // Make sure that no gauges are showing old info.
                        // This needs to fire before we actually do the update of gauge pids or
                        // you might instantly be showing old pid data in a new gauge.
                        for (Gauge g : mGauges)
                        {
                        	// Until updateGaugePids assigns real pids, an incoming reading cannot
                        	// reach a gauge through the old pid.
                        	g.setPid(-1);
                        	g.setValue(null);
                        }
                        
                        // Pids are assigned by position, matching the order of selectedGauges and
                        // of the rebuilt lists.
                        updateGaugePids(activePIDs);
                        
                        // Remove previously active pids.
                        if (mActivePids != null)
                        {
                        	// Releases use the old mActivePids, so this must run before the field
                        	// is replaced. needPid then runs once for every pid in the new
                        	// selection.
                        	for (int pid : mActivePids)
                        	{
                        		VehicleData.dontNeedPid(pid);
                        	}
                        }
                        
                        mActivePids = activePIDs;
                        VehicleData.needPids(selectedGauges);
                        
                        // Counts for the new pids were taken just above, so this only sends the
                        // commands and saves "gauge.pids".
                        updateActivePids();
                        
                        // write the category list to saved prefs
                        writeGaugeInfoToPrefs();
                	}
                	else
                	{
                		// check if we just finished swapping someone out.
                		int gaugeIndex = data.getIntExtra("extra.gauge.id", -1);
                		// The id is the view id that mGaugeClickListener put in the request; the
                		// default -1 applies when the extra is missing.
                		View v = findViewById(gaugeIndex);
                		if ((v != null) && (v instanceof Gauge))
                		{
                			int pid = data.getIntExtra("extra.new.pid", -1);
                			
                			Gauge newGauge = null;
                			// A TextGauge is kept and only given the new pid; any other gauge is
                			// rebuilt with a dial chosen for the new pid's category.
                			if (v instanceof TextGauge)
                			{
                				newGauge = (Gauge)v;
                			}
                			else
                			{
                				newGauge = GaugeFactory.replaceGaugeInView(this, v, getCategoryForPid(pid),mConnectedView, null);
                			}
                			// The same index addresses mGauges, mActivePids and the category and
                			// type lists.
                			int index = GaugeFactory.getIndexOf(v, mGauges);
	                		
                			if (newGauge != null)
                			{
                				// get the old gauge out of the records
                				if (v instanceof AbstractDialGauge)
                				{
                					unregisterForContextMenu(v);
                				}
                				
                				v.setOnClickListener(null);
                				
                				// Part 1: set the listeners for the new gauge
                				setListenersForGauge(newGauge);
                				
                				// Part 2: get the new PID in for the category list
                				replaceGaugeCategoryInList(pid,index);
                				
                				// Part 2.2: get the new PID in for the gauge type list
                				replaceGaugeTypeInList(VehicleData.findVehicleDataByPid(pid).getCategory(),index);
                				
                                // Get the gauge started with its new PID right now.
                                VehicleData vd = VehicleData.findVehicleDataByPid(pid);
                                if (vd != null)
                                {
                                	newGauge.setPid(vd.getPid());
                                	newGauge.setValue(vd);
                                }   				
                				
                				// Part 3: Update the new gauge list
                				updateGaugeList((Gauge)v,newGauge);
                				
                				// Part 4: get the old PID out of the device tracking
                				VehicleData.dontNeedPid(mActivePids.get(index).intValue());
                				
                				// Part 5: get the new PID in the device tracking
                				mActivePids.set(index, new Integer(pid));
                				// One count for the new pid, matching the slot it now fills.
                				VehicleData.needPid(pid);
                				
                				// Part 6: ask the device to track the new pid
                				updateActivePids();
                				
                				// Part 7: get the new gauge state into prefs
                				writeGaugeInfoToPrefs();
                				
                				
                        	}
                		}
                	}   
                }
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onGaugesRequested()
    {
        // Collects the current pids in gauge order as the picker's preselection; an empty list is
        // sent while no gauges exist.
        ArrayList<Integer> gauges = new ArrayList<Integer>();

        if (mGauges != null)
        {
            for (Gauge g : mGauges)
            {
                gauges.add(g.getPid());
            }
        }

        Intent i = new Intent(this, PickGaugeActivity.class)
                .putExtra("extra.selections", gauges);
        // The picker's answer comes back through onActivityResult as extra.selected.gauge.pids.
        startActivityForResult(i, AppConstants.REQ_PICK_ITEMS);    	
    }
    
    /**
     * Builds one current-info command per mActivePids entry at the device's ECU address, merges
     * them into the device's list, sets that list on the device and saves the pids in gauge order.
     * Any exception is only printed, so a failed setActivePIDs also leaves "gauge.pids" unwritten.
     */
    void updateActivePids()
    {
        int size = mActivePids.size();
        SaePidCommand[] cmds = new SaePidCommand[size];
        for (int i = 0 ; i < size ; i++)
        {
            int pid = mActivePids.get(i);
            // The tab needs each pid once, when it takes it on; only a pid whose count was
            // cleared (the connection ended while this tab was paused) is needed again here.
            if (VehicleData.getReferenceCountFor(pid) == 0)
            {
                VehicleData.needPid(pid);
            }
            cmds[i] = new SaePidCommand(mDevice.getEcuAddress(),Types.SID_CURRENT_INFO,pid);
        }

        // addMissing merges into the device's current list, so commands already in it and absent
        // from mActivePids stay in it; setActivePIDs drops those nothing needs any more. A new list
        // is built only when the device has none.
        SaePidCommandList list = mDevice.getActivePIDList();
        if (list != null)
        {
            list.addMissing(cmds);
        }
        else
        {
            list = new SaePidCommandList(cmds);
        }

        try
        {
        	// Logs each command with the pid's short name when the pid has a VehicleData entry.
        	Log.v(TAG, "Setting PID list to:");
        	for (SaePidCommand cmd : list.getCommands())
        	{
        		VehicleData vd = VehicleData.findVehicleDataByPid(cmd.getPid());
        		if (vd != null)
        		{
        			Log.v(TAG, String.format("Pid %d (%s)", cmd.getPid(), vd.getShortName()));
        		}
        		else
        		{
        			Log.v(TAG, String.format("Pid %d", cmd.getPid()));
        		}
        	}
            mDevice.setActivePIDs(list);
            
            SharedPreferences prefs = MechanicApp.getInstance().getPreferences();
            // Joined with commas in gauge order; setupView splits on ',' to read it back.
            prefs.edit().putString("gauge.pids", Strings.join(mActivePids, ',')).commit();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void writeGaugeInfoToPrefs()
    {
        // Activity-private preferences, unlike "gauge.pids", which lives in the app-wide
        // preferences; setupView falls back to defaults when the three lists' lengths differ.
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        p.edit().putString("gauge.categories", Strings.join(mActiveGaugeCategories, ','))
        		.putString("gauge.types", Strings.join(mActiveGaugeTypes, ','))
        		.putString("gauge.order", Strings.join(mActiveGaugeOrders, ','))
        		.commit();
    }
    
    /**
     * Maps a gauge count to its layout; every count outside 1..8, including 0, gets gauge_9.
     */
    int getLayoutIdFor(int num)
    {
    	int layoutId;
    	switch(num)
    	{
    		case 1:
    			layoutId = R.layout.gauge_1;
    			break;
    		
    		case 2:
    			layoutId = R.layout.gauge_2;
    			break;
    			
    		case 3:
    			layoutId = R.layout.gauge_3;    			
    			break;
    			
    		case 4:
    			layoutId = R.layout.gauge_4;
    			break;
    			
    		case 5:
    			layoutId = R.layout.gauge_5;    			
    			break;
    			
    		case 6:
    			layoutId = R.layout.gauge_6;
    			break;
    		
    		case 7:
    			layoutId = R.layout.gauge_7;
    			break;
    			
    		case 8:
    			layoutId = R.layout.gauge_8;
    			break;
    			
    		default:
    			layoutId = R.layout.gauge_9;
    			break;
    	}
    	return layoutId;
    }
    
    /**
     * Pairs gauge i with pid i; with 3 gauges and 2 pids the third gauge keeps its current pid,
     * and pids beyond the gauge count are ignored.
     */
    void updateGaugePids(ArrayList<Integer> activePids)
    {
        Gauge[] gauges = mGauges.toArray(new Gauge[mGauges.size()]);
        for(int i = 0; i < gauges.length; i++)
        {
        	if (i < activePids.size())
        	{
        		gauges[i].setPid(activePids.get(i));
        	}
        }
    }
    
    private VehicleData.Category getCategoryForPid(int pid)
    {
    	return VehicleData.findVehicleDataByPid(pid).getCategory();    	
    }
    
    /**
     * Default gauge type per category: RPM, SPEED, PERCENTAGE and GENERIC get FULL, TEMPERATURE
     * gets HALF, PRESSURE gets WIDE and any other category gets DIGITAL.
     */
    private GaugeFactory.GaugeTypes getGaugeTypeForCategory(VehicleData.Category category)
    {
    	GaugeFactory.GaugeTypes type;
    	switch (category)
    	{
    		case RPM:
    		case SPEED:
    		case PERCENTAGE:
    		case GENERIC:
    			type = GaugeFactory.GaugeTypes.FULL;
    			break;
    				
    		case TEMPERATURE:
    			type = GaugeFactory.GaugeTypes.HALF;
    			break;
    			
    		case PRESSURE:
    			type = GaugeFactory.GaugeTypes.WIDE;
    			break;
    			
    		default:
    			type = GaugeFactory.GaugeTypes.DIGITAL;
    			break;
    	}
    	return type;
    }

    /**
     * Boxes the ints in their original order, keeping positions aligned with the gauges.
     */
    private ArrayList<Integer> arrayToList(int[] array)
    {
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	for (int i = 0 ; i < array.length ; i++)
    	{
    		list.add(array[i]);
    	}
    	return list;
    }

    /**
     * Replacing in place keeps the gauge at the same index as its entries in the parallel lists;
     * an old gauge that is not found makes the new one go at the end.
     */
    private void updateGaugeList(Gauge oldGauge, Gauge newGauge)
    {
    	// We've already inserted the new gauge into the view, so we just need to find the
    	// proper place for the new gauge
        int index = mGauges.indexOf(oldGauge);
        if (index != -1)
        {
        	mGauges.set(index, newGauge);
        }
        else
        {
        	mGauges.add(newGauge);
        }
    }
    
    /**
     * Gives the category at position i to gauge i; i advances over non-dial gauges too, so
     * positions stay aligned, and gauges past the list's end are left alone.
     */
    private void setCategoriesForDialGauges()
    {
    	if ((mGauges != null) && (mActiveGaugeCategories != null))
    	{
        	int size = mActiveGaugeCategories.size();
        	int i = 0;
    		for (Gauge g : mGauges)
    		{
    			if ((i < size) && g instanceof AbstractDialGauge)
    			{
    				((AbstractDialGauge)g).setCategory(mActiveGaugeCategories.get(i));
    			}
    			i++;
    		}
    	}
    }
    
    private void replaceGaugeCategoryInList(int newPid, int index)
    {
        VehicleData.Category category = VehicleData.findVehicleDataByPid(newPid).getCategory();
        mActiveGaugeCategories.set(index, category);
    }
    
    private void replaceGaugeTypeInList(VehicleData.Category category, int index)
    {
    	GaugeFactory.GaugeTypes type = getGaugeTypeForCategory(category);
    	mActiveGaugeTypes.set(index, type);
    }
    
    /**
     * Any name valueOf rejects throws, and the catch appends RPM and SPEED after whatever was
     * already parsed, e.g. "RPM,BOGUS" yields RPM, RPM, SPEED; an empty string splits to one empty
     * name and yields just RPM, SPEED.
     */
    private void createActiveGaugeCategoriesList(String str, ArrayList<VehicleData.Category> list)
    {
    	try
    	{
	    	String[] cats = str.split(",");
	    	for (int i = 0 ; i < cats.length ; i++)
	    	{
	    		list.add(VehicleData.Category.valueOf(cats[i]));
	    	}
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "Exception caught during creating category list", ex);
    		list.add(VehicleData.Category.RPM);
    		list.add(VehicleData.Category.SPEED);
        }    		
    }
    
    /**
     * Same fallback as the category list: "0,x" yields 0, 0, 1.
     */
    private void createActiveGaugeOrderList(String str, ArrayList<Integer> list)
    {
    	try
    	{
	    	String[] cats = str.split(",");
	    	for (int i = 0 ; i < cats.length ; i++)
	    	{
	    		list.add(Integer.parseInt(cats[i]));
	    	}
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "Exception caught during creating order list", ex);
    		list.add(GAUGE_ORDER_DEFAULT_1);
    		list.add(GAUGE_ORDER_DEFAULT_2);
        }    		
    }    
    
	/**
	 * Same fallback as the category list, with FULL, FULL appended on the first bad name.
	 */
	private void createActiveGaugeTypesList(String str, ArrayList<GaugeFactory.GaugeTypes> list)
    {
    	try
    	{
	    	String[] gaugeTypes = str.split(",");
	    	for (int i = 0 ; i < gaugeTypes.length ; i++)
	    	{
	    		list.add(GaugeFactory.GaugeTypes.valueOf(gaugeTypes[i]));
	    	}
    	}
    	catch (Exception ex)
    	{
    		Log.e(TAG, "Exception caught during creating gauge type list",ex);
    		list.add(GaugeFactory.GaugeTypes.FULL);
    		list.add(GaugeFactory.GaugeTypes.FULL);
    	}
    }
    
    private int getOrientation()
    {
    	// Configuration orientation, passed to GaugeFactory.inflateView so it can pick a layout
    	// for portrait or landscape.
    	return getResources().getConfiguration().orientation;
    }
    
    /**
     * Only dial gauges get a context menu for changing type; every gauge gets the click listener
     * that opens the pid picker.
     */
    private void setListenersForGauge(Gauge g)
    {
    	if (g instanceof AbstractDialGauge)
    	{
    		registerForContextMenu((AbstractDialGauge)g);
    	}
    	((View)g).setOnClickListener(mGaugeClickListener);
    }
    
    /**
     * Each dial type offers the other four types; any other view gets an empty list, so its menu
     * shows only the header.
     */
    private ArrayList<Integer> getGaugeOptionsForContextMenu(View v)
    {
    	ArrayList<Integer> list = new ArrayList<Integer>();
		
    	if (v instanceof FullDialGauge)
    	{
    		list.add(R.string.half_g);
    		list.add(R.string.wide_g);
    		list.add(R.string.digital_g);
    		list.add(R.string.hist_g);
    	}
    	else if (v instanceof HalfDialGauge)
    	{
    		list.add(R.string.full_g);
    		list.add(R.string.wide_g);
    		list.add(R.string.digital_g);
    		list.add(R.string.hist_g);
    	}
    	else if (v instanceof WideDialGauge)
    	{
    		list.add(R.string.full_g);
    		list.add(R.string.half_g);
    		list.add(R.string.digital_g);
    		list.add(R.string.hist_g);
    	}
    	else if (v instanceof DigitalDialGauge)
    	{
    		list.add(R.string.full_g);
    		list.add(R.string.wide_g);
    		list.add(R.string.half_g);
    		list.add(R.string.hist_g);
    	}
    	else if (v instanceof HistogramDialGauge)
    	{
    		list.add(R.string.full_g);
    		list.add(R.string.half_g);
    	    list.add(R.string.wide_g);    		
    		list.add(R.string.digital_g);
    	}
    	
    	return list;
    }
    
    /**
     * Records the device state, then either rebuilds the gauges from saved preferences (connected)
     * or shows the vehicle data list or the promo, depending on "connected.before".
     */
    private void setupView()
    {
        mDeviceState = mDevice.getState();

        SharedPreferences shared = MechanicApp.getInstance()
                .getPreferences();

        if (mDevice.isConnected())
        {
            mConnectedView.setVisibility(View.VISIBLE);
            mDisconnectedView.setVisibility(View.GONE);
            mPromoView.setVisibility(View.GONE);
            
            mGauges = Gauges.findGaugesIn(mConnectedView);
            for (Gauge g : mGauges)
            {
            	((View)g).setOnClickListener(mGaugeClickListener);
            }
            
          // Default pids are engine RPM and vehicle speed, matching the default RPM and SPEED
          // categories and two FULL gauges.
          String def = String.format("%d,%d", Types.PID_ENGINE_RPM, Types.PID_VEHICLE_SPEED);
          
          String savedPids = shared.getString("gauge.pids", def);
          SharedPreferences gaugePrefs = getPreferences(MODE_PRIVATE);
          String savedCategories = gaugePrefs.getString("gauge.categories", String.format("%s,%s", VehicleData.Category.RPM,VehicleData.Category.SPEED));    
          String savedOrder = gaugePrefs.getString("gauge.order", String.format("%d,%d",GAUGE_ORDER_DEFAULT_1,GAUGE_ORDER_DEFAULT_2));
          String savedTypes = gaugePrefs.getString("gauge.types", String.format("%s,%s",GaugeFactory.GaugeTypes.FULL,GaugeFactory.GaugeTypes.FULL));
          
          mActivePids = new ArrayList<Integer>();
          mActiveGaugeCategories = new ArrayList<VehicleData.Category>();
          mActiveGaugeOrders = new ArrayList<Integer>();
          mActiveGaugeTypes = new ArrayList<GaugeFactory.GaugeTypes>();
          
          // make sure everything is in sync
          if ((savedCategories.split(",").length != savedOrder.split(",").length) || (savedOrder.split(",").length != savedTypes.split(",").length))
          {
	          savedCategories = String.format("%s,%s",VehicleData.Category.RPM,VehicleData.Category.SPEED);
	          savedOrder = String.format("%d,%d",GAUGE_ORDER_DEFAULT_1,GAUGE_ORDER_DEFAULT_2);
	          savedTypes = String.format("%s,%s",GaugeFactory.GaugeTypes.FULL,GaugeFactory.GaugeTypes.FULL);
	          savedPids = String.format("%d,%d", Types.PID_ENGINE_RPM, Types.PID_VEHICLE_SPEED);          	
          }
          
          createActiveGaugeCategoriesList(savedCategories,mActiveGaugeCategories);
          createActiveGaugeOrderList(savedOrder,mActiveGaugeOrders);
          createActiveGaugeTypesList(savedTypes,mActiveGaugeTypes);
          
          // A bad pid entry makes the catch append RPM and speed after the pids already parsed.
          try
          {
            String[] pids = savedPids.split(",");

            for (String pid : pids)
            {
                mActivePids.add(Integer.valueOf(pid));
            }
            
          }
          catch (Exception ex)
          {
              Log.e(TAG, "Exception making sense of saved PID string", ex);
              mActivePids.add(Types.PID_ENGINE_RPM);
              mActivePids.add(Types.PID_VEHICLE_SPEED);
          }
          // One count per loaded pid; updateActivePids then sees non-zero counts and does not take
          // them again.
          for (int pid : mActivePids)
          {
              VehicleData.needPid(pid);
          }
          
          // The layout is sized by the number of pids, not by the number of saved categories.
          int layoutId = getLayoutIdFor(mActivePids.size());
          mConnectedView.removeAllViews();
          // Passes types and no categories here; categories go on afterwards through
          // setCategoriesForDialGauges.
          GaugeFactory.inflateView(getApplicationContext(),null, mActiveGaugeOrders, layoutId, getOrientation(), mConnectedView,mActiveGaugeTypes);
          
          mGauges = Gauges.findGaugesIn(mConnectedView);
          updateGaugePids(mActivePids);
          setCategoriesForDialGauges();
          
          for (Gauge g : mGauges)
          {
          	setListenersForGauge(g);
          }

          updateActivePids();
          
          // write the current gauge state back into the preferences
          writeGaugeInfoToPrefs();
        }
        else
        {
            mConnectedView.setVisibility(View.GONE);

            // Set elsewhere and only read here: a device seen before gets the data list, otherwise
            // the promo is shown.
            boolean connectedBefore = shared.getBoolean("connected.before", false);

            if (connectedBefore)
            {
            	mDisconnectedView.setVisibility(View.VISIBLE);
            	// A fresh adapter over all available vehicle data each time the disconnected view
            	// is set up.
            	mDisconnectedListView.setAdapter(new Adapter(this, VehicleData.availableVehicleData()));
            	mPromoView.setVisibility(View.GONE);
            }
            else
            {
            	mPromoView.setVisibility(View.VISIBLE);
            	mDisconnectedView.setVisibility(View.GONE);

                findViewById(R.id.promo_link).setOnClickListener(mTellMoreListener);
            }
        }    	
    }

    /**
     * Opens the gauge picker for the clicked gauge.
     */
    final View.OnClickListener mGaugeClickListener = new View.OnClickListener()
    {
    	// The Intent is built on the application context, while startActivityForResult belongs to
    	// this activity, so the result comes back to onActivityResult.
    	final Context mContext = MechanicApp.getInstance();
        public void onClick(View v)
        {
            Intent intent = new Intent(mContext, PickGaugeActivity.class);
            // The view id lets onActivityResult find this gauge with findViewById; the old pid is
            // sent only for Gauge views.
            intent.putExtra("extra.gauge.id", v.getId());
            if(v instanceof Gauge)
            {
            	intent.putExtra("extra.old.pid", ((Gauge)v).getPid());
            }
            startActivityForResult(intent,AppConstants.REQ_PICK_ITEMS);
        }
    };

    final View.OnClickListener mTellMoreListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.ecoroute_product_url)));
            startActivity(intent);
        }
    };

	final EcoRouteDevice.PIDSupportChangeListener mPidSupportListener =
			new EcoRouteDevice.PIDSupportChangeListener()
    {
        public void onActivePIDsChanged(SaePidCommandList list)
        {
            // A new list that leaves out a gauge's pid gets it back. updateActivePids notifies
            // again, and then every pid is in the list, so this does not loop.
            if (mDevice.isConnected() && mActivePids != null)
            {
                for (int pid : mActivePids)
                {
                    // The first pid missing from the device's list triggers a single resend, and
                    // the loop stops there.
                    if (!list.includes(pid))
                    {
                        updateActivePids();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Every connection event rebuilds the whole view, switching between the gauges and the
     * disconnected or promo views.
     */
    final EcoRouteDevice.ConnectionListener mConnectionListener = new DefaultConnectionListener()
    {
        public void onConnectionLost(Throwable ex)
        {
        	setupView();
        }
        public void onConnected(BluetoothSocket socket)
        {
			setupView();
        }
        public void onDeviceShutdown()
        {
			setupView();
        }
    };

    final EcoRouteDevice.VehicleDataListener mVehicleListener =
    		new EcoRouteDevice.VehicleDataListener()
    {
        public void onVehicleData(VehicleData data)
        {
            // Every gauge with a matching pid is updated, so two gauges showing the same pid both
            // change.
            for (Gauge gauge : mGauges)
            {
                if (gauge.getPid() == data.getPid())
                {
                    gauge.setValue(data);
                }
            }
        }
    };

    /**
     * Copies the collection into a list so positions stay fixed while the list is shown; item ids
     * are the positions.
     */
    class Adapter extends BaseAdapter
    {
        ArrayList<VehicleData> mItems = new ArrayList<VehicleData>();
        LayoutInflater mInflater;

        Adapter(Context ctx, Collection<VehicleData> data)
        {
            mInflater = LayoutInflater.from(ctx);
            mItems = new ArrayList<VehicleData>(data);
        }

        public int getCount()
        {
            return mItems.size();
        }

        public VehicleData getItem(int position)
        {
            return mItems.get(position);
        }

        public long getItemId(int position)
        {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            VehicleData vd = getItem(position);
            // A recycled row is reused; a new one is inflated without a parent only when none is
            // offered.
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.vehicle_data_item, null);
            }
            TextView gaugeNameView = (TextView)convertView.findViewById(R.id.name);
            gaugeNameView.setText(vd.getName());

            TextView descriptionView = (TextView)convertView.findViewById(R.id.description);
            descriptionView.setText(vd.getDescription());

            return convertView;
        }
    }
   
}
