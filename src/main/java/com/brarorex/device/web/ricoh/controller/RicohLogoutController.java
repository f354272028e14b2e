/*
 * Resets the device after a user logs out. The locale chosen on the language screen is cleared
 * from RicohDeviceLocale, the user locale returns to the device's configured locale, and the
 * device status goes back to awaiting login. Because the shared per-device locale is cleared, the
 * next login screen falls back to the configured locale.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LogoutController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.RicohDeviceLocale;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@RicohController
public class RicohLogoutController extends LogoutController {

    private static final Logger logger = LoggerFactory.getLogger(RicohLogoutController.class);

    private final RicohUtils ricohUtils;

    private final RicohDeviceLocale ricohDeviceLocale;

    @Autowired
    public RicohLogoutController(
            final ExtDeviceAPI extDeviceAPI,
            @Ricoh final DeviceResources resources,
            @Ricoh final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final RicohUtils ricohUtils,
            final RicohDeviceLocale ricohDeviceLocale) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.ricohUtils = ricohUtils;
        this.ricohDeviceLocale = ricohDeviceLocale;
    }

    @Override
    protected void deviceLogout(final long deviceId) {
        // Any exception is logged and not rethrown. A failing step leaves the later steps undone,
        // but logout itself never throws.
        try {
            logger.debug("Device {} has been logged out.", deviceId);
            // The configured locale is read once and used for both the user locale and the
            // awaiting-login message.
            Locale defaultLocale = ricohUtils.getLocale(deviceId);
            ricohDeviceLocale.setDeviceLocale(deviceId, null);
            extDeviceAPI.setUserLocale(deviceId, defaultLocale);
            extDeviceAPI.updateDeviceStatus(
                    deviceId,
                    false,
                    getMessage("ricoh.device-status.awaiting-login", defaultLocale));
        } catch (Exception e) {
            logger.error("Failed to logout on device: {}", deviceId, e);
        }
    }
}
