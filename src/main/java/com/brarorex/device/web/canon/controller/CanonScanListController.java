/*
 * Supplies the one device-specific choice in the scan list: whether the scan prompt starts
 * enabled. CanonUtils turns the common SCAN_PROMPT_CHECKBOX_CHECKED option into this device's
 * config key. The inherited getDeviceConfigBoolean then reads that key for the given device. All
 * other list behaviour comes from ScanListController.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.util.CanonUtils;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanListController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@CanonController
public class CanonScanListController extends ScanListController {

    private final CanonUtils canonUtils;

    @Autowired
    public CanonScanListController(final ExtDeviceAPI extDeviceAPI,
                                   @Canon final DeviceResources resources,
                                   @Canon final DeviceStyle style,
                                   final MessageSource messageSource,
                                   final UserSession userSession,
                                   final EventBus eventBus,
                                   final ScanSettings scanSettings,
                                   final ResourceConfig resourceConfig,
                                   final CanonUtils canonUtils) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.canonUtils = canonUtils;
    }

    /**
     * Two steps are needed because the key depends only on the option while the value is read per
     * device. The same key is used for every deviceId.
     */
    protected boolean isPromptForScanEnabledByDefault(final long deviceId) {
        String configKey = canonUtils.getDeviceConfigKey(CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED);
        return getDeviceConfigBoolean(deviceId, configKey);
    }
}
