/*
 * Wires the common manual-entry scan controller with the @Canon-marked resources and style and
 * otherwise leaves it unchanged. It declares no fields or overrides, so every page and rule comes
 * from ScanManualEntryController.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanManualEntryController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@CanonController
public class CanonScanManualEntryController extends ScanManualEntryController {

    @Autowired
    public CanonScanManualEntryController(final ExtDeviceAPI extDeviceAPI,
                                          @Canon final DeviceResources resources,
                                          @Canon final DeviceStyle style,
                                          final MessageSource messageSource,
                                          final UserSession userSession,
                                          final EventBus eventBus,
                                          final ScanSettings scanSettings,
                                          final ResourceConfig resourceConfig,
                                          final ConfigManager configManager) {
        // ConfigManager is passed through untouched. It is the one dependency this constructor
        // takes beyond the set shared with the settings and list controllers here.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig, configManager);
    }
}
