/*
 * Exposes the shared account details flow under the Sharp OSA URL prefixes set by
 * @SharpOsaController, with no overridden behaviour.
 */
package com.brarorex.device.web.sharposa.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountDetailsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

/**
 * SharpOsa account details controller.
 */
@SharpOsaController
public class SharpOsaAccountDetailsController extends AccountDetailsController {

    @Autowired
    public SharpOsaAccountDetailsController(ExtDeviceAPI extDeviceAPI,
                                            @SharpOsa DeviceResources resources,
                                            @SharpOsa DeviceStyle style,
                                            MessageSource messageSource,
                                            UserSession userSession,
                                            EventBus eventBus,
                                            ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }
}
