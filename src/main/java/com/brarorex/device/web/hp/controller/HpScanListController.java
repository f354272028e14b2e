/*
 * Supplies the HP list page controller, whose one override decides whether scan prompting starts
 * out enabled for a device. The default comes from the device's configuration. The HP device
 * builds the config key for the FutureSmart 4 scan-prompt-checkbox option, and the inherited
 * getDeviceConfigBoolean reads that key for the given device id.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanListController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpFutureSmart4ConfigOption;
import com.brarorex.device.web.hp.HpOxpExtDevice;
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
public class HpScanListController extends ScanListController {

    @Autowired
    public HpScanListController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ScanSettings scanSettings,
            final ResourceConfig resourceConfig
    ) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    @Override
    protected boolean isPromptForScanEnabledByDefault(final long deviceId) {
        // An unknown id, or a device that is not an HpOxpExtDevice, throws
        // IllegalArgumentException instead of falling back to false.
        final HpOxpExtDevice device = this.extDeviceAPI
                .findDevice(deviceId, HpOxpExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        return getDeviceConfigBoolean(deviceId, device.getConfigKey(HpFutureSmart4ConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED));
    }
}
