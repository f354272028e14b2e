package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanCompleteController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@HpScan
@HpController
public class HpScanCompleteController extends ScanCompleteController {

    @Autowired
    protected HpScanCompleteController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final ScanSettings scanSettings) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
    }

    /**
     * HP has a configurable complete-scan timeout, read on each page load, after which the refresh button is shown.
     * Falls back to the default timeout when the device has no configured value.
     *
     * @param deviceId the device being queried for
     * @return remaining time to display in JS interval before displaying the "refresh" button
     */
    @Override
    public int getScanCompleteTimeoutSeconds(final long deviceId) {
        // The base timeout is computed first, even when a configured value then replaces it.
        int defaultTimeout = super.getScanCompleteTimeoutSeconds(deviceId);
        HpOxpExtDevice device = extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class).orElseThrow(()
                -> new IllegalArgumentException("Device " + deviceId + " not found"));
        Optional<String> configuredValue = getDeviceConfig(deviceId,
                device.getConfigKey(CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS));
        // A configured value must be a plain integer string, for example "90" gives 90 seconds. A
        // value such as "90s" throws NumberFormatException instead of falling back to the default.
        return configuredValue.map(Integer::parseInt).orElse(defaultTimeout);
    }
}
