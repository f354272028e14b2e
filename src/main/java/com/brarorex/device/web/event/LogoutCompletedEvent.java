/*
 * Event carrying only a device id; DeviceEventHandler invalidates the HTTP session when it
 * receives one.
 */
package com.brarorex.device.web.event;

public class LogoutCompletedEvent extends CommonDeviceEvent {

    private static final long serialVersionUID = 1964008342671431275L;

    public LogoutCompletedEvent(long deviceId) {
        super(deviceId);
    }

}
