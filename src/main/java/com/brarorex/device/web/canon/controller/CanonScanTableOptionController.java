/*
 * Wires the common scan table option controller with the @Canon-marked resources and style. It
 * declares no fields or overrides, so all option handling comes from ScanTableOptionController.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanTableOptionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@CanonController
public class CanonScanTableOptionController extends ScanTableOptionController {

    @Autowired
    public CanonScanTableOptionController(final ExtDeviceAPI extDeviceAPI,
                                          @Canon final DeviceResources resources,
                                          @Canon final DeviceStyle style,
                                          final MessageSource messageSource,
                                          final UserSession userSession,
                                          final EventBus eventBus,
                                          final ScanSettings scanSettings,
                                          final ResourceConfig resourceConfig) {
        // Every dependency is forwarded unchanged and in the order received.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }
}
