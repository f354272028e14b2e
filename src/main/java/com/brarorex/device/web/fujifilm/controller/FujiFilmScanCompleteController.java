/*
 * Sets how long the scan complete page waits, using a per-device FujiFilm config value in place of
 * the base timeout when one is present. The value is read as text through FujiFilmUtils and parsed
 * as an integer. A missing or unparsable value falls back to the base controller's timeout.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanCompleteController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmScanCompleteController extends ScanCompleteController {

    private static final Logger logger = LoggerFactory.getLogger(FujiFilmScanCompleteController.class);

    private final FujiFilmUtils utils;

    @Autowired
    public FujiFilmScanCompleteController(
            final ExtDeviceAPI extDeviceAPI,
            @FujiFilm final DeviceResources resources,
            @FujiFilm final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final ScanSettings scanSettings,
            final FujiFilmUtils utils) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.utils = utils;
    }

    @Override
    public int getScanCompleteTimeoutSeconds(final long deviceId) {

        // The default is fetched first so it can serve both when the option is absent and when the
        // stored text fails to parse.
        int defaultTimeout = super.getScanCompleteTimeoutSeconds(deviceId);

        // Examples: "90" yields 90; "abc" or " 90" throws NumberFormatException, is logged and
        // yields the default; no config value yields the default. Any integer that parses,
        // including 0 or a negative number, is returned unchanged.
        return utils.getDeviceConfig(deviceId, CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS)
                .map(timeout -> {
                    try {
                        return Integer.parseInt(timeout);
                    } catch (NumberFormatException nfe) {
                        logger.error("Wrong config value for {}: {}, using default: {}", CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS, timeout, defaultTimeout);
                        return defaultTimeout;
                    }
                })
                .orElse(defaultTimeout);
    }
}
