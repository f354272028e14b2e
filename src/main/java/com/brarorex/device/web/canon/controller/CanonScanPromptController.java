/*
 * Adapts the scan prompt page in two ways. showScanPrompt copies the page count the device reports
 * onto the session's scan job before the inherited page is built. CanonScanLifecycleController
 * later prices that count as additional cost. The prompt timeout can be overridden per device
 * through CanonUtils, using the same DEFAULT-or-integer rule and logged fallback as the
 * scan-complete timeout.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPromptController;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@CanonController
public class CanonScanPromptController extends ScanPromptController {

    private static final Logger logger = LoggerFactory.getLogger(CanonScanPromptController.class);

    private final CanonUtils canonUtils;

    @Autowired
    protected CanonScanPromptController(final ExtDeviceAPI extDeviceAPI,
                                        @Canon final DeviceResources resources,
                                        @Canon final DeviceStyle style,
                                        final MessageSource messageSource,
                                        final UserSession userSession,
                                        final EventBus eventBus,
                                        final ResourceConfig resourceConfig,
                                        final ScanSettings scanSettings, CanonUtils canonUtils) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.canonUtils = canonUtils;
    }

    @Override
    @GetMapping(path = "/{deviceId}/scan-prompt")
    public String showScanPrompt(@PathVariable("deviceId") @DeviceId
                                 @IntegratedScanningEnabled final long deviceId,
                                 @RequestParam(name = "scans-completed", defaultValue = "0") final int pagesCompleted,
                                 final Model model) {
        // A missing scans-completed parameter means 0, which overwrites any earlier count. With no
        // job in the session nothing is stored, but the page is still shown.
        userSession.getScanJob().ifPresent(scanJob -> scanJob.setPagesCompleted(pagesCompleted));
        // The same count is passed on, so the inherited page and the stored job agree.
        return super.showScanPrompt(deviceId, pagesCompleted, model);
    }

    @Override
    protected int getScanPromptTimeoutSeconds(final long deviceId) {
        // A setting of "90" gives 90 and "Default" keeps the inherited value. "ninety" or "1.5"
        // fail parsing, log an error and fall back.
        String configValue = canonUtils.getDeviceConfig(deviceId, CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS).orElse("DEFAULT");
        // Computed before parsing because every fallback path and the error log need it.
        int defaultTimeout = super.getScanPromptTimeoutSeconds(deviceId);

        if (!"DEFAULT".equalsIgnoreCase(configValue)) {
            try {
                return Integer.parseInt(configValue);
            } catch (NumberFormatException e) {

                logger.error("Wrong config value for {}: {}, using default: {}",
                        CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS, configValue, defaultTimeout);
                return defaultTimeout;
            }
        }
        return defaultTimeout;
    }
}
