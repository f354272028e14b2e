/*
 * Sharp OSA n2 variant of the shared account details controller. It adds nothing but the
 * constructor that injects the device-qualified resources and style into the base class.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountDetailsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@SharpOsaN2Controller
public class SharpOsaN2AccountDetailsController extends AccountDetailsController {

    @Autowired
    public SharpOsaN2AccountDetailsController(
        final ExtDeviceAPI extDeviceAPI,
        @SharpOsaN2 final DeviceResources resources,
        @SharpOsaN2 final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig) {

        // The base class keeps these arguments, so any behaviour change belongs in
        // AccountDetailsController, not here.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }
}
