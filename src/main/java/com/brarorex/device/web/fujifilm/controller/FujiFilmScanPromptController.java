/*
 * Serves the Fujifilm scan prompt page by extending ScanPromptController. An extra GET mapping,
 * matched only when the request carries a credit-check-failed parameter, adds a credit error
 * message and shows the prompt with zero pages completed. When the model is built, it fires a
 * ScanJobPromptEvent for the session's scan job and exposes that job's page count. The prompt
 * timeout prefers a device config value over the superclass default, and the add-more-pages button
 * is hidden.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanPromptController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanJobPromptEvent;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;

@FujiFilmController
public class FujiFilmScanPromptController
		extends ScanPromptController
{
	private static final Logger logger = LoggerFactory.getLogger(FujiFilmScanPromptController.class);

	private final FujiFilmUtils utils;

	@Autowired
	public FujiFilmScanPromptController(
			final ExtDeviceAPI extDeviceAPI,
			@FujiFilm final DeviceResources resources,
			@FujiFilm final DeviceStyle style,
			final MessageSource messageSource,
			final UserSession userSession,
			final EventBus eventBus,
			final ResourceConfig resourceConfig,
			final ScanSettings scanSettings,
			final FujiFilmUtils utils)
	{
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig, scanSettings);
		this.utils = utils;
	}

	/**
	 * The params condition makes this mapping match only when credit-check-failed is present in
	 * the request, whatever its value.
	 */
	@GetMapping(value = "/{deviceId}/scan-prompt", params = "credit-check-failed")
	public String showScanPromptPageWithCreditCheckError(
			@PathVariable("deviceId")
			@DeviceId
			@IntegratedScanningEnabled
			final long deviceId,
			final Model model,
			final Locale locale)
	{
		// The error text is added before showScanPrompt runs, so it is already in the model the
		// prompt page is built from.
		model.addAttribute("errorMessage", getMessage("device.web.validation.scan.no-credit.more", locale));
		// Zero is passed as the pages-completed count.
		return showScanPrompt(deviceId, 0, model);
	}

	@Override
	protected void populateModel(
			final long deviceId,
			final int pagesCompleted,
			final Model model)
	{
		// Superclass attributes go in first, so the pagesCompleted set below replaces any value of
		// that name the superclass added.
		super.populateModel(deviceId, pagesCompleted, model);
		// With no scan job in the session, nothing is posted and only the superclass attributes
		// remain.
		userSession.getScanJob().ifPresent(
				scanJob ->
				{
					// Posted each time the model is populated, so each render of the prompt
					// produces one event.
					eventBus.post(new ScanJobPromptEvent(scanJob));
					model.addAttribute("pagesCompleted", scanJob.getPagesCompleted());
				});
	}

	@Override
	protected int getScanPromptTimeoutSeconds(final long deviceId)
	{
		// The superclass value is fetched up front and serves as the fallback for both a missing
		// and an unparsable config value.
		final int defaultTimeout = super.getScanPromptTimeoutSeconds(deviceId);

		// Example: a config value of "90" gives 90, "90s" fails parsing, logs an error and gives
		// the default, and no config entry gives the default.
		return utils.getDeviceConfig(deviceId, CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS)
				.map(
						timeout ->
						{
							try
							{
								return Integer.parseInt(timeout);
							}
							catch (final NumberFormatException nfe)
							{
								logger.error("Wrong config value for {}: {}, using default: {}",
										CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS, timeout, defaultTimeout);
							}
							return defaultTimeout;
						})
				.orElse(defaultTimeout);
	}

	/**
	 * Hides the add-more-pages button on the Fujifilm prompt page.
	 */
	@Override
	protected boolean isAddMorePagesButtonVisible()
	{
		return false;
	}
}
