/*
 * Provides the HP variant of the manual scan entry controller. It adds no behaviour of its own and
 * only hands the HP-qualified DeviceResources and DeviceStyle to ScanManualEntryController
 * together with the shared services. It carries both the HpScan and HpController annotations.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanManualEntryController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@HpScan
@HpController
public class HpScanManualEntryController extends ScanManualEntryController {

    @Autowired
    public HpScanManualEntryController(final ExtDeviceAPI extDeviceAPI,
                                @Hp
                                final DeviceResources resources,
                                @Hp
                                final DeviceStyle style,
                                final MessageSource messageSource,
                                final UserSession userSession,
                                final EventBus eventBus,
                                final ScanSettings scanSettings,
                                final ResourceConfig resourceConfig,
                                final ConfigManager configManager) {
        // The remaining collaborators, including ScanSettings and ConfigManager, are passed
        // through unchanged in the order the base constructor expects.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig, configManager);
    }
}
