/*
 * Scan table option controller for this device type. It adds no behaviour of its own and only
 * passes the shared dependencies, plus the resources and style qualified for this device type, to
 * ScanTableOptionController, which does all the work.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanTableOptionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@SharpOsaN2Controller
public class SharpOsaN2ScanTableOptionController extends ScanTableOptionController {

    @Autowired
    public SharpOsaN2ScanTableOptionController(final ExtDeviceAPI extDeviceAPI,
                                               @SharpOsaN2 final DeviceResources resources,
                                               @SharpOsaN2 final DeviceStyle style,
                                               final MessageSource messageSource,
                                               final UserSession userSession,
                                               final EventBus eventBus,
                                               final ScanSettings scanSettings,
                                               final ResourceConfig resourceConfig
    ) {
        // No state is kept here, so every request is handled entirely by the inherited code.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

}
