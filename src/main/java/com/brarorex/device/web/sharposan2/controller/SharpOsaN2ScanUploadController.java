/*
 * Receives scanned images that a device posts as a multipart request to /{deviceId}/scan-upload
 * and attaches each file to a server-side integrated scan job. uploadScannedImages builds a
 * disk-backed parser, then readAndAttachFilesToScanJob gets the file parts from getFilesInRequest,
 * derives each job id from the filename with extractJobId, streams the content to extDeviceAPI,
 * deletes the temp file, and finally drains the rest of the request body. An ERROR status from the
 * server makes sharpOsaN2Manager show a scan failure on the device's session. Non-multipart
 * requests and ApplicationException failures are only logged, and the device still receives 200
 * OK.
 */
package com.brarorex.device.web.sharposan2.controller;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.DeviceController;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.IntegratedScanResponse;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

@SharpOsaN2Controller
public class SharpOsaN2ScanUploadController extends DeviceController {

  /**
   * Matches the upload URL under any first path segment, such as /42/scan-upload.
   */
  public static final String PAGE_PATH = "/*/scan-upload";

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2ScanUploadController.class);

  private final SharpOsaN2Manager sharpOsaN2Manager;

  @Autowired
  protected SharpOsaN2ScanUploadController(final ExtDeviceAPI extDeviceAPI,
                                           @SharpOsaN2 final DeviceResources resources,
                                           @SharpOsaN2 final DeviceStyle style,
                                           final MessageSource messageSource,
                                           final UserSession userSession,
                                           final EventBus eventBus,
                                           final ResourceConfig resourceConfig,
                                           final SharpOsaN2Manager sharpOsaN2Manager) {
    super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
    this.sharpOsaN2Manager = sharpOsaN2Manager;
  }

  @PostMapping(path = "/{deviceId}/scan-upload")
  public ResponseEntity<Void> uploadScannedImages(@PathVariable("deviceId") @DeviceId final long deviceId, final HttpServletRequest request) {
    if (!JakartaServletFileUpload.isMultipartContent(request)) {
      logger.debug("File upload failed. No file uploaded. Processing skipped.");
      // A non-multipart request is answered without reading its body.
      return new ResponseEntity<>(HttpStatus.OK);
    }

    final var upload = createNewUpload();
    // Part headers, including the filenames that job ids are taken from, are decoded as UTF-8.
    upload.setHeaderCharset(StandardCharsets.UTF_8);
    try {
      this.readAndAttachFilesToScanJob(deviceId, request, upload);
    } catch (final ApplicationException e) {
      // The failure is swallowed here, so the device gets the same 200 OK as on success.
      logger.error("Failed to read scan files from device: {}, error: {}", deviceId, e.getMessage());
    }
    return new ResponseEntity<>(HttpStatus.OK);
  }

  void readAndAttachFilesToScanJob(final long deviceId, final HttpServletRequest request, final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload) {
    try {
      final var uploadFiles = this.getFilesInRequest(request, upload);
      // Declared outside the loop so the catch and finally blocks can log it. If getInputStream
      // fails for a later file, the logs still show the previous file's job id because
      // extractJobId has not run yet.
      var scanJobId = "";
      for (final var uploadFile : uploadFiles) {
        // try-with-resources closes the stream before the finally block deletes the underlying
        // temp file.
        try (final var stream = uploadFile.getInputStream()) {
          final var uploadFieldName = uploadFile.getFieldName();
          logger.debug("File identifier for MFP upload: {}", uploadFieldName);
          scanJobId = this.extractJobId(uploadFile);
          logger.debug("Retrieving scan job id from filename: {}", scanJobId);
          final var scanResponse = this.extDeviceAPI.integratedScanJobAttachFile(scanJobId, stream);
          // Only ERROR counts as a failure; every other status is logged as a success.
          if (IntegratedScanResponse.Status.ERROR.equals(scanResponse.getStatus())) {
            logger.error("Aborting scan job {}. Server error receiving device file. Status: {}, message: {}",
                    scanJobId, scanResponse.getStatus(), scanResponse.getStatusMessage());
            // When no device session matches this id, nothing is shown, and the loop moves on to
            // the next file either way.
            this.sharpOsaN2Manager.getDeviceSessionByPapercutId(deviceId).ifPresent(deviceSession ->
                    this.sharpOsaN2Manager.showScanFailed(deviceSession, CompleteReason.ERROR.getName()));
          } else {
            logger.debug("Successfully received device scan file for job {}", scanJobId);
          }
        } catch (final IOException | RuntimeException e) {
          // A failure on one file is logged and does not stop the remaining files from being
          // attached.
          logger.warn("Unable to read temp scan file for job {}: {}", scanJobId, e.getMessage());
        } finally {
          try {
            // Runs for every file, whether the attach succeeded or failed, so disk temp files are
            // removed.
            uploadFile.delete();
            logger.debug("Deleted temp file for job: {}", StringUtils.isNotBlank(scanJobId) ? scanJobId : "null");
          } catch (final IOException e) {
            logger.warn("Manual clean up temp files for job {} failed, temp file may persist: {}", scanJobId, e.getMessage());
          }
        }
      }
    } catch (final Exception e) {
      // Parse failures such as FileUploadException become ApplicationException, and the drain
      // below is then skipped.
      throw new ApplicationException(e.getMessage(), e);
    }

    // Drain whatever is left of the request body.
    try {
      // Reads and discards the body in 128-byte chunks until read returns -1, so no unread bytes
      // are left on the request.
      final var servletInputStream = request.getInputStream();
      var bytesRead = 0;
      final var dummyBuffer = new byte[128];
      do {
        bytesRead = servletInputStream.read(dummyBuffer);
      } while (bytesRead != -1);
    } catch (final IOException e) {
      throw new ApplicationException(e.getMessage(), e);
    }
  }

  JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> createNewUpload() {
    // The factory uses the builder's default settings for buffering and temp storage.
    return new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());
  }

  /**
   * Keeps only file parts and drops plain form fields. When no file parts exist, it returns an
   * empty list rather than null, so the caller's loop simply does nothing.
   */
  List<DiskFileItem> getFilesInRequest(final HttpServletRequest request, final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload) throws FileUploadException {
    final var fileItems = new ArrayList<DiskFileItem>();
    for (final var parsedFileItem : upload.parseRequest(request)) {
      logger.debug("File item: {}", parsedFileItem);
      if (!parsedFileItem.isFormField()) {
        fileItems.add(parsedFileItem);
      }
    }

    if (fileItems.isEmpty()) {
      logger.debug("Upload request did not contain any file.");
    }
    return fileItems;
  }

  String extractJobId(final DiskFileItem uploadFile) {
    // The extension is removed, then anything from the last underscore onward is dropped. For
    // example, "ABC123_2.tif" becomes "ABC123_2", the underscore sits at index 6, and the result
    // is "ABC123". "job_a_1.jpg" gives "job_a", and "ABC123.tif" gives "ABC123". A null name makes
    // removeExtension return null, so lastIndexOf throws NullPointerException, which the caller's
    // per-file catch logs.
    var scanJobId = FilenameUtils.removeExtension(uploadFile.getName());
    final var separatorIndex = scanJobId.lastIndexOf('_');
    if (separatorIndex != -1) {
      scanJobId = scanJobId.substring(0, separatorIndex);
    }
    return scanJobId;
  }
}
