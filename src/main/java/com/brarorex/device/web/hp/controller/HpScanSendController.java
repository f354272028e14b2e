/*
 * Registers the scan send controller for HP devices, adding nothing to ScanSendController beyond
 * passing seven constructor arguments with the @Hp-annotated resources and style. Unlike its
 * siblings, it takes no ScanSettings.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanSendController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@HpScan
@HpController
public class HpScanSendController extends ScanSendController {

    @Autowired
    protected HpScanSendController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig
    ) {
        // The superclass takes resourceConfig as its last argument.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }
}
