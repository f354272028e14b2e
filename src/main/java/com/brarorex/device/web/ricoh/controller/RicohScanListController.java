/*
 * Adjusts the scan list controller for this device family. The only change is how the scan-prompt
 * checkbox starts out: its default comes from the device's SCAN_PROMPT_CHECKBOX_CHECKED setting
 * instead of being fixed.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanListController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@RicohController
public class RicohScanListController extends ScanListController {

    @Autowired
    public RicohScanListController(final ExtDeviceAPI extDeviceAPI,
                                   @Ricoh final DeviceResources resources,
                                   @Ricoh final DeviceStyle style,
                                   final MessageSource messageSource,
                                   final UserSession userSession,
                                   final EventBus eventBus,
                                   final ScanSettings scanSettings,
                                   final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
    }

    protected boolean isPromptForScanEnabledByDefault(final long deviceId) {
        // The configuration key is built from the common option by RicohUtils.getDeviceConfigKey
        // and then read as a boolean through the inherited getDeviceConfigBoolean for the given
        // device.
        return getDeviceConfigBoolean(deviceId, RicohUtils.getDeviceConfigKey(CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED));
    }
}
