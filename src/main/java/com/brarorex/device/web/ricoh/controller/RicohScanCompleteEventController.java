/*
 * Lets a device report, through a POST request, that a scan job has finished in the background.
 * The job id is checked, and the job is marked complete on the server with a success reason. An
 * empty id gives 400, any failure from the server call gives 500, and success gives an empty 200.
 */
package com.brarorex.device.web.ricoh.controller;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.JobCompleteRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * This controller handles the 'scan-complete-event' endpoint for Ricoh devices
 * and marks the given scan job as completed.
 */
@RicohController
public class RicohScanCompleteEventController {
    private static final Logger logger = LoggerFactory.getLogger(RicohScanCompleteEventController.class);

    /**
     * Public so the path can be referenced outside this class.
     */
    public static final String SCAN_COMPLETE_EVENT_MAPPING_URI = "/{deviceId}/scan-complete-event";
    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public RicohScanCompleteEventController(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @PostMapping(path = SCAN_COMPLETE_EVENT_MAPPING_URI)
    public ResponseEntity<Void> triggerScanCompleteEvent(
            @PathVariable("deviceId") final long deviceId,
            @RequestParam("scanJobId") final String scanJobId) {

        logger.debug("Received background scan complete event for scan job ID: {} on device: {}",
                scanJobId, deviceId);

        // @RequestParam is required by default, so an absent parameter is rejected by Spring
        // before this point. This check catches a present but blank id such as "" or "  ", which
        // returns 400 without calling the server.
        if (scanJobId == null || scanJobId.trim().isEmpty()) {
            logger.warn("Missing scanJobId in scan complete event for device: {}", deviceId);
            return ResponseEntity.badRequest().build();
        }

        try {
            // The reason sent is always SUCCESS; this endpoint has no way to report a failed scan.
            extDeviceAPI.integratedScanJobCompleted(scanJobId,
                    new JobCompleteRequest(CompleteReason.SUCCESS, "Completed via Ricoh background event"));
            return ResponseEntity.ok().build();
        } catch (Exception e) {
            // The exception is passed last, so SLF4J logs its stack trace. The device receives
            // only the 500 status, with no body.
            logger.error("Failed to complete scan job {} for device {}", scanJobId, deviceId, e);
            return ResponseEntity.internalServerError().build();
        }
    }
}
