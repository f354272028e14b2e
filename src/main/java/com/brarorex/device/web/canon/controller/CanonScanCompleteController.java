/*
 * Supplies the scan-complete page timeout. A per-device setting can override the inherited value.
 * The setting is read as text through CanonUtils, and the literal DEFAULT stands in when it is
 * absent. Any other value, compared case-insensitively, must parse as a whole integer. Otherwise
 * an error is logged and the inherited timeout is used. All other scan-complete behaviour comes
 * from ScanCompleteController.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.CanonConfigOption;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanCompleteController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@CanonController
public class CanonScanCompleteController extends ScanCompleteController {

    private static final Logger logger = LoggerFactory.getLogger(CanonScanCompleteController.class);
    private final CanonUtils canonUtils;

    @Autowired
    protected CanonScanCompleteController(final ExtDeviceAPI extDeviceAPI,
                                          @Canon final DeviceResources resources,
                                          @Canon final DeviceStyle style,
                                          final MessageSource messageSource,
                                          final UserSession userSession,
                                          final EventBus eventBus,
                                          final ResourceConfig resourceConfig,
                                          final ScanSettings scanSettings,
                                          final CanonUtils canonUtils) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.canonUtils = canonUtils;
    }

    @Override
    public int getScanCompleteTimeoutSeconds(final long deviceId) {
        // An absent setting becomes DEFAULT, so a missing setting and an explicit default take the
        // same path.
        String configValue = canonUtils.getDeviceConfig(deviceId, CanonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SCREEN_SECS).orElse("DEFAULT");
        // Fetched before any parsing because every fallback return and the error log need it.
        int defaultTimeout = super.getScanCompleteTimeoutSeconds(deviceId);

        if (!"DEFAULT".equalsIgnoreCase(configValue)) {
            try {
                // Any integer is returned as written: "45" gives 45 and "0" gives 0. Surrounding
                // spaces or a decimal such as "1.5" make parseInt throw.
                return Integer.parseInt(configValue);
            } catch (NumberFormatException e) {

                logger.error("Wrong config value for {}: {}, using default: {}",
                        CanonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SCREEN_SECS, configValue, defaultTimeout);
                return defaultTimeout;
            }
        }
        return defaultTimeout;
    }
}
