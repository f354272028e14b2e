/*
 * Provides the Ricoh scan table-option screen, with no behaviour of its own beyond the shared
 * ScanTableOptionController. Its only Ricoh-specific inputs are the @Ricoh-annotated resources and
 * style. The other dependencies are passed through in the order the base constructor expects, and
 * every request-handling method is inherited unchanged.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanTableOptionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@RicohController
public class RicohScanTableOptionController extends ScanTableOptionController {

    @Autowired
    public RicohScanTableOptionController(final ExtDeviceAPI extDeviceAPI,
                                          final @Ricoh DeviceResources resources,
                                          final @Ricoh DeviceStyle style,
                                          final MessageSource messageSource,
                                          final UserSession userSession,
                                          final EventBus eventBus,
                                          final ScanSettings scanSettings,
                                          final ResourceConfig resourceConfig) {

        // scanSettings comes before resourceConfig in this call, matching the base constructor's
        // order.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }
}
