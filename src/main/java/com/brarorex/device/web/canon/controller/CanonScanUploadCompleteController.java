/*
 * Handles the HEAD request that a device sends when it has finished uploading a scan job's files.
 * It asks the WebDAV file manager to attach every uploaded file to the server scan job. It then
 * posts a completed or aborted event on the event bus, depending on the result. The HTTP reply
 * carries only a status: 202 Accepted on success, 500 otherwise.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.scan.CanonScanJob;
import com.brarorex.device.web.canon.scan.CanonWebDavFileManager;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@CanonController
public class CanonScanUploadCompleteController extends DeviceController {
    /**
     * Path segment placed after the device id to form this endpoint's URL, for example
     * "/42/scan-upload-complete".
     */
    public static final String SCAN_UPLOAD_COMPLETE = "scan-upload-complete";

    private static final Logger logger = LoggerFactory.getLogger(CanonScanUploadCompleteController.class);
    private final CanonWebDavFileManager scanFileManager;

    protected CanonScanUploadCompleteController(
            final ExtDeviceAPI extDeviceAPI,
            @Canon
            final DeviceResources resources,
            @Canon
            final DeviceStyle style,
            final MessageSource messageSource,
            final UserSession userSession,
            final EventBus eventBus,
            final ResourceConfig resourceConfig,
            CanonWebDavFileManager scanFileManager
    ) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanFileManager = scanFileManager;
    }

    /**
     * Only HEAD is mapped, so the reply is a bare status code with no body.
     */
    @SuppressWarnings("squid:S3752")
    @RequestMapping(path = "/{deviceId}/" + SCAN_UPLOAD_COMPLETE, method = RequestMethod.HEAD)
    public ResponseEntity<?> uploadCompleted(
            @PathVariable("deviceId")
            final long deviceId,
            @RequestParam("jobId") String jobId,
            @RequestParam("username") String username) {

        // Returns false for a job id that resolves outside the WebDAV root, for an empty or
        // missing upload directory, and as soon as any file fails to attach.
        boolean success = scanFileManager.processUploadedFiles(jobId);

        if (success) {
            // The event carries a new CanonScanJob built from the request parameters.
            // CanonScanSession matches events on server job id, device id and username, so all
            // three must equal the values its session was created with.
            sendUploadCompletedEvent(deviceId, username, jobId);
            return ResponseEntity.accepted().build();
        }
        // A failed upload is posted as an aborted event, which also ends a matching scan session
        // and deletes its upload directory.
        sendUploadFailedEvent(deviceId, username, jobId);
        return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }

    private void sendUploadFailedEvent(long deviceId, String username, String jobId) {
        CanonScanJob scanJob = new CanonScanJob(jobId, deviceId, username);

        logger.debug("Sending processing webdav files failed event for scan job: {}", scanJob);

        ScanJobAbortedEvent<CanonScanJob> jobFailedEvent = new ScanJobAbortedEvent<>(scanJob);
        eventBus.post(jobFailedEvent);
    }

    private void sendUploadCompletedEvent(long deviceId, String username, String jobId) {
        CanonScanJob scanJob = new CanonScanJob(jobId, deviceId, username);

        logger.debug("Sending scan upload complete event for scan job: {}", scanJob);

        ScanJobCompletedEvent<CanonScanJob> completedEvent = new ScanJobCompletedEvent<>(scanJob);
        eventBus.post(completedEvent);
    }
}
