/*
 * Ends a device session on FujiFilm devices. When no user name is held in the session, it posts a
 * DeviceLogoutEvent itself. It then clears the device's stored sessions through
 * FujiFilmSecurityProvider, whether or not a user was logged in.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.LogoutController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.FujiFilmSecurityProvider;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.DeviceLogoutEvent;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmLogoutController extends LogoutController {

	private final FujiFilmSecurityProvider securityProvider;

	@Autowired
    public FujiFilmLogoutController(
            final ExtDeviceAPI extDeviceAPI,
            @FujiFilm final DeviceResources resources,
            @FujiFilm final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            final FujiFilmSecurityProvider securityProvider) {
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
		this.securityProvider = securityProvider;
	}

	@Override
	protected void deviceLogout(long deviceId) {
		// no user is logged in, so post the device logout event directly
		if(userSession.getUsername() == null) {
			eventBus.post(new DeviceLogoutEvent(deviceId));
		}
		securityProvider.clearDeviceSessions(deviceId);
	}
}
