/*
 * Sharp OSA n2 variant of the shared account confirmation controller, which adds no handlers of
 * its own. Its only job is to supply the @SharpOsaN2 resources and style, so the inherited
 * behaviour renders with this device's assets.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountConfirmationController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@SharpOsaN2Controller
public class SharpOsaN2AccountConfirmationController extends AccountConfirmationController {

    @Autowired
    public SharpOsaN2AccountConfirmationController(
        final ExtDeviceAPI extDeviceAPI,
        @SharpOsaN2 final DeviceResources resources,
        @SharpOsaN2 final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final TransactionHelper transactionHelper) {

        // Arguments pass through in the base constructor's order. This controller is the only one
        // of the three account controllers that also needs a TransactionHelper.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, transactionHelper);
    }
}
