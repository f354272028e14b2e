/*
 * Registers the shared manual-entry scan controller for Fujifilm devices. The constructor only
 * hands the injected services, with the Fujifilm-qualified resources and style, to
 * ScanManualEntryController, whose behaviour is used unchanged.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanManualEntryController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.service.ConfigManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmScanManualEntryController
		extends ScanManualEntryController
{
	@Autowired
	public FujiFilmScanManualEntryController(
			final ExtDeviceAPI extDeviceAPI,
			@FujiFilm final DeviceResources resources,
			@FujiFilm final DeviceStyle style,
			final MessageSource messageSource,
			final UserSession userSession,
			final EventBus eventBus,
			final ScanSettings scanSettings,
			final ResourceConfig resourceConfig,
			final ConfigManager configManager)
	{
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus,
				scanSettings, resourceConfig, configManager);
	}
}
