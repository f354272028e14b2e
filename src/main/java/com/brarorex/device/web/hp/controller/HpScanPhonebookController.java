/*
 * Registers the phonebook scan controller for HP devices with no added behaviour. Unlike its
 * siblings, it also takes a UserManager and a ConfigManager, and forwards all ten constructor
 * arguments to ScanPhonebookController, with the @Hp-annotated resources and style.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPhonebookController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.scan.HpScan;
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

@HpScan
@HpController
public class HpScanPhonebookController extends ScanPhonebookController {

    @Autowired
    public HpScanPhonebookController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ScanSettings scanSettings,
            final UserManager userManager,
            final ConfigManager configManager,
            final ResourceConfig resourceConfig
    ) {
        // The argument order follows the superclass signature, which places userManager and
        // configManager between scanSettings and resourceConfig.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, userManager,
                configManager, resourceConfig);
    }
}
