/*
 * Canon scan action controller that inherits the standard scan action page and adds a GET handler
 * for the case where an error must be shown. That handler resolves a message key from the request
 * and renders the inherited page with the resulting text. The scan prompt checkbox is always
 * enabled for Canon devices.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanActionController;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.DetailedScanAction;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@CanonController
public class CanonScanActionController extends ScanActionController {

    @Autowired
    public CanonScanActionController(ExtDeviceAPI extDeviceAPI, @Canon DeviceResources resources,
                                     @Canon DeviceStyle style, MessageSource messageSource,
                                     UserSession userSession, EventBus eventBus, ScanSettings scanSettings,
                                     ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    /**
     * Chosen only when error-message-key is present. The key is looked up with getMessage in the
     * request locale, page defaults to 1, and the scanAction model attribute is passed through to
     * the inherited showScanActionPage.
     */
    @GetMapping(value = "/{deviceId}/scan-action", params = {"error-message-key"})
    public String showScanActionPageWithBusyError(Model model,
                                                  Locale locale,
                                                  @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled
                                                          long deviceId,
                                                  @RequestParam(value = "page", defaultValue = "1") final int page,
                                                  @RequestParam("error-message-key") String errorMessageKey,
                                                  @ModelAttribute("scanAction") DetailedScanAction scanAction) {
        // show the scan action page with the resolved error message
        return showScanActionPage(model, locale, deviceId,
                getMessage(errorMessageKey, locale),
                page, scanAction);
    }

    /**
     * Returns a constant, so every Canon device shows the checkbox, with no per-device config
     * lookup.
     */
    @Override
    protected boolean isShowScanPromptCheckbox() {
        // true will show checkbox, false will not show...
        return true;
    }
}
