/*
 * Handles the Fujifilm side of the scan lifecycle on top of the generic ScanLifecycleController,
 * typed to FujiFilmScanJob and FujiFilmScanSession. The superclass asks createDeviceScanSession
 * for a session object. Each one is built from the server job id plus the shared user session,
 * event bus, execute-job message factory and utilities. registerScanJob is a separate POST
 * endpoint: once a scan job exists in the user session, it publishes a ScanJobInitialisedEvent
 * that pairs that job with the job id sent by the caller, so listeners on the event bus can link
 * the two.
 */
package com.brarorex.device.web.fujifilm.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanLifecycleController;
import com.brarorex.device.web.fujifilm.FujiFilm;
import com.brarorex.device.web.fujifilm.scan.ExecuteJobTemplateMessageFactory;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanJob;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanSession;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanJobInitialisedEvent;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@FujiFilmController
public class FujiFilmScanLifecycleController
		extends ScanLifecycleController<FujiFilmScanJob, FujiFilmScanSession>
{
	private static final Logger logger = LoggerFactory.getLogger(FujiFilmScanLifecycleController.class);

	/**
	 * Handed unchanged to every FujiFilmScanSession this controller creates.
	 */
	private final ExecuteJobTemplateMessageFactory messageFactory;
	private final FujiFilmUtils fujiFilmUtils;

	@Autowired
	public FujiFilmScanLifecycleController(
			final ExtDeviceAPI extDeviceAPI,
			@FujiFilm final DeviceResources resources,
			@FujiFilm final DeviceStyle style,
			final MessageSource messageSource,
			final UserSession userSession,
			final EventBus eventBus,
			final ScanSettings scanSettings,
			final ResourceConfig resourceConfig,
			final ExecuteJobTemplateMessageFactory messageFactory,
			final FujiFilmUtils fujiFilmUtils)
	{
		super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
		this.fujiFilmUtils = fujiFilmUtils;
		this.messageFactory = messageFactory;
	}

	/**
	 * Builds a new session on each call; nothing in this class keeps a reference to it.
	 */
	@Override
	protected FujiFilmScanSession createDeviceScanSession(final String serverJobId)
	{
		return new FujiFilmScanSession(
				serverJobId, userSession, eventBus, messageFactory, fujiFilmUtils);
	}

	@PostMapping(value = "/{deviceId}/register-scan-job", produces = "text/plain")
	@ResponseBody
	public ResponseEntity<String> registerScanJob(
			@PathVariable("deviceId")
			@DeviceId
			@IntegratedScanningEnabled
			final long deviceId,
			@RequestParam("jobId") final String jobId)
	{
		try
		{
			// Requires a scan job already started in this session. Without one, the
			// IllegalStateException is caught below and becomes a 412 response.
			final CommonScanJob<?> scanJob = userSession.getScanJob()
					.orElseThrow(() -> new IllegalStateException("Cannot update scan job, no job started"));

			// The job id from the request is not checked here; it only travels inside the event to
			// its subscribers.
			eventBus.post(new ScanJobInitialisedEvent(scanJob, jobId));

			// Success is a 200 response with an empty body.
			return ResponseEntity.ok().build();
		}
		catch (final Exception e)
		{
			// Any exception, including one thrown out of eventBus.post, is logged and mapped to
			// 412 Precondition Failed. The exception message becomes the plain-text body and may
			// be null.
			logger.error("Failed to register FujiFilm scan job", e);
			return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).body(e.getMessage());
		}
	}

}
