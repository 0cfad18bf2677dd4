/*
 * SID 0x01 request for the given PID, addressed to the device's ECU, defaulting to PID 0x00 with
 * extra left at 0xFF.
 */
package com.garmin.android.apps.mech.device.request;

import com.garmin.android.apps.mech.device.EcoRouteDevice;

public class SupportedPIDsCommand extends SaePidCommand {

  public SupportedPIDsCommand(EcoRouteDevice ecu, int pidsToGet) {
    super(ecu.getEcuAddress(), 0x01, pidsToGet);
  }

  public SupportedPIDsCommand(EcoRouteDevice ecu) {
    this(ecu, 0x00);
  }
}
