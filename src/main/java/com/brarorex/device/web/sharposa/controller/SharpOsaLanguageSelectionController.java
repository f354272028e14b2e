/*
 * Sets the locale of a Sharp OSA device session, then redirects to the page named by the last
 * segment of the given redirect path. The session is looked up by PaperCut device id through
 * SharpOsaManager. The locale string is converted with LocaleUtils and stored on the session,
 * which is also given ExtDeviceAPI and the user session.
 */
package com.brarorex.device.web.sharposa.controller;

import biz.papercut.pcng.util.LocaleUtils;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LanguageSelectionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.SharpOsa;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;

/**
 * SharpOsa language selection controller.
 */
@SharpOsaController
public class SharpOsaLanguageSelectionController extends LanguageSelectionController {

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaLanguageSelectionController.class);

    /**
     * Resolves a PaperCut device id to its device session; an unknown id yields an empty Optional,
     * which skips the locale update.
     */
    private final SharpOsaManager sharpOsaManager;

    @Autowired
    protected SharpOsaLanguageSelectionController(ExtDeviceAPI extDeviceAPI,
                                                  @SharpOsa DeviceResources resources,
                                                  @SharpOsa DeviceStyle style,
                                                  MessageSource messageSource,
                                                  UserSession userSession,
                                                  EventBus eventBus,
                                                  ResourceConfig resourceConfig,
                                                  SharpOsaManager sharpOsaManager) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.sharpOsaManager = sharpOsaManager;
    }

    public String setLocale(@PathVariable long deviceId, String locale, String redirect) {
        // A blank locale, or a device id with no session, changes nothing, but the redirect below
        // still happens.
        if (StringUtils.isNotBlank(locale)) {
            sharpOsaManager.getDeviceSessionByPapercutId(deviceId)
                    .ifPresent(deviceSession -> {
                        logger.debug("Setting device {} '{}' locale to '{}'", deviceId, deviceSession.getPapercutDeviceName(), locale);
                        deviceSession.setUserLocale(extDeviceAPI, LocaleUtils.getLocaleFromString(locale), userSession);
                    });
        }

        // Keeps only the text after the last '/', so /sharp-osa-n2/42/home gives redirect:home. A
        // redirect without any '/' is used whole, because lastIndexOf returns -1 and substring
        // starts at 0. redirect must not be null, since it is dereferenced here.
        return "redirect:" + redirect.substring(redirect.lastIndexOf('/') + 1);
    }
}
