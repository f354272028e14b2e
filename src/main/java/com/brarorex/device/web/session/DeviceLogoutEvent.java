package com.brarorex.device.web.session;

import com.brarorex.device.web.event.CommonDeviceEvent;

/**
 * A DeviceEvent published when a user has been logged out.
 */
public class DeviceLogoutEvent extends CommonDeviceEvent {
    private static final long serialVersionUID = 2767378747522355366L;

    /**
     * Carries only the device id, not the user who logged out.
     */
    public DeviceLogoutEvent(final long deviceId) {
        super(deviceId);
    }
}
