package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LogoutController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * Logout for HP devices; only the device-side logout step differs from the base class.
 */
@HpController
public class HpLogoutController extends LogoutController {
    @Autowired
    public HpLogoutController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Logout of the session. HP has an extra step in that it needs to log out
     * on the device using its UI context.
     * @param deviceId the id of the device being logged out from
     */
    @Override
    protected void deviceLogout(long deviceId) {
        // Throws IllegalArgumentException when the id is not found as an HP OXP Enterprise device,
        // so no device-side logout is tried.
        HpOxpEntExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class).orElseThrow(()
                -> new IllegalArgumentException("Device " + deviceId + " not found"));
        device.logoutUsingUiContext();
    }
}
