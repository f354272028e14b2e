/*
 * Tailors the scan-action screen for this device family. Two model attributes are computed before
 * every handler: showHomeButton from ControllerUtil, and errorMessage from request parameters. The
 * scan-prompt checkbox and manual entry of several recipients are always enabled. Before a scan
 * starts, the session is told to return to the scan-action page after an error.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanActionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.util.ControllerUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;

@SharpOsaN2Controller
public class SharpOsaN2ScanActionController extends ScanActionController {

    private final HttpServletRequest servletRequest;
    private final SharpOsaN2Manager sharpOsaN2Manager;

    @Autowired
    public SharpOsaN2ScanActionController(final ExtDeviceAPI extDeviceAPI,
                                          @SharpOsaN2 final DeviceResources resources,
                                          @SharpOsaN2 final DeviceStyle style,
                                          final MessageSource messageSource,
                                          final UserSession userSession,
                                          final EventBus eventBus,
                                          final ScanSettings scanSettings,
                                          final ResourceConfig resourceConfig,
                                          final HttpServletRequest servletRequest,
                                          final SharpOsaN2Manager sharpOsaN2Manager) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.servletRequest = servletRequest;
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Same home-button rule as the print-release controller, recomputed for each request.
     */
    @ModelAttribute("showHomeButton")
    public boolean isShowHomeButton() {

        return ControllerUtil.isShowHomeButton(servletRequest, extDeviceAPI, sharpOsaN2Manager);
    }

    /**
     * Fixed to true with no device option consulted, unlike the cost flags elsewhere.
     */
    protected boolean isShowScanPromptCheckbox() {

        return true;
    }

    protected boolean isSupportsMultipleRecipientManualEntry() {

        return true;
    }

    @Override
    protected void beforeScanStarted() {
        // The base preparation runs first and the error return path is set afterwards, so this
        // path replaces any path the base step may have set.
        super.beforeScanStarted();
        // The {deviceId} placeholder is stored literally and is not expanded here.
        userSession.setReturnToAfterError("/{deviceId}/scan-action");
    }

    /**
     * A non-blank error-message-key wins and is resolved to text in the request locale; otherwise
     * the raw errorMessage parameter is used as is. With both given, the localized text for the
     * key is returned. With neither given, the attribute is null.
     */
    @ModelAttribute("errorMessage")
    public String getErrorMessage(@RequestParam(name = "errorMessage", required = false) final String errorMessage,
                                  @RequestParam(name = "error-message-key", required = false) final String errorMessageKey,
                                  final Locale locale) {

        if (StringUtils.isNotBlank(errorMessageKey)) {
            return getMessage(errorMessageKey, locale, new Object[0]);
        }
        return errorMessage;
    }
}
