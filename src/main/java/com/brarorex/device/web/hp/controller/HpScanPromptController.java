/*
 * Adapts the scan prompt page for HP devices in two ways. When the model is built, the page count
 * of the job held in the user session is written under pagesCompleted after the base class has
 * filled the model. The prompt timeout is read from the device's configured scan-prompt timeout,
 * falling back to the base class value when none is set.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPromptController;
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
import org.springframework.ui.Model;

@HpScan
@HpController
public class HpScanPromptController extends ScanPromptController {

    @Autowired
    protected HpScanPromptController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            @Hp final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final ScanSettings scanSettings
    ) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
    }

    @Override
    protected void populateModel(final long deviceId,
                                 final int pagesCompleted,
                                 final Model model) {
        super.populateModel(deviceId, pagesCompleted, model);
        // This runs after super.populateModel, so when a job is in the session its count is what
        // the page sees, since Model.addAttribute replaces an existing entry of the same name.
        // With no job, nothing is added here.
        this.userSession.getScanJob().ifPresent(scanJob -> model.addAttribute("pagesCompleted", scanJob.getPagesCompleted()));
    }

    @Override
    protected int getScanPromptTimeoutSeconds(final long deviceId) {
        // The base timeout is computed first, even when the device config overrides it later.
        final int defaultTimeout = super.getScanPromptTimeoutSeconds(deviceId);

        final HpOxpExtDevice device = this.extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        final Optional<String> configuredValue =
                getDeviceConfig(deviceId, device.getConfigKey(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS));

        // A configured value of "90" yields 90 seconds. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException rather than fall back to the default.
        return configuredValue.map(Integer::parseInt).orElse(defaultTimeout);
    }
}
