/*
 * Fills the about screen with the app's version name, the connected device's product name and
 * software version, and a summary of the vehicle's OBD protocol and fuel-rate calculation mode.
 * Everything is computed once in onCreate from the device held by the application singleton, so
 * the screen does not update if the connection changes while it is open.
 */
package com.garmin.android.apps.mech;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.garmin.android.apps.mech.api.mlg.FuelConsumption;
import com.garmin.android.apps.mech.device.EcoRouteDevice;
import com.garmin.android.apps.mech.device.Types;
import com.garmin.android.apps.mech.device.response.ProductDataResponse;
import com.garmin.android.apps.mech.device.vehicle.VehicleData;

import java.util.HashMap;

public class AboutActivity extends Activity
{
    /**
     * Device shared through the application singleton, read only during onCreate.
     */
    EcoRouteDevice mDevice;
    
    // OBD protocol id -> display name resource
    private static final HashMap<Integer, Integer> sProtoNames = new HashMap<Integer, Integer>();
    /**
     * Protocol ids missing from this map are shown as the unknown-protocol string by
     * makeVehicleStatusString.
     */
    static
    {
        sProtoNames.put(Types.PROTOCOL_CAN, R.string.protocol_can);
        sProtoNames.put(Types.PROTOCOL_DEBUG, R.string.protocol_test);
        sProtoNames.put(Types.PROTOCOL_ISO, R.string.protocol_iso);
        sProtoNames.put(Types.PROTOCOL_KWP, R.string.protocol_kwp);
        sProtoNames.put(Types.PROTOCOL_PWM, R.string.protocol_pwm);
        sProtoNames.put(Types.PROTOCOL_TWN, R.string.protocol_twn);
        sProtoNames.put(Types.PROTOCOL_VPW, R.string.protocol_vpw);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        
        mDevice = MechanicApp.getInstance().getEcoRouteDevice();
        
        TextView verText = (TextView)findViewById(R.id.versionText);
        
        // A failure to read the package info is only logged, which leaves the version text at its
        // layout default.
        try
        {
            verText.setText(getString(R.string.about_fmt, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        TextView deviceStatus = (TextView)findViewById(R.id.device_status);
        TextView vehicleStatus = (TextView)findViewById(R.id.vehicle_status);

        // Product data and vehicle status are queried only while connected; otherwise both fields
        // show the same not-connected message.
        if (mDevice.isConnected())
        {
            ProductDataResponse prodData = mDevice.getProductData();
            if (prodData != null)
            {
                deviceStatus.setText(makeProductDataString(prodData));
            }
            else
            {
                deviceStatus.setText(R.string.about_device_prod_data_not_available);
            }
            
            vehicleStatus.setText(makeVehicleStatusString(mDevice));
        }
        else
        {
            deviceStatus.setText(R.string.about_device_not_connected);
            vehicleStatus.setText(R.string.about_device_not_connected);
        }        
    }
    
    private static String makeProductDataString(ProductDataResponse prod)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(prod.getName())
        .append('\n')
        .append(prod.getSoftwareVersion());
        return sb.toString();
    }
    
    /**
     * Builds two parts: a protocol line, then the fuel-rate mode label followed by either the
     * default-table text or the short names of the PIDs that mode needs.
     */
    private String makeVehicleStatusString(EcoRouteDevice device)
    {
        StringBuilder sb = new StringBuilder();

        Integer resId = sProtoNames.get(device.getObdProtocol());
        if (resId == null) resId = R.string.protocol_unknown;
        
        sb.append(getString(R.string.about_device_obd_proto_label)).append(" ").append(getString(resId)).append("\n");
        
        sb.append(getString(R.string.fuel_rate_calc_mode_title)).append(": ");
        FuelConsumption.AirflowCalcMode calcMode = FuelConsumption.currentCalcMode();
        // The default fuel table needs no PIDs, so no PID list is built for it.
        if (calcMode == FuelConsumption.AirflowCalcMode.DefaultFuelTable)
        {
            sb.append(getString(R.string.fuel_rate_calc_mode_default_table));
        }
        else
        {
            // When the mode returns no PID array, only the mode label is written, with nothing
            // after it.
            int [] pids = calcMode.requiredPids();
            if (pids != null)
            {
                sb.append(getString(R.string.fuel_rate_calc_using_pids)).append(" ");
                VehicleData vd;
                
                // Appends every PID except the last with a trailing comma, so for three PIDs with
                // known names A, B and C the text becomes "A, B, C"; PIDs with no VehicleData
                // entry are skipped.
                for (int i = 0; i < pids.length - 1; i++)
                {
                    int pid = pids[i];
                    vd = VehicleData.findVehicleDataByPid(pid);
                    if (vd != null)
                    {
                        sb.append(vd.getShortName()).append(", ");
                    }
                }

                // The last PID is appended separately so that no separator follows it.
                vd = VehicleData.findVehicleDataByPid(pids[pids.length - 1]);
                if (vd != null)
                {
                    sb.append(vd.getShortName());
                }

                
            }
        }
        
        
        return sb.toString();
    }
}
