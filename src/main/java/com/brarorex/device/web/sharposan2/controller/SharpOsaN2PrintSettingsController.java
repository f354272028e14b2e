/*
 * Changes only one thing in the shared print-settings controller: whether costs are shown. This is
 * read from the same RELEASE_SHOW_COST device option the print-release controller uses, so a
 * single setting governs both screens.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintSettingsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@SharpOsaN2Controller
public class SharpOsaN2PrintSettingsController extends PrintSettingsController {

    /**
     * Takes the same dependencies the base class takes. No request or manager is needed, because
     * only device configuration is read.
     */
    @Autowired
    public SharpOsaN2PrintSettingsController(final ExtDeviceAPI extDeviceApi,
                                             final ExtDeviceReleaseAPI extDeviceReleaseApi,
                                             @SharpOsaN2 final DeviceResources resources,
                                             @SharpOsaN2 final DeviceStyle style,
                                             final MessageSource messageSource,
                                             final UserSession userSession,
                                             final EventBus eventBus,
                                             final ResourceConfig resourceConfig) {

        super(extDeviceApi, extDeviceReleaseApi, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    /**
     * Builds the device-specific key with ConfigUtil and reads it as a boolean through
     * getDeviceConfigBoolean.
     */
    protected boolean isShowCost(final long deviceId) {

        return getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.RELEASE_SHOW_COST, extDeviceAPI));
    }
}
