/*
 * Adapts the shared scan settings controller for Fujifilm devices. Beyond passing the injected
 * services to ScanSettingsController, its one change is to switch on the scan prompt checkbox.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanSettingsController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;

@FujiFilmController
public class FujiFilmScanSettingsController
		extends ScanSettingsController
{
	@Autowired
	public FujiFilmScanSettingsController(
			final ExtDeviceAPI extDeviceAPI,
			@FujiFilm final DeviceResources resources,
			@FujiFilm final DeviceStyle style,
			final MessageSource messageSource,
			final UserSession userSession,
			final EventBus eventBus,
			final ScanSettings scanSettings,
			final ResourceConfig resourceConfig)
	{
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
	}

	/**
	 * Returns true regardless of device, so the Fujifilm settings page shows the scan prompt
	 * checkbox.
	 */
	@Override
	protected boolean isShowScanPromptCheckbox()
	{
		return true;
	}
}
