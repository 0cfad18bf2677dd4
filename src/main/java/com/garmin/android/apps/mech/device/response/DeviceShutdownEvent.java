package com.garmin.android.apps.mech.device.response;

/**
 * Packet sent from the device to indicate shutdown. 
 * 
 *
 */
public class DeviceShutdownEvent extends DeviceEvent {

    public DeviceShutdownEvent() {
    }

    /**
     * Result code comes from index 4, as in DeviceEvent; pooled under id 144.
     */
    public DeviceShutdownEvent(int packetId, int[] data) {
        super(packetId, data);
    }

} // class DeviceShutdownEvent
