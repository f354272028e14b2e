/*
 * HP-specific unlock flow for the device web UI. It reuses the shared unlock controller and
 * changes only two things: where a non-returning user is sent, and how kiosk-mode devices are
 * treated. Both device-facing methods look the device up as an HP OXP enterprise device through
 * the external device API and branch on its kiosk-mode flag. A device ID that does not resolve to
 * that type is therefore handled like a non-kiosk device.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.UnlockDeviceController;
import com.brarorex.device.web.hp.Hp;
import com.brarorex.device.web.hp.HpOxpEntExtDevice;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Optional;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 *
 * HP concrete implementations
 *
 */
@HpController
public class HpUnlockDeviceController extends UnlockDeviceController {

    private static final Logger logger = LoggerFactory.getLogger(HpUnlockDeviceController.class);

    /**
     * The first two are view names picked by getUnlockDeviceScreenTemplate; the third replaces the
     * return target in withAccount.
     */
    private static final String UNLOCK_TEMPLATE = "hp/unlock";
    private static final String KIOSK_UNLOCK_TEMPLATE = "hp/kiosk-unlock";
    private static final String ACCESS_DEVICE_IN_PROGRESS_PATH = "access-device";

    @Autowired
    public HpUnlockDeviceController(
            final ExtDeviceAPI extDeviceAPI,
            @Hp final DeviceResources resources,
            final MessageSource messageSource,
            final UserSession userSession,
            @Hp final DeviceStyle style,
            final EventBus eventBus,
            final ResourceConfig resourceConfig) {

        super(
                extDeviceAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                resourceConfig);
    }

    /**
     * Only the return target changes before delegating; every other argument passes through
     * untouched. For example, returning=false with returnTo "home" reaches the base class as
     * "access-device", while returning=true keeps "home".
     */
    @Override
    protected String withAccount(
            final boolean returning,
            String returnTo,
            final RedirectAttributes redirectAttrs,
            final Supplier<String> action,
            @Nullable String backToUrl) {

        // When not returning, send the user to the access device progress page.
        if (!returning) {
            returnTo = ACCESS_DEVICE_IN_PROGRESS_PATH;
        }

        return super.withAccount(returning, returnTo, redirectAttrs, action, backToUrl);
    }

    /**
     * The model argument is neither read nor written. An unknown ID or a non-HP-enterprise device
     * returns silently without logging.
     */
    protected void unlockDevice(final long deviceId, final Model model) {

        // Only devices in kiosk mode get a login triggered.
        final Optional<HpOxpEntExtDevice> device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class);
        if (device.isPresent() && device.get().isKioskModeEnabled()) {
            logger.debug("Triggering login on device ID {}", deviceId);
            device.get().triggerLogin();
        }
    }

    /**
     * Does its own device lookup, separate from unlockDevice. For example, a kiosk-enabled device
     * gives "hp/kiosk-unlock", while a missing device or one with kiosk mode off falls back to
     * "hp/unlock".
     */
    protected String getUnlockDeviceScreenTemplate(final long deviceId) {
        String template = UNLOCK_TEMPLATE;
        final Optional<HpOxpEntExtDevice> device = extDeviceAPI.findDevice(deviceId, HpOxpEntExtDevice.class);
        if (device.isPresent() && device.get().isKioskModeEnabled()) {
            template = KIOSK_UNLOCK_TEMPLATE;
        }
        return template;
    }
}
