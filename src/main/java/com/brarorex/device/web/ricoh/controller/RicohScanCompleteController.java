/*
 * Shows the scan-complete page for this device family and sets how long it stays before timing
 * out. showScanCompletePage lets the parent fill the model, then adds an error message and an
 * auto-redirect back to scan-action when the request carries the "cannot_detect_original_size"
 * error. It always returns its own template. getScanCompleteTimeoutSeconds reads a per-device
 * setting through RicohUtils and falls back to the parent's value when that setting is missing or
 * not an integer.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanCompleteController;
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
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.servlet.support.RequestContextUtils;

@RicohController
public class RicohScanCompleteController extends ScanCompleteController {

    private static final Logger logger = LoggerFactory.getLogger(RicohScanCompleteController.class);

    /**
     * Used for per-device configuration lookups in the timeout calculation.
     */
    private final RicohUtils utils;

    @Autowired
    public RicohScanCompleteController(final ExtDeviceAPI extDeviceAPI,
                                       @Ricoh final DeviceResources resources,
                                       @Ricoh final DeviceStyle style,
                                       final MessageSource messageSource,
                                       final UserSession userSession,
                                       final EventBus eventBus,
                                       final ResourceConfig resourceConfig,
                                       final ScanSettings scanSettings,
                                       final RicohUtils ricohUtils) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
        this.utils = ricohUtils;
    }

    @Override
    public String showScanCompletePage(final long deviceId,
                                       final String reason,
                                       final boolean alreadyTimedOut,
                                       final boolean scanNewDocument,
                                       final int pagesCompleted,
                                       final Model model) {
        // The parent's returned view name is discarded; the call is made only to fill the model.
        // It runs first so that the attributes added below replace any the parent set under the
        // same names.
        super.showScanCompletePage(deviceId, reason, alreadyTimedOut, scanNewDocument, pagesCompleted, model);

        // getRequestAttributes is null when no request is bound to the thread; then no error
        // handling is added.
        ServletRequestAttributes attrs =
                (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        if (attrs != null) {
            String error = attrs.getRequest().getParameter("error");
            if ("cannot_detect_original_size".equals(error)) {
                // This method has no locale parameter, so the locale is taken from the current
                // request.
                String errorMessage = messageSource.getMessage("ricoh.scan.error.cannot-detect-paper-size",
                        null, null, RequestContextUtils.getLocale(attrs.getRequest()));
                model.addAttribute("errorMessage", errorMessage);
                // A relative URL that carries the same error value. When the page follows it,
                // RicohScanActionController turns the value back into the paper-size message on
                // the scan settings page.
                model.addAttribute("autoRedirectUrl", "scan-action?error=cannot_detect_original_size");
            }
        }

        return "ricoh/scan/scan-complete";
    }

    @Override
    public int getScanCompleteTimeoutSeconds(final long deviceId) {
        // The default is computed before the lookup so that it serves both a missing setting and
        // an unparseable one.
        final int defaultTimeout = super.getScanCompleteTimeoutSeconds(deviceId);
        // Examples: a configured "90" gives 90; "abc" is logged as an error and gives the default;
        // no setting gives the default. Zero and negative numbers are returned as parsed.
        return utils.getDeviceConfig(deviceId, CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS)
                .map(timeout -> {
                    try {
                        return Integer.parseInt(timeout);
                    } catch (NumberFormatException nfe) {
                        logger.error("Wrong config value for {}: {}, using default: {}",
                                CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS, timeout, defaultTimeout);
                        return defaultTimeout;
                    }
                })
                .orElse(defaultTimeout);
    }
}
