/*
 * Scan settings controller for this device type. It reuses the shared ScanSettingsController and
 * adds three things: a scan-prompt flag that is always on, a return target on the scan settings
 * page for errors raised once a scan starts, and an "errorMessage" model value. That value can
 * come from raw text or from a message key.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanSettingsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestParam;

@SharpOsaN2Controller
public class SharpOsaN2ScanSettingsController extends ScanSettingsController {

    @Autowired
    protected SharpOsaN2ScanSettingsController(final ExtDeviceAPI extDeviceAPI,
                                               @SharpOsaN2 final DeviceResources resources,
                                               @SharpOsaN2 final DeviceStyle style,
                                               final MessageSource messageSource,
                                               final UserSession userSession,
                                               final EventBus eventBus,
                                               final ScanSettings scanSettings,
                                               final ResourceConfig resourceConfig) {
        // The device-type-qualified resources and style decide which templates and styling the
        // shared base controller renders.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    protected boolean isShowScanPromptCheckbox() {
        // Returns true for every request, so any caller of this method is told to show the scan
        // prompt checkbox.
        return true;
    }

    @Override
    protected void beforeScanStarted() {
        // The base class's pre-scan work runs first, and only then is the error return target
        // replaced.
        super.beforeScanStarted();
        // return to the scan settings page after an error
        userSession.setReturnToAfterError("/{deviceId}/scan-settings");
    }

    /**
     * As a model attribute method, it runs before every handler in this controller and puts its
     * result into the model under "errorMessage". A non-blank "error-message-key" wins over the
     * raw text: with key "scan.failed" and errorMessage "oops", the model gets the localized text
     * for "scan.failed". A missing or whitespace-only key falls back to errorMessage, which is
     * null when that parameter is absent.
     */
    @ModelAttribute("errorMessage")
    public String getErrorMessage(@RequestParam(name = "errorMessage", required = false) final String errorMessage,
                                  @RequestParam(name = "error-message-key", required = false) final String errorMessageKey,
                                  final Locale locale) {
        if (StringUtils.isNotBlank(errorMessageKey)) {
            return getMessage(errorMessageKey, locale);
        }
        return errorMessage;
    }

}
