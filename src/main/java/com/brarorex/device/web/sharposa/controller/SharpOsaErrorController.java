/*
 * Shows recoverable error pages for Sharp OSA devices whose print release or integrated scanning
 * is disabled, then takes the device back to its top screen. Both error handlers fill the shared
 * error-message model with a localized text and the relative return-to-top link. Following that
 * link reaches returnToTopScreen, which looks up the device session from the request and asks
 * SharpOsaManager to show the top-level screen.
 */
package com.brarorex.device.web.sharposa.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.resource.SharpOsaTemplate;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.DeviceSessionUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * Used to return to a recoverable error screen after mis-configuration - e.g. disabled features
 */
@SharpOsaController
public class SharpOsaErrorController extends DeviceController {

    public static final String PRINT_RELEASE_DISABLED_MAPPING_URI = "/{deviceId}/print-release-disabled-error";

    public static final String INTEGRATED_SCANNING_DISABLED_MAPPING_URI = "/{deviceId}/integrated-scan-disabled-error";

    /**
     * This link is relative. Resolved against an error page URL such as
     * /sharp-osa-n2/42/print-release-disabled-error, it becomes /sharp-osa-n2/42/return-to-top,
     * the path handled by returnToTopScreen under the same prefix and device id.
     */
    public static final String RETURN_TO_TOP_SCREEN_REDIRECT_URI = "return-to-top";

    public static final String RETURN_TO_TOP_SCREEN_MAPPING_URI = "/{deviceId}/return-to-top";
    private final SharpOsaManager deviceManager;
    private final HttpServletRequest request;

    @Autowired
    protected SharpOsaErrorController(ExtDeviceAPI extDeviceAPI,
                                      @SharpOsa DeviceResources resources,
                                      @SharpOsa DeviceStyle style,
                                      MessageSource messageSource,
                                      UserSession userSession,
                                      EventBus eventBus,
                                      ResourceConfig resourceConfig,
                                      SharpOsaManager sharpOsaManager,
                                      HttpServletRequest servletRequest) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        deviceManager = sharpOsaManager;
        request = servletRequest;
    }

    /**
     * The message is looked up in the request's locale. RETURN_TO_TOP_SCREEN_REDIRECT_URI is
     * passed into the model as the onward link, and the shared error template renders the result.
     */
    @GetMapping(PRINT_RELEASE_DISABLED_MAPPING_URI)
    public String showPrintReleaseDisabledError(Model model) {
        prepareModelForErrorMessagePage(
                model,
                null,
                request,
                getMessage("device.web.validation.device-id.no-release-explained", request.getLocale()),
                false,
                false,
                true,
                RETURN_TO_TOP_SCREEN_REDIRECT_URI,
                true,
                false
        );
        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * Builds the same page and link as the print release case; only the message key differs.
     */
    @GetMapping(INTEGRATED_SCANNING_DISABLED_MAPPING_URI)
    public String showIntegratedScanningDisabledError(Model model) {
        prepareModelForErrorMessagePage(
                model,
                null,
                request,
                getMessage("device.web.validation.device-id.no-scanning", request.getLocale()),
                false,
                false,
                true,
                RETURN_TO_TOP_SCREEN_REDIRECT_URI,
                true,
                false
        );
        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    @GetMapping(RETURN_TO_TOP_SCREEN_MAPPING_URI)
    public String returnToTopScreen() {
        // Only an enabled device session is accepted. A missing session and a disabled one both
        // end in ApplicationException, so the top screen is never requested for a session that is
        // not enabled.
        DeviceSession deviceSession = DeviceSessionUtil.getSession(deviceManager, request)
                .filter(DeviceSession::isEnabled)
                .orElseThrow(() -> new ApplicationException("Request device ID is invalid"));
        deviceManager.showTopLevelScreen(deviceSession);
        // The response itself is only the empty template; the screen change comes from the manager
        // call above.
        return SharpOsaTemplate.EMPTY.getPath();
    }
}
