/*
 * Wires the common phonebook scan controller with the @Canon-marked resources and style. It adds
 * no fields or overrides, so lookup and selection behaviour all comes from
 * ScanPhonebookController.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPhonebookController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.UserManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@CanonController
public class CanonScanPhonebookController extends ScanPhonebookController {

    @Autowired
    public CanonScanPhonebookController(final ExtDeviceAPI extDeviceAPI,
                                        @Canon final DeviceResources resources,
                                        @Canon final DeviceStyle style,
                                        final MessageSource messageSource,
                                        final UserSession userSession,
                                        final EventBus eventBus,
                                        final ScanSettings scanSettings,
                                        final UserManager userManager,
                                        final ConfigManager configManager,
                                        final ResourceConfig resourceConfig) {
        // UserManager and ConfigManager are forwarded untouched, in the same positions they hold
        // in this constructor's parameter list. Keep the two lists in step with the superclass
        // signature when changing either.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, userManager, configManager, resourceConfig);
    }
}
