/*
 * Fujifilm version of the account confirmation controller. It changes only the confirmation button
 * text, and only when a custom service is selected for the session's device. The constructor and
 * every other behaviour come from the base controller.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountConfirmationController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.soap.FujiFilmCustomServices;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.TransactionHelper;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmAccountConfirmationController extends AccountConfirmationController {

    /**
     * Source of the custom service selected for a device. It decides whether the button opens that
     * service instead of showing the default text.
     */
    private final FujiFilmCustomServices fujiFilmCustomServices;

    @Autowired
    public FujiFilmAccountConfirmationController(
        final ExtDeviceAPI extDeviceAPI,
        @FujiFilm final DeviceResources resources,
        @FujiFilm final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig,
        final TransactionHelper transactionHelper,
        final FujiFilmCustomServices fujiFilmCustomServices) {

        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig,
            transactionHelper);
        this.fujiFilmCustomServices = fujiFilmCustomServices;
    }

    @Override
    protected String getConfirmationButtonText(final Locale locale, final String returnToPage) {
        // The selected service for the session's device is looked up twice. If one exists, the
        // label is the localized "device.web.custom-app.open" message with the service key as its
        // argument. Otherwise the base text is used. FujiFilmHomeController passes null to
        // selectCustomService whenever it builds the home model.
        return fujiFilmCustomServices.getSelectedService(getUserSession().getDeviceId()) != null ?
            getMessage("device.web.custom-app.open", locale,
                new Object[]{fujiFilmCustomServices.getSelectedService(getUserSession().getDeviceId()).getKey()}) :
            super.getConfirmationButtonText(locale, returnToPage);
    }
}
