/*
 * Accepts the scanned files that an HP device uploads for a server-side scan job and attaches them
 * to that job. Each POST is first checked: its scheme must match the device's SSL setting and the
 * job's status must be NEW, otherwise 400 is returned. JPEG, PDF and TIFF parts are then attached
 * one at a time, ordered by submitted file name. The first attach that reports ERROR posts a
 * cancel event for the job and answers 500, as does any exception raised after validation. Unlike
 * the other HP controllers, this class holds its own dependencies instead of extending a shared
 * base class.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.hp.scan.HpScanEventService;
import com.brarorex.device.web.hp.scan.HpScanJobRequestToCancelEvent;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.ScanStatusEnum;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@HpScan
@HpController
@RequestMapping("/")
public class HpScanReceiverController {

    private static final Logger logger = LoggerFactory.getLogger(HpScanReceiverController.class);

    private final ExtDeviceAPI extDeviceAPI;
    private final EventBus eventBus;
    /**
     * This is used only to look up the job object for the cancel event when an attach fails.
     */
    private final HpScanEventService scanEventService;

    @Autowired
    public HpScanReceiverController(
            final ExtDeviceAPI extDeviceAPI,
            final EventBus eventBus,
            final HpScanEventService scanEventService
    ) {
        this.extDeviceAPI = extDeviceAPI;
        this.eventBus = eventBus;
        this.scanEventService = scanEventService;
    }

    @RequestMapping(
            path = "/hp-scan-image/{deviceId}/{serverJobId}",
            method = RequestMethod.POST,
            consumes = {MediaType.MULTIPART_FORM_DATA_VALUE})
    public ResponseEntity<Void> receiveImage(
            final HttpServletRequest request,
            final @PathVariable(value = "deviceId") long deviceId,
            final @PathVariable(value = "serverJobId") String serverJobId) {

        logger.info("Receiving scanned image from device {} for server job {}", deviceId, serverJobId);
        // Validation runs before the try block, so an unknown device id throws
        // IllegalArgumentException out of the handler instead of producing 400 or 500.
        if (!isValidRequest(deviceId, serverJobId, request)) {
            return ResponseEntity.badRequest().build();
        }

        try {
            // Jetty reads its multipart settings from this request attribute, so it must be set
            // before request.getParts() parses the body.
            final var multipartConfigElement = new MultipartConfigElement((String) null);
            request.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);

            // The parts are sorted by submitted file name as strings, so page10.jpg is attached
            // before page2.jpg. A part with no file name makes the comparator throw, which ends in
            // the 500 branch.
            final List<Part> fileParts = request.getParts()
                    .stream()
                    .filter(p -> {
                        final String contentType = p.getContentType();
                        // Parts without a content type are dropped.
                        if (contentType != null) { // file content type
                            logger.debug("Scanned image content type is {} for server job {} on device {}",
                                    contentType, serverJobId, deviceId);
                            // Empty parts are dropped as well, so a zero-byte file is never
                            // attached.
                            return isScannedImageContent(contentType) && p.getSize() > 0;
                        }
                        return false;
                    })
                    .sorted(Comparator.comparing(Part::getSubmittedFileName))
                    .toList();

            for (final Part filePart : fileParts) {
                final InputStream image = filePart.getInputStream();
                final IntegratedScanResponse integratedScanResponse = this.extDeviceAPI.integratedScanJobAttachFile(
                        serverJobId, image);
                logger.debug("Attaching {} with {} for server job {} on device {}",
                        integratedScanResponse.getStatus(),
                        integratedScanResponse.getStatusMessage(),
                        serverJobId, deviceId);
                // The loop stops at the first ERROR, and files attached before it are not removed
                // here.
                if (integratedScanResponse.getStatus() == IntegratedScanResponse.Status.ERROR) {
                    logger.debug("Error attaching file for server job {} on device {}. Possibly ran out of allowed size.", serverJobId, deviceId);
                    this.eventBus.post(new HpScanJobRequestToCancelEvent<>(this.scanEventService.findJobByServerJobId(serverJobId)));
                    return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
                }
            }
            // 202 Accepted is returned once every kept part has attached, including when no part
            // passed the filter.
            return ResponseEntity.accepted().build();
        } catch (final Exception ex) {
            logger.error("Could not receive image from device {} for server job {} due to {}",
                    deviceId, serverJobId, ex, ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * The comparison is an exact, case-sensitive match on three types, so "IMAGE/JPEG", or a type
     * with parameters appended, is rejected.
     */
    private static boolean isScannedImageContent(final String contentType) {
        return contentType != null && (
                contentType.equals(MediaType.IMAGE_JPEG_VALUE) ||
                        contentType.equals(MediaType.APPLICATION_PDF_VALUE) ||
                        contentType.equals("image/tiff")
        );
    }

    private boolean isValidRequest(final long deviceId, final String serverJobId, final ServletRequest request) {
        // The && short-circuits, so the job status is queried only when the device exists and the
        // scheme matches.
        return isValidScheme(deviceId, request) && isValidScanJob(serverJobId);
    }

    private boolean isValidScheme(final long deviceId, final ServletRequest request) {
        final HpOxpExtDevice device = this.extDeviceAPI.findDevice(deviceId, HpOxpExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        // A device set to use SSL must upload over https, and any other device over http; the
        // scheme comparison ignores case.
        if (device.useSsl()) {
            return "https".equalsIgnoreCase(request.getScheme());
        } else {
            return "http".equalsIgnoreCase(request.getScheme());
        }
    }

    private boolean isValidScanJob(final String serverJobId) {
        final String jobStatus = this.extDeviceAPI.getIntegratedScanJobStatus(serverJobId);
        // The returned status is compared with the string form of ScanStatusEnum.NEW, so a job in
        // any other status gets 400.
        return jobStatus.equals(ScanStatusEnum.NEW.toString());
    }
}
