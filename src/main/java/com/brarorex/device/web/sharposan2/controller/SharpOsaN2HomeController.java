/*
 * Decides, each time the shared home page is requested, whether to render it or hand the device
 * back to its own screen. The device session is found from the injected request through the
 * manager. When a logged-in user is on an enabled device, the user's data is saved, a return path
 * is recorded, the device is logged out and the empty template is returned. A disabled device
 * falls through to the base template. A helper also reconfigures integrated scanning for the
 * current session.
 */
package com.brarorex.device.web.sharposan2.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.HomeController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2SecurityProvider;
import com.brarorex.device.web.sharposan2.resource.SharpOsaN2Template;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@SharpOsaN2Controller
public class SharpOsaN2HomeController extends HomeController {
    private final SharpOsaN2SecurityProvider securityProvider;
    private final SharpOsaN2Manager sharpOsaN2Manager;
    /**
     * The current request, used only to locate the device session through DeviceSessionUtil.
     */
    private final HttpServletRequest servletRequest;

    @Autowired
    protected SharpOsaN2HomeController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            @SharpOsaN2 final DeviceResources resources,
            @SharpOsaN2 final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final SharpOsaN2SecurityProvider securityProvider,
            final SharpOsaN2Manager sharpOsaN2Manager,
            final HttpServletRequest servletRequest) {

        super(extDeviceAPI,
                extDeviceReleaseAPI,
                resources,
                style,
                messageSource,
                userSession,
                eventBus,
                resourceConfig);

        this.securityProvider = securityProvider;
        this.sharpOsaN2Manager = sharpOsaN2Manager;
        this.servletRequest = servletRequest;
    }

    /**
     * Reconfigure integrated scanning for the current device session.
     *
     * @return true if it was possible to reconfigure the scanning profile
     */
    protected boolean reconfigureIntegratedScanning() {
        final Optional<DeviceSession> deviceSession = DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest);
        // When no session is found, the manager is not called and the result is false.
        return deviceSession.map(sharpOsaN2Manager::reconfigureIntegratedScanning).orElse(false);
    }

    @Override
    protected String getPageTemplate() {
        // Unlike the scanning helper, a missing device session here is an error rather than a
        // false result.
        final DeviceSession deviceSession = DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
            .orElseThrow(() -> new ApplicationException("No device session on home page"));
        return deviceSession.getLoggedInUserSession().map(deviceUserSession -> {
            // Only enabled devices hand control back. A disabled device with a logged-in user gets
            // the base class's template instead.
            if (deviceSession.isEnabled()) {
                securityProvider.saveSessionData(deviceUserSession);
                // The {deviceId} placeholder stays literal. On the next /index visit the index
                // controller sees this URL and fills in the device ID through
                // UrlUtil.getControllerRedirect.
                deviceUserSession.setAppRedirectUrl("/{deviceId}/home");
                // Logout comes after the session data and redirect URL are saved, so they are
                // already recorded when the device session ends.
                sharpOsaN2Manager.logout(deviceSession);

                return SharpOsaN2Template.EMPTY.getPath();
            }
            return super.getPageTemplate();
        }).orElseGet(() -> {
            // With no logged-in user, the device is still logged out and shown the empty template,
            // so the home page never renders without a user.
            sharpOsaN2Manager.logout(deviceSession);
            return SharpOsaN2Template.EMPTY.getPath();
        });
    }
}
