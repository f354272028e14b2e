/*
 * Registers the shared account details controller for Fujifilm devices and adds no behaviour of
 * its own. The resources and style arguments are qualified with @FujiFilm so that the Fujifilm
 * beans are injected.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.AccountDetailsController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmAccountDetailsController extends AccountDetailsController {

    @Autowired
    public FujiFilmAccountDetailsController(
        final ExtDeviceAPI extDeviceAPI,
        @FujiFilm final DeviceResources resources,
        @FujiFilm final DeviceStyle style,
        final MessageSource messageSource,
        final UserSession userSession,
        final EventBus eventBus,
        final ResourceConfig resourceConfig) {

        // Passes every argument through unchanged, in the order the base constructor takes them;
        // this class keeps no state of its own.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }
}
