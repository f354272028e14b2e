/*
 * Gives the home-screen controller the @Ricoh-qualified DeviceResources and DeviceStyle beans.
 * Every other dependency and call passes straight to HomeController, so the base class builds the
 * whole home-page model.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.HomeController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.ricoh.Ricoh;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.JobReleaseResponse;

import java.util.Locale;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;

@RicohController
public class RicohHomeController extends HomeController {

    @Autowired
    public RicohHomeController(
            final ExtDeviceAPI extDeviceAPI,
            final ExtDeviceReleaseAPI extDeviceReleaseAPI,
            @Ricoh final DeviceResources resources,
            @Ricoh final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig) {
        super(extDeviceAPI, extDeviceReleaseAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    }

    @Override
    protected void calculateModel(
            final long deviceId,
            final Model model,
            final Locale locale,
            final int autoReleasedJobs,
            final boolean scanningEnabled,
            final boolean releaseEnabled,
            @Nullable final JobReleaseResponse releaseResponse) {
        // Delegates unchanged to the base implementation and adds no attributes of its own.
        // releaseResponse may be null and is passed on as it is.
        super.calculateModel(deviceId, model, locale, autoReleasedJobs, scanningEnabled, releaseEnabled, releaseResponse);

    }
}
