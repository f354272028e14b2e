/*
 * Gives the print-settings controller the @Ricoh-qualified resources and style. Its cost display
 * follows the same RELEASE_SHOW_COST device setting that the print-release screen reads, and the
 * rest of the behaviour is left to PrintSettingsController.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintSettingsController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@RicohController
public class RicohPrintSettingsController extends PrintSettingsController {

    @Autowired
    public RicohPrintSettingsController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            @Ricoh final DeviceResources resources,
            @Ricoh final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @Override
    protected boolean isShowCost(final long deviceId) {
        // RicohUtils.getDeviceConfigKey turns the common option into its device-specific key
        // before the lookup. The settings and release screens therefore read the same single
        // setting for each device.
        return getDeviceConfigBoolean(deviceId, RicohUtils.getDeviceConfigKey(CommonConfigOption.RELEASE_SHOW_COST));
    }
}
