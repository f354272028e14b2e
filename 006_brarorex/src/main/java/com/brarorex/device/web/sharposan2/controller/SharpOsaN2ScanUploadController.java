/*
 * Receives scanned files that a device POSTs as a multipart request and attaches each file to the
 * integrated scan job named in its filename. uploadScannedImages checks that the body is multipart
 * and builds a disk-backed parser. readAndAttachFilesToScanJob then parses every file part,
 * derives a job ID from each part's name, and passes its stream to the external device API. A part
 * the server rejects makes the device show a scan-failed screen. After the parts are handled, the
 * rest of the request body is read and discarded, and the device gets 200 OK whether or not
 * processing succeeded.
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

import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.fileupload2.core.DiskFileItem;
import org.apache.commons.fileupload2.core.DiskFileItemFactory;
import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.jakarta.servlet6.JakartaServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;

/**
 * Controller to handle scan file uploads from Sharp MFP.
 */
@SharpOsaN2Controller
public class SharpOsaN2ScanUploadController extends DeviceController {

    /**
     * The path of the upload mapping, with a wildcard segment where the mapping has the device ID
     * variable.
     */
    public static final String PAGE_PATH = "/*/scan-upload";
    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2ScanUploadController.class);

    /**
     * Used only to find the device session and show a scan-failed screen when the server rejects a
     * file.
     */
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
        // The base controller keeps the external device API that readAndAttachFilesToScanJob uses
        // to attach files.
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.sharpOsaN2Manager = sharpOsaN2Manager;
    }

    /**
     * Receives the multipart scan upload request from the MFP device.
     */
    @PostMapping(path = "/{deviceId}/scan-upload" )
    public ResponseEntity<Void> uploadScannedImages(@PathVariable("deviceId") @DeviceId final long deviceId,
                                                    final HttpServletRequest request) {

        // Check that we have a file upload request
        if (!JakartaServletFileUpload.isMultipartContent(request)) {
            logger.debug("File upload failed. No file uploaded. Processing skipped.");
            // A non-multipart request gets the same 200 OK as a successful upload, with nothing
            // processed.
            return new ResponseEntity<>(HttpStatus.OK);
        }

        JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload = createNewUpload();
        // Part headers, including the file names that job IDs are taken from, are decoded as
        // UTF-8.
        upload.setHeaderCharset(StandardCharsets.UTF_8);
        try {
            readAndAttachFilesToScanJob(deviceId, request, upload);
        } catch (ApplicationException e) {
            // The failure is only logged, and the method still falls through to 200 OK, so the
            // device never sees an error status from this endpoint.
            logger.error("Failed to read scan files from device: {}, error: {}", deviceId, e.getMessage());
        }

        return new ResponseEntity<>(HttpStatus.OK);

    }

    /**
     * Attaches the file parts in request order, then drains the body. Any exception from parsing,
     * from reading a part or from the attach call stops the remaining parts and is rethrown as
     * ApplicationException. The drain runs only if every part was handled without throwing.
     */
    void readAndAttachFilesToScanJob(final long deviceId, final HttpServletRequest request, final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload) {
        try {
            // The whole request is parsed before any file is attached, so every part is already
            // stored in a DiskFileItem when the loop starts.
            final List<DiskFileItem> uploadFiles = getFilesInRequest(request, upload);

            for (DiskFileItem uploadFile : uploadFiles) {
                final String uploadFieldName = uploadFile.getFieldName();

                logger.debug("File identifier for MFP upload: {}", uploadFieldName);

                // Each part may carry a different job ID, because it comes from that part's own
                // filename.
                final String scanJobId = extractJobId(uploadFile);
                logger.debug("Retrieving scan job id from filename: {}", scanJobId);

                try (InputStream stream = uploadFile.getInputStream()) {
                    IntegratedScanResponse scanResponse = extDeviceAPI.integratedScanJobAttachFile(scanJobId, stream);
                    // Comparing from the ERROR constant means a null status counts as success and
                    // causes no NullPointerException.
                    if (IntegratedScanResponse.Status.ERROR.equals(scanResponse.getStatus())) {
                        logger.error("Aborting scan job {}. Server error receiving device file. Status: {}, message: {}",
                                scanJobId, scanResponse.getStatus(), scanResponse.getStatusMessage());

                        // If no session exists for this device ID, no screen is shown and only the
                        // log entry remains. The loop continues with the next part in either case.
                        sharpOsaN2Manager.getDeviceSessionByPapercutId(deviceId)
                                .ifPresent(deviceSession -> sharpOsaN2Manager.showScanFailed(deviceSession, CompleteReason.ERROR.getName()));

                    } else {
                        logger.debug("Successfully received device scan file for job {}", scanJobId);
                    }
                } finally {
                    // Runs even when the attach call throws, so each part's stored content is
                    // released before the exception leaves the loop.
                    uploadFile.delete();
                }
            }
        } catch (Exception e) {
            throw new ApplicationException(e.getMessage(), e);
        }

        // drain the remaining http input stream
        try {
            // Reads until read returns -1, discarding up to 128 bytes per pass, so any bytes the
            // parser left unread are consumed before the response is sent.
            ServletInputStream servletInputStream = request.getInputStream();
            byte[] dummyBuffer = new byte[128];
            int bytesRead;
            do {
                bytesRead = servletInputStream.read(dummyBuffer);
            } while (bytesRead != -1);
        } catch (IOException e) {
            throw new ApplicationException(e.getMessage(), e);
        }
    }

    JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> createNewUpload() {
        // Uses the factory builder's default settings for size threshold and temporary storage.
        return new JakartaServletFileUpload<>(DiskFileItemFactory.builder().get());
    }

    /**
     * Returns the file parts of the request in parse order and skips plain form fields. A request
     * with no file parts yields an empty list, which is only logged, so the caller attaches
     * nothing and goes on to drain the body.
     */
    List<DiskFileItem> getFilesInRequest(final HttpServletRequest request,
                                         final JakartaServletFileUpload<DiskFileItem, DiskFileItemFactory> upload) throws FileUploadException {
        final List<DiskFileItem> fileItems = new ArrayList<>();

        for (final DiskFileItem parsedFileItem : upload.parseRequest(request)) {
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

    /**
     * Extracts the scan job ID from the filename by removing the extension and the part after the last '_'.
     *
     * @param uploadFile - File upload
     * @return job ID
     */
    String extractJobId(final DiskFileItem uploadFile) {
        // For "scanjob_7_0003.pdf" the extension is removed to give "scanjob_7_0003", and cutting
        // at the last underscore gives "scanjob_7".
        String scanJobId = FilenameUtils.removeExtension(uploadFile.getName());

        int i = scanJobId.lastIndexOf('_');
        // A name without an underscore, such as "scanjob.pdf", keeps its whole extension-free
        // stem, "scanjob".
        if (i != -1) {
            scanJobId = scanJobId.substring(0, i);
        }

        return scanJobId;
    }

}
