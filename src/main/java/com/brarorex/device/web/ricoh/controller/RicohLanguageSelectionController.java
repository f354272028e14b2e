/*
 * Handles the language choice made on the device screen. A posted locale string is parsed and
 * stored twice: as the per-device locale in RicohDeviceLocale and as the user locale through
 * ExtDeviceAPI, and then the browser is redirected. RicohDeviceLocale is state shared with the
 * login controller, which reads it when building the login screen, and with the logout controller,
 * which clears it. That sharing is how a choice made before login carries into the login flow.
 */
package com.brarorex.device.web.ricoh.controller;

import biz.papercut.pcng.util.LocaleUtils;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LanguageSelectionController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.ricoh.RicohDeviceLocale;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;

@RicohController
public class RicohLanguageSelectionController extends LanguageSelectionController {

    private static final Logger logger = LoggerFactory.getLogger(RicohLanguageSelectionController.class);

    final RicohDeviceLocale deviceLocale;

    @Autowired
    protected RicohLanguageSelectionController(
            ExtDeviceAPI extDeviceAPI,
            @Ricoh final DeviceResources resources,
            @Ricoh final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final RicohDeviceLocale deviceLocale) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.deviceLocale = deviceLocale;
    }

    @Override
    public String setLocale(@PathVariable final long deviceId, final String locale, final String redirect) {
        // A null, empty or whitespace-only locale skips both updates, and the request only
        // redirects.
        if (StringUtils.isNotBlank(locale)) {
            logger.debug("Setting device {} userLocale and deviceLocale to '{}'", deviceId, locale);
            Locale localeObj = LocaleUtils.getLocaleFromString(locale);
            //setting deviceLocale so when user continue into login flow, the locale needs to carry on.
            deviceLocale.setDeviceLocale(deviceId, localeObj);
            extDeviceAPI.setUserLocale(deviceId, localeObj);
        }
        // Only the text after the last slash is kept: a redirect of "/42/login" becomes
        // "redirect:login", and a value with no slash is used whole because lastIndexOf returns
        // -1. redirect must not be null.
        return "redirect:" + redirect.substring(redirect.lastIndexOf("/") + 1);
    }
}
