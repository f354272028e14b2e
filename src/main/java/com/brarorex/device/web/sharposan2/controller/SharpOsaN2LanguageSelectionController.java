package com.brarorex.device.web.sharposan2.controller;

import biz.papercut.pcng.util.LocaleUtils;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LanguageSelectionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * The controller that handles language selection.
 */
@SharpOsaN2Controller
public class SharpOsaN2LanguageSelectionController extends LanguageSelectionController {

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2LanguageSelectionController.class);

    private final SharpOsaN2Manager sharpOsaN2Manager;

    /**
     * Constructor {@link SharpOsaN2LanguageSelectionController}.
     *
     * @param extDeviceAPI          the device API.
     * @param resources             The device resources.
     * @param style                 The device style.
     * @param messageSource         The message source.
     * @param userSession           The user session
     * @param eventBus              the event bus
     * @param resourceConfig        The resource config
     * @param sharpOsaN2Manager     The Sharp OSA n2 Manager
     */
    @Autowired
    protected SharpOsaN2LanguageSelectionController(ExtDeviceAPI extDeviceAPI,
                                                    @SharpOsaN2 final DeviceResources resources,
                                                    @SharpOsaN2 final DeviceStyle style,
                                                    final MessageSource messageSource,
                                                    final UserSession userSession,
                                                    final EventBus eventBus,
                                                    final ResourceConfig resourceConfig,
                                                    final SharpOsaN2Manager sharpOsaN2Manager) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Set the user's locale.
     * @param deviceId the papercut device id
     * @param locale    the chosen locale
     * @param redirect  the redirect after handling the request
     * @return the redirect request
     */
    public String setLocale(@PathVariable final long deviceId,
                            final String locale,
                            final String redirect) {

        // A blank locale leaves the session untouched, but the request still redirects.
        if (StringUtils.isNotBlank(locale)) {
            // An unknown device id is ignored silently, and the redirect still happens.
            sharpOsaN2Manager.getDeviceSessionByPapercutId(deviceId).ifPresent(deviceSession -> {
                logger.debug("Setting device {} '{}' locale to '{}'", deviceId, deviceSession.getPapercutDeviceName(), locale);

                deviceSession.setUserLocale(
                    extDeviceAPI,
                    LocaleUtils.getLocaleFromString(locale),
                    userSession
                );
            });
        }

        // Only the text after the last '/' is kept, so "/42/home" becomes "redirect:home",
        // relative to the current path. Without a '/', lastIndexOf gives -1 and the whole value is
        // kept. A null redirect throws NullPointerException.
        return "redirect:" + redirect.substring(redirect.lastIndexOf('/') + 1);
    }
}
