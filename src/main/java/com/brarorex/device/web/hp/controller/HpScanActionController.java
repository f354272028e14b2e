/*
 * Adapts the shared scan-action controller to HP devices by giving its base class the HP-qualified
 * resources and style, and by answering two of its capability checks with fixed values instead of
 * device configuration.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanActionController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@HpScan
@HpController
public class HpScanActionController extends ScanActionController {


    /**
     * Only the resources and style are HP-specific beans; every other collaborator goes to the
     * base class unchanged.
     */
    @Autowired
    public HpScanActionController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ScanSettings scanSettings,
            final ResourceConfig resourceConfig) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * The answer ignores device and session, so no configuration is read here.
     */
    @Override
    protected boolean isShowScanPromptCheckbox() {
        // The scan prompt checkbox is always shown on HP.
        return true;
    }

    /**
     * HP supports multiple manual recipient entries.
     */
    @Override
    protected boolean isSupportsMultipleRecipientManualEntry() {
        // Takes no device id, so every HP device gets the same answer.
        return true;
    }
}
