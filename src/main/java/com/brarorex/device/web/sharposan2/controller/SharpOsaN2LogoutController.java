/*
 * Ends the device-side session when a user logs out. deviceLogout finds the session by the
 * DeviceId request parameter rather than the numeric device ID and asks SharpOsaN2Manager to log
 * it out. Only when that logout returns true does it set the device status to the awaiting-login
 * message.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LogoutController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@SharpOsaN2Controller
public class SharpOsaN2LogoutController extends LogoutController {

    /**
     * Request used only to read the DeviceId parameter at logout.
     */
    private final HttpServletRequest servletRequest;
    private final SharpOsaN2Manager sharpOsaN2Manager;

    @Autowired
    protected SharpOsaN2LogoutController(final ExtDeviceAPI extDeviceAPI,
                                         @SharpOsaN2 final DeviceResources resources,
                                         @SharpOsaN2 final DeviceStyle style,
                                         final MessageSource messageSource,
                                         final UserSession userSession,
                                         final EventBus eventBus,
                                         final ResourceConfig resourceConfig,
                                         final HttpServletRequest servletRequest,
                                         final SharpOsaN2Manager sharpOsaN2Manager) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.servletRequest = servletRequest;
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    protected void deviceLogout(final long deviceId) {

        // The device session is looked up by the Sharp DeviceId request parameter
        final String sharpDeviceId = servletRequest.getParameter("DeviceId");
        // A missing or empty DeviceId parameter, or no session stored under it, leaves the device
        // untouched.
        if (StringUtils.isNotEmpty(sharpDeviceId)) {
            // logout serves as the filter, so the status is updated only when it returns true. The
            // message is built in the server's default locale with no arguments.
            sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                    .filter(sharpOsaN2Manager::logout)
                    .ifPresent(deviceSession ->
                            sharpOsaN2Manager.updateDeviceStatus(
                                    deviceSession,
                                    getMessage("sharp-osa-n2.device-status.awaiting-login", Locale.getDefault(), new Object[0])));
        }
    }
}
