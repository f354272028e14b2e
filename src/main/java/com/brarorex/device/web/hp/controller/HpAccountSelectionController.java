/*
 * Supplies the account-selection flow for @Hp devices and overrides only how many accounts the
 * list may show. A per-device configuration value is used when present, and the inherited limit
 * otherwise.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountSelectionController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpFutureSmart4ConfigOption;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@HpController
public class HpAccountSelectionController extends AccountSelectionController {

    @Autowired
    public HpAccountSelectionController(final ExtDeviceAPI extDeviceAPI,
                                        @Hp final DeviceResources resources,
                                        @Hp final DeviceStyle style,
                                        final MessageSource messageSource,
                                        final UserSession userSession,
                                        final EventBus eventBus,
                                        final ResourceConfig resourceConfig) {
        super(
            extDeviceAPI,
            resources,
            style,
            messageSource,
            userSession,
            eventBus,
            resourceConfig
        );
    }

    @Override
    public int getAccountListLimit(long deviceId) {

        // Fails with IllegalArgumentException when no HpOxpExtDevice exists for the id, so the
        // base limit is never consulted for an unknown device.
        final HpOxpExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        // The configuration name is supplied by the device itself for the ACCOUNT_LIST_LIMIT
        // option and is then read through the inherited getDeviceConfig.
        final String configName = device.getConfigKey(HpFutureSmart4ConfigOption.ACCOUNT_LIST_LIMIT);
        final Optional<String> deviceConfig = getDeviceConfig(deviceId, configName);

        // A stored value of "25" gives 25, and with no stored value the base limit is returned. A
        // non-numeric value makes Integer.parseInt throw NumberFormatException.
        return deviceConfig.map(Integer::parseInt).orElseGet(() -> super.getAccountListLimit(deviceId));
    }
}
