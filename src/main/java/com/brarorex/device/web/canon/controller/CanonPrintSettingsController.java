/*
 * Canon variant of the print settings page that inherits all request handling from
 * PrintSettingsController. It overrides only the decision to show cost, taking it from the device
 * config entry whose key CanonUtils maps from RELEASE_SHOW_COST. That is the same lookup the Canon
 * print release controller uses, so the two pages agree for a given device.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintSettingsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@CanonController
public class CanonPrintSettingsController extends PrintSettingsController {

    private final CanonUtils canonUtils;

    @Autowired
    public CanonPrintSettingsController(ExtDeviceAPI extDeviceAPI, ExtDeviceReleaseAPI extDeviceReleaseAPI,
                                        @Canon DeviceResources resources, @Canon DeviceStyle style, MessageSource messageSource,
                                        UserSession userSession, EventBus eventBus, ResourceConfig resourceConfig, CanonUtils canonUtils) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

        this.canonUtils = canonUtils;
    }

    @Override
    protected boolean isShowCost(long deviceId) {
        // CanonUtils turns the common option into the Canon config key, and the inherited boolean
        // lookup reads that key for this device.
        return getDeviceConfigBoolean(deviceId,
                canonUtils.getDeviceConfigKey(CommonConfigOption.RELEASE_SHOW_COST));
    }
}
