/*
 * Serves the Ricoh scan-prompt page by extending the shared scan-prompt controller and overriding
 * three of its hooks, while the base class drives the request flow. Model population keeps the
 * base attributes and also stores the completed page count on the session's scan job. The prompt
 * timeout is read per device through RicohUtils, and the base timeout is the fallback. The view
 * name points at the Ricoh template.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPromptController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.util.RicohUtils;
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

@RicohController
public class RicohScanPromptController extends ScanPromptController {

    private static final Logger logger = LoggerFactory.getLogger(RicohScanPromptController.class);

    /**
     * Used only to read the per-device scan-prompt timeout setting.
     */
    private final RicohUtils ricohUtils;

    @Autowired
    public RicohScanPromptController(final ExtDeviceAPI extDeviceAPI,
                                     final @Ricoh DeviceResources resources,
                                     final @Ricoh DeviceStyle style,
                                     final MessageSource messageSource,
                                     final UserSession userSession,
                                     final EventBus eventBus,
                                     final ResourceConfig resourceConfig,
                                     final ScanSettings scanSettings,
                                     final RicohUtils ricohUtils) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.ricohUtils = ricohUtils;
    }

    @Override
    protected void populateModel(final long deviceId, final int pagesCompleted, final Model model) {
        // The base attributes are added first, and the page count is recorded after them.
        super.populateModel(deviceId, pagesCompleted, model);

        // Nothing is recorded when the session holds no scan job. RicohScanSendController writes
        // the same field from its "scans-completed" request parameter.
        userSession.getScanJob().ifPresent(scanJob -> scanJob.setPagesCompleted(pagesCompleted));
    }

    // Need to override to use Ricoh's each device's config value
    @Override
    protected int getScanPromptTimeoutSeconds(final long deviceId) {
        // The default is computed up front because two paths need it: the setting is absent, or it
        // is not a valid integer.
        final int defaultTimeout = super.getScanPromptTimeoutSeconds(deviceId);
        // Examples: a setting of "90" returns 90, a setting of "abc" logs an error and returns the
        // default, and a device with no setting returns the default.
        return ricohUtils.getDeviceConfig(deviceId, CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS)
                .map(timeout -> {
                    try {
                        return Integer.parseInt(timeout);
                    } catch (NumberFormatException nfe) {
                        logger.error("Wrong config value for {}: {}, using default: {}",
                                CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
                                timeout, defaultTimeout);
                        return defaultTimeout;
                    }
                })
                .orElse(defaultTimeout);
    }

    @Override
    protected String getPageTemplate() {
        // Every Ricoh device gets this view name, whatever the device ID.
        return "ricoh/scan/scan-prompt";
    }
}
