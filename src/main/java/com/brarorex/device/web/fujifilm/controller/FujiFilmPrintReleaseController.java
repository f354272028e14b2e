/*
 * Makes the shared print release page read its show-cost setting from FujiFilm per-device config.
 * FujiFilmUtils resolves which config key applies to the device, and the base class's
 * getDeviceConfigBoolean reads that key; every other behaviour comes from PrintReleaseController.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintReleaseController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.resource.FujiFilmDeviceResources;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmPrintReleaseController extends PrintReleaseController {

    private final FujiFilmUtils fujiFilmUtils;

    @Autowired
    public FujiFilmPrintReleaseController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            final FujiFilmDeviceResources resources,
            @FujiFilm final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final FujiFilmUtils fujiFilmUtils) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.fujiFilmUtils = fujiFilmUtils;
    }

    @Override
    protected boolean isShowCost(final long deviceId) {
        // The key is resolved per device from RELEASE_SHOW_COST first, so two devices can read
        // different keys for the same option.
        return getDeviceConfigBoolean(deviceId, fujiFilmUtils.getDeviceConfigKey(deviceId, CommonConfigOption.RELEASE_SHOW_COST));
    }
}
