/*
 * Serves the Fujifilm scan-in-progress page. It fixes the view template and adds four values to
 * the model through @ModelAttribute methods, which Spring calls before each handler in this
 * controller. The job flow sheet is the execute-job SOAP message of the scan job held in the user
 * session, serialised to UTF-8 text. The prompt flag comes from scan settings, and the two
 * timeouts are read per device from its config with constant fallbacks. Request handling itself
 * comes from ScanInProgressController, so these methods only decide what the template receives.
 */
package com.brarorex.device.web.fujifilm.controller;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanInProgressController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanJob;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;

import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@FujiFilmController
public class FujiFilmScanInProgressController extends ScanInProgressController
{
	private static final Logger logger = LoggerFactory.getLogger(FujiFilmScanInProgressController.class);

	/**
	 * Model attribute keys. Renaming one changes the name under which the template finds its
	 * value.
	 */
	private static final String JOB_FLOW_SHEET_ATTR = "jobFlowSheet";
	private static final String PAGE_TEMPLATE = "fb/scan/scan-in-progress";
	private static final String FORCE_SCAN_PROMPT_ATTR = "forceScanPrompt";
	private static final String SCAN_TRANSFER_TIMEOUT_ATTR = "scanTransferTimeout";
	private static final String SCAN_INTERRUPTED_TIMEOUT_ATTR = "scanInterruptedTimeout";

	/**
	 * Used only for the per-device timeout lookups below.
	 */
	private final FujiFilmUtils utils;

	@Autowired
	public FujiFilmScanInProgressController(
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

	@ModelAttribute(JOB_FLOW_SHEET_ATTR)
	public String getJobFlowSheet() throws IOException, SOAPException
	{
		// Throws IllegalStateException when the session has no scan job or the job is not a
		// FujiFilmScanJob. Because this runs before each handler here, the whole request then
		// fails.
		final SOAPMessage jobFlowSheet = userSession.getScanJob()
				.filter(scanJob -> scanJob instanceof FujiFilmScanJob)
				.map(fbScanJob -> ((FujiFilmScanJob) fbScanJob).getExecuteJobTemplate())
				.orElseThrow(() -> new IllegalStateException("No scan job in progress"));

		// writeTo serialises the whole SOAP message into an in-memory buffer. The bytes are then
		// decoded as UTF-8 to give the string the model carries.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		jobFlowSheet.writeTo(out);

		final String jobFlowSheetValue = out.toString(StandardCharsets.UTF_8);
		// The full message text is logged only at debug level.
		logger.debug("Job flow sheet information\r\n {}", jobFlowSheetValue);

		return jobFlowSheetValue;
	}

	/**
	 * Ignores the redirect attributes and returns the same template on every call.
	 */
	@Override
	protected String getPageTemplate(final RedirectAttributes redirectAttributes)
	{
		return PAGE_TEMPLATE;
	}

	/**
	 * Passes the scan settings flag through unchanged for the template.
	 */
	@ModelAttribute(FORCE_SCAN_PROMPT_ATTR)
	public boolean isForceScanPrompt()
	{
		return scanSettings.isForceScanPrompt();
	}

	/**
	 * DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS is the fallback passed to getDeviceConfig for this option.
	 */
	@ModelAttribute(SCAN_TRANSFER_TIMEOUT_ATTR)
	public int getScanTransferTimeout(@PathVariable("deviceId") final long deviceId)
	{
		// Spring resolves deviceId from the URL of each request this controller handles, so each
		// device can have its own value.
		return utils.getDeviceConfig(deviceId, FujiFilmConfigOption.FB_SCAN_TRANSFER_TIMEOUT_MINS, DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS);
	}

	/**
	 * DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS is the fallback passed to getDeviceConfig for this option.
	 */
	@ModelAttribute(SCAN_INTERRUPTED_TIMEOUT_ATTR)
	public int getScanInterruptedTimeout(@PathVariable("deviceId") final long deviceId)
	{
		// Same lookup pattern as the transfer timeout, with its own option and fallback constant.
		return utils.getDeviceConfig(deviceId, FujiFilmConfigOption.FB_SCAN_INTERRUPTED_TIMEOUT_SECS, DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS);
	}
}
