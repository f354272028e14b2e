/*
 * Unlocks a device for its logged-in user. unlockDevice requires a device session whose device ID
 * matches the request, and a user session on it that reports itself logged in. It then hands the
 * user session to the security provider, enables the device for the user's account ID, and shows
 * the device's top level screen. Everything else about the unlock request is handled by the shared
 * UnlockDeviceController.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.UnlockDeviceController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2SecurityProvider;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;

@SharpOsaN2Controller
public class SharpOsaN2UnlockDeviceController extends UnlockDeviceController {

    /**
     * Receives the logged-in user's session data before the device is enabled.
     */
    private final SharpOsaN2SecurityProvider securityProvider;
    /**
     * Spring injects a proxy that resolves to the current request, which is used to look up the
     * device session.
     */
    private final HttpServletRequest request;

    private final SharpOsaN2Manager sharpOsaN2Manager;

    @Autowired
    protected SharpOsaN2UnlockDeviceController(final ExtDeviceAPI extDeviceAPI,
                                               @SharpOsaN2 final DeviceResources resources,
                                               @SharpOsaN2 final DeviceStyle style,
                                               final MessageSource messageSource,
                                               final UserSession userSession,
                                               final EventBus eventBus,
                                               final ResourceConfig resourceConfig,
                                               final SharpOsaN2SecurityProvider securityProvider,
                                               final HttpServletRequest request,
                                               final SharpOsaN2Manager sharpOsaN2Manager) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.securityProvider = securityProvider;
        this.request = request;
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Fails fast at each check. A session whose device ID differs from deviceId, for example
     * session 12 with path 15, throws IllegalArgumentException. A missing user session, or one
     * that is present but not logged in, throws IllegalStateException. In both cases the device is
     * not enabled. The model argument is not used here.
     */
    protected void unlockDevice(final long deviceId, final Model model) {
        // Verify device session
        DeviceSession deviceSession = DeviceSessionUtil.getSession(sharpOsaN2Manager, request)
                .filter(s -> s.getPapercutDeviceId() == deviceId)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Device session is invalid, deviceId: %d", deviceId)));

        // Verify user is logged in
        DeviceUserSession deviceUserSession = deviceSession.getLoggedInUserSession()
                .filter(DeviceUserSession::isLoggedIn)
                .orElseThrow(() -> new IllegalStateException(String.format("Device user session is not logged in, deviceId: %d", deviceId)));

        // Save user session data to the security provider
        securityProvider.saveSessionData(deviceUserSession);

        // Enable device
        String sharpUserAccountId = deviceUserSession.getSharpUserAccountId();
        // Enabling happens only after the session data has been saved, and the top level screen is
        // shown only after enabling.
        sharpOsaN2Manager.enableDevice(deviceSession, sharpUserAccountId);

        // Show the top level screen
        sharpOsaN2Manager.showTopLevelScreen(deviceSession);
    }
}
