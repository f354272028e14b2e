/*
 * Customizes the print-release screens for this device family. Every view from this controller
 * receives a showHomeButton flag that ControllerUtil computes from the request, the device API and
 * SharpOsaN2Manager. Job costs appear only when the RELEASE_SHOW_COST device option is on. The
 * request and the manager are kept only for the home-button check.
 */
package com.brarorex.device.web.sharposan2.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintReleaseController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.device.web.sharposan2.util.ControllerUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;

@SharpOsaN2Controller
public class SharpOsaN2PrintReleaseController extends PrintReleaseController {

    private final HttpServletRequest servletRequest;
    private final SharpOsaN2Manager sharpOsaN2Manager;

    @Autowired
    protected SharpOsaN2PrintReleaseController(final ExtDeviceAPI extDeviceAPI,
                                               final ExtDeviceReleaseAPI extDeviceReleaseAPI,
                                               @SharpOsaN2 final DeviceResources resources,
                                               @SharpOsaN2 final DeviceStyle style, final MessageSource messageSource,
                                               final UserSession userSession,
                                               final EventBus eventBus,
                                               final ResourceConfig resourceConfig,
                                               final HttpServletRequest servletRequest,
                                               final SharpOsaN2Manager sharpOsaN2Manager) {

        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.servletRequest = servletRequest;
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Spring calls this before each handler method of the controller and stores the result in the
     * model under showHomeButton, so the flag is recomputed for every request.
     */
    @ModelAttribute("showHomeButton")
    public boolean isShowHomeButton() {

        return ControllerUtil.isShowHomeButton(servletRequest, extDeviceAPI, sharpOsaN2Manager);
    }

    /**
     * Reads the boolean RELEASE_SHOW_COST option under the key ConfigUtil builds for this device.
     * The print-settings controller reads the same option, so one setting drives both screens.
     */
    protected boolean isShowCost(final long deviceId) {

        return getDeviceConfigBoolean(deviceId, ConfigUtil.getDeviceConfigKey(deviceId, SharpOsaN2ConfigOption.RELEASE_SHOW_COST, extDeviceAPI));
    }
}
