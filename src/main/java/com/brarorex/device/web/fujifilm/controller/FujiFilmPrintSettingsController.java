/*
 * Makes the shared print settings page decide whether to show job cost from FujiFilm per-device
 * config. The logic matches the print release controller: FujiFilmUtils maps RELEASE_SHOW_COST to
 * a device-specific key, and the inherited getDeviceConfigBoolean reads it.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.PrintSettingsController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmPrintSettingsController extends PrintSettingsController {

    private final FujiFilmUtils fujiFilmUtils;

    @Autowired
    public FujiFilmPrintSettingsController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI, @FujiFilm final DeviceResources resources,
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
        // The key for RELEASE_SHOW_COST is resolved for this device before the boolean is read.
        return getDeviceConfigBoolean(deviceId, fujiFilmUtils.getDeviceConfigKey(deviceId, CommonConfigOption.RELEASE_SHOW_COST));
    }
}
