package com.brarorex.device.web.sharposan2.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.resource.DeviceTemplatePage;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.resource.SharpOsaN2Template;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;

/**
 * The controller that handles various error conditions.
 */
@SharpOsaN2Controller
public class SharpOsaN2ErrorController extends DeviceController {

    /**
     * Redirect to return to the 'top' screen on the device.
     */
    public static final String RETURN_TO_TOP_SCREEN_REDIRECT_URI="return-to-top";

    /**
     * Every mapping starts with a {deviceId} path segment, so these pages are always reached under
     * a device-specific path.
     */
    public static final String PRINT_RELEASE_DISABLED_MAPPING_URI = "/{deviceId}/print-release-disabled-error";
    public static final String INTEGRATED_SCANNING_DISABLED_MAPPING_URI = "/{deviceId}/integrated-scan-disabled-error";
    /**
     * Built from RETURN_TO_TOP_SCREEN_REDIRECT_URI, which the error pages pass as their button
     * target. Renaming the constant changes both the button target and this mapping together, so
     * the button keeps reaching returnToTopScreen.
     */
    public static final String RETURN_TO_TOP_SCREEN_MAPPING_URI = "/{deviceId}/" + RETURN_TO_TOP_SCREEN_REDIRECT_URI;

    private final SharpOsaN2Manager deviceManager;
    /**
     * Spring injects a proxy for the request into this singleton controller, so each handler call
     * sees its own current request.
     */
    private final HttpServletRequest request;

    /**
     * Constructor {@link SharpOsaN2ErrorController}.
     *
     * @param extDeviceAPI             the device API.
     * @param resources                The device resources.
     * @param style                    The device style.
     * @param messageSource            The message source.
     * @param userSession              The user session
     * @param eventBus                 the event bus
     * @param resourceConfig           The resource config
     * @param sharpOsaN2Manager        The Sharp OSA n2 manager.
     * @param servletRequest           The request that triggered this request.
     */
    @Autowired
    protected SharpOsaN2ErrorController(
        final ExtDeviceAPI extDeviceAPI,
        @SharpOsaN2 final DeviceResources resources,
        @SharpOsaN2 final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final SharpOsaN2Manager sharpOsaN2Manager,
        final HttpServletRequest servletRequest) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);

        this.deviceManager = sharpOsaN2Manager;
        this.request = servletRequest;
    }

    /**
     * Show a message saying that print release has not been enabled on the device.
     * @param model  the model used for the message page
     *
     * @return view for the page.
     */
    @GetMapping(PRINT_RELEASE_DISABLED_MAPPING_URI)
    public String showPrintReleaseDisabledError(final Model model) {
        // Hide header and footer, use "return to top" button for normal text
        prepareModelForErrorMessagePage(model,
                null,
                request,
                getMessage("device.web.validation.device-id.no-release-explained", request.getLocale()),
                false,
                false,
                true,
                RETURN_TO_TOP_SCREEN_REDIRECT_URI,
                true);

        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * Show a message saying that device-integrated scanning has not been enabled on the device.
     * @param model  the model used for the message page
     *
     * @return view for the page.
     */
    @GetMapping(INTEGRATED_SCANNING_DISABLED_MAPPING_URI)
    public String showIntegratedScanningDisabledError(final Model model) {
        // Hide header and footer, use "return to top" button for normal text
        prepareModelForErrorMessagePage(model,
            null,
            request,
            getMessage("device.web.validation.device-id.no-scanning", request.getLocale()),
            false,
            false,
            true,
            RETURN_TO_TOP_SCREEN_REDIRECT_URI,
            true );

        return DeviceTemplatePage.SHOW_ERROR_MESSAGE.page;
    }

    /**
     * Return to the 'top' screen on the device.
     *
     * returns an empty page. The template page returned in the response is treated as the next device screen to show.
     * @return view for the page.
     */
    @GetMapping(RETURN_TO_TOP_SCREEN_MAPPING_URI)
    public String returnToTopScreen() {
        // Throws when the request has no device session or the session is not enabled. A disabled
        // device is never asked to show its top screen.
        final DeviceSession deviceSession = DeviceSessionUtil
            .getSession(deviceManager, request)
            .filter(DeviceSession::isEnabled)
            .orElseThrow(() -> new ApplicationException("Request device ID is invalid"));

        // The top screen is requested before the empty template is returned, so the device already
        // has its next screen when this response arrives.
        deviceManager.showTopLevelScreen(deviceSession);

        return SharpOsaN2Template.EMPTY.getPath();
    }

}
