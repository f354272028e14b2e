/*
 * Adapts the shared scan list to Fujifilm devices. Selecting a scan action still runs the
 * superclass logic. This subclass turns off bypassing of account selection and sends the user to
 * the unlock page, after storing a return path to the scan list in the session. It also takes the
 * scan prompt checkbox default from a per-device config flag.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanListController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

@FujiFilmController
public class FujiFilmScanListController extends ScanListController
{
	/**
	 * Relative path carrying returning=true; it is stored in the session as the destination after
	 * unlock.
	 */
	public static final String RETURN_TO_SCAN_LIST = "scan-list?returning=true";

	@Autowired
	public FujiFilmScanListController(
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
	 * Repeats the parameter annotations on this override so the device id checks sit on this
	 * handler's own parameter. It returns exactly the superclass result.
	 */
	@Override
	public String selectById(
			@DeviceId
			@IntegratedScanningEnabled
			@PathVariable("deviceId") final long deviceId,
			@RequestParam("scan-action-id") final long scanActionId)
	{
		return super.selectById(deviceId, scanActionId);
	}

	/**
	 * Returns false whatever isScanTrackingEnabled is, so account selection is never bypassed for
	 * Fujifilm devices.
	 */
	@Override
	protected boolean bypassAccountSelection(final boolean isScanTrackingEnabled)
	{
		return false;
	}

	@Override
	protected String getReturnToPage()
	{
		// This must be set before returning, so that the session already holds the next
		// destination when the unlock page is reached.
		userSession.setReturnToAfterUnlock(RETURN_TO_SCAN_LIST);
		return "unlock";
	}

	@Override
	protected boolean isPromptForScanEnabledByDefault(final long deviceId)
	{
		// Reads the device config boolean stored under this option's key for the given device.
		return getDeviceConfigBoolean(deviceId,
				FujiFilmConfigOption.FB_SCAN_PROMPT_CHECKBOX_CHECKED.getDeviceConfigKey());
	}
}
