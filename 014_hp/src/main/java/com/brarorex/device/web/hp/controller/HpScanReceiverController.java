/*
 * Accepts multipart uploads of scanned pages that an HP device posts for a server-side integrated
 * scan job, and attaches each page to that job. Each request is checked first: its scheme must
 * match the device's SSL setting and the job must still be NEW, otherwise the reply is 400.
 * Qualifying parts are attached one at a time in file-name order. The first ERROR reply posts a
 * cancel event for the job on the event bus and ends with 500, while a full run answers 202
 * Accepted.
 */
package com.brarorex.device.web.hp.controller;

import com.brarorex.device.web.hp.HpOxpExtDevice;
import com.brarorex.device.web.hp.scan.HpScan;
import com.brarorex.device.web.hp.scan.HpScanEventService;
import com.brarorex.device.web.hp.scan.HpScanJobRequestToCancelEvent;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.helper.UploadWriter;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.ScanStatusEnum;

import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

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

/**
 * Receives scanned images posted by an HP device and attaches them to the matching integrated
 * scan job.
 */
@HpScan
@HpController
@RequestMapping("/")
public class HpScanReceiverController {

  private static final Logger logger = LoggerFactory.getLogger(HpScanReceiverController.class);

  private final ExtDeviceAPI extDeviceAPI;
  private final EventBus eventBus;
  private final HpScanEventService scanEventService;

  @Autowired
  public HpScanReceiverController(
      final ExtDeviceAPI extDeviceAPI,
      final EventBus eventBus,
      final HpScanEventService scanEventService) {
    this.extDeviceAPI = extDeviceAPI;
    this.eventBus = eventBus;
    this.scanEventService = scanEventService;
  }

  @RequestMapping(
      path = "/hp-scan-image/{deviceId}/{serverJobId}",
      method = RequestMethod.POST,
      consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  public ResponseEntity<Void> receiveImage(
      final HttpServletRequest request,
      @PathVariable("deviceId") final long deviceId,
      @PathVariable("serverJobId") final String serverJobId) {

    logger.info("Receiving scanned image from device {} for server job {}", deviceId, serverJobId);

    // Validation runs outside the try block, so an IllegalArgumentException for an unknown device
    // propagates from this method instead of becoming the 500 below.
    if (!isValidRequest(deviceId, serverJobId, request)) {
      return ResponseEntity.badRequest().build();
    }

    try {
      // No size limits on the multipart request body.
      MultipartConfigElement multipartConfigElement = new MultipartConfigElement((String) null);
      // The attribute is set before request.getParts() below, because the parts are parsed from
      // the body using the config present at that moment.
      request.setAttribute("org.eclipse.jetty.multipartConfig", multipartConfigElement);

      List<Part> fileParts =
          request.getParts().stream()
              .filter(
                  p -> {
                    String contentType = p.getContentType();
                    if (contentType != null) {

                      logger.debug(
                          "Scanned image content type is {} for server job {} on device {}",
                          contentType,
                          serverJobId,
                          deviceId);

                      // Keeps only non-empty JPEG, PDF or TIFF parts, while parts with no content
                      // type fall through to false, so form fields and empty pages never reach the
                      // job.
                      return isScannedImageContent(contentType) && p.getSize() > 0;
                    }
                    return false;
                  })
              .sorted(Comparator.comparing(Part::getSubmittedFileName))
              .toList();

      IntegratedScanResponse response;
      // Parts are sent in ascending submitted-file-name order, e.g. page-1.jpg before page-2.jpg,
      // and an empty list skips the loop and still yields 202.
      for (Part filePart : fileParts) {
        response =
            extDeviceAPI.integratedScanJobAttachFile(
                serverJobId, new UploadWriter.MultiPart(filePart));
        logger.debug(
            "Attaching {} with {} for server job {} on device {}",
            response.getStatus(),
            response.getStatusMessage(),
            serverJobId,
            deviceId);
        // Stops at the first ERROR: parts attached before it stay attached and later parts are not
        // sent. A cancel event for the job, looked up by its server job id, is posted before
        // replying 500.
        if (response.getStatus() == IntegratedScanResponse.Status.ERROR) {
          logger.debug(
              "Error attaching file for server job {} on device {}. Possibly ran out of allowed"
                  + " size.",
              serverJobId,
              deviceId);
          eventBus.post(
              new HpScanJobRequestToCancelEvent<>(
                  scanEventService.findJobByServerJobId(serverJobId)));
          return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
      }
    } catch (Exception ex) {
      // ex is passed twice: the first fills the last placeholder with its string form, and SLF4J
      // takes the trailing one as the throwable, so the stack trace is logged.
      logger.error(
          "Could not receive image from device {} for server job {} due to {}",
          deviceId,
          serverJobId,
          ex,
          ex);
      return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
    }

    return ResponseEntity.accepted().build();
  }

  private static boolean isScannedImageContent(final String contentType) {
    // Matches by exact string equality, so a header with parameters such as image/jpeg;q=1, or in
    // different letter case, is rejected.
    return contentType != null
        && (contentType.equals(MediaType.IMAGE_JPEG_VALUE)
            || contentType.equals(MediaType.APPLICATION_PDF_VALUE)
            || contentType.equals("image/tiff"));
  }

  private boolean isValidRequest(
      final long deviceId, final String serverJobId, final ServletRequest request) {
    // Short-circuits, so the job status is queried only once the scheme check passes.
    return isValidScheme(deviceId, request) && isValidScanJob(serverJobId);
  }

  private boolean isValidScheme(final long deviceId, final ServletRequest request) {
    HpOxpExtDevice device =
        extDeviceAPI
            .findDevice(deviceId, HpOxpExtDevice.class)
            .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
    // A device configured for SSL must post over https and a non-SSL device over http, and the
    // scheme is compared ignoring case.
    if (device.useSsl()) {
      return "https".equalsIgnoreCase(request.getScheme());
    } else {
      return "http".equalsIgnoreCase(request.getScheme());
    }
  }

  private boolean isValidScanJob(final String serverJobId) {
    String jobStatus = extDeviceAPI.getIntegratedScanJobStatus(serverJobId);
    // Only a job still in NEW accepts images, and a job in any other status makes the request a
    // 400.
    return jobStatus.equals(ScanStatusEnum.NEW.toString());
  }
}
