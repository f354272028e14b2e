/*
 * Handles the scan lifecycle: the failure page the device redirects to, a HEAD endpoint that
 * reports a failed job, the checks run before a scan starts, and the cost of pages scanned so far.
 * Device error codes are mapped to message keys and carried to the return page as a query
 * attribute. The return page is first reduced to a local path. Scan sessions are built as
 * CanonScanSession objects that share the event bus, user session and WebDAV file manager. The
 * session's scan job supplies the page count used for cost.
 */
package com.brarorex.device.web.canon.controller;

import com.brarorex.device.web.canon.Canon;
import com.brarorex.device.web.canon.scan.CanonScanJob;
import com.brarorex.device.web.canon.scan.CanonScanSession;
import com.brarorex.device.web.canon.scan.CanonWebDavFileManager;
import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.controller.ScanLifecycleController;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.FileTypeEnum;

import jakarta.validation.ConstraintViolationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

@CanonController
public class CanonScanLifecycleController extends ScanLifecycleController<CanonScanJob, DeviceScanSession<CanonScanJob>> {

    /**
     * Path segment of the HEAD endpoint that posts a scan-failed event.
     */
    public static final String SEND_SCAN_FAILED_EVENT = "send-scan-failed-event";

    private static final Logger logger = LoggerFactory.getLogger(CanonScanLifecycleController.class);

    // Messages sent from the scanner
    private static final String INSUFFICIENT_CREDIT = "INSUFFICIENT_CREDIT";
    private static final String SCANNER_BUSY = "SCANNER_BUSY";
    private static final String PAPER_JAM = "PAPER_JAM";
    private static final String MIXED_SIZE_NOT_SUPPORTED = "MIXED_SIZE_NOT_SUPPORTED";

    // Unknown paper size
    private static final String PAPER_SIZE_UNKNOWN = "PAPER_SIZE_UNKNOWN";

    /**
     * Fallback redirect target. It matches the default of the return request parameter, so an
     * omitted return page and a rejected one land in the same place.
     */
    private static final String DEFAULT_RETURN_PAGE = "scan-action";

    private final CanonWebDavFileManager fileManager;

    @Autowired
    protected CanonScanLifecycleController(final ExtDeviceAPI extDeviceAPI,
                                           @Canon final DeviceResources resources,
                                           @Canon final DeviceStyle style,
                                           final MessageSource messageSource,
                                           final UserSession userSession,
                                           final EventBus eventBus,
                                           final ScanSettings scanSettings,
                                           final ResourceConfig resourceConfig,
                                           final CanonWebDavFileManager fileManager) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, scanSettings, resourceConfig);
        this.fileManager = fileManager;
    }

    @GetMapping("/{deviceId}/canon-scan-failed")
    public String handleScanFailure(@PathVariable("deviceId") @DeviceId final long deviceId,
                                    final RedirectAttributes redirectAttributes,
                                    @RequestParam(value = "errorMessage", required = false) String messageKeyFromDevice,
                                    @RequestParam(name = "return", defaultValue = "scan-action") final String returnPage,
                                    final Locale locale) {
        logger.error("Scan job failed - deviceId: {}, username: {}", userSession.getDeviceId(), userSession.getUsername());
        // An unknown paper size takes precedence over whatever code the device sent, so a null
        // size always yields the media-size message key.
        if (scanSettings.getPaperSize() == null) {
            addErrorMessageKeyToRequest(redirectAttributes, PAPER_SIZE_UNKNOWN);
        } else {
            addErrorMessageKeyToRequest(redirectAttributes, messageKeyFromDevice);
        }

        // The failed job is dropped from the session before redirecting, so
        // getAdditionalCostForCurrentJobs no longer counts its pages.
        userSession.setScanJob(null);
        return "redirect:" + toLocalReturnPage(returnPage);
    }

    private static String toLocalReturnPage(final String returnPage) {
        // The // test runs before parsing as an early exit; URI would also report an authority for
        // such input.
        if (returnPage == null || returnPage.isEmpty() || returnPage.startsWith("//")) {
            return DEFAULT_RETURN_PAGE;
        }
        try {
            URI uri = new URI(returnPage);
            if (uri.getScheme() != null || uri.getRawAuthority() != null) {
                return DEFAULT_RETURN_PAGE;
            }
        } catch (URISyntaxException e) {
            return DEFAULT_RETURN_PAGE;
        }
        return returnPage;
    }

    @RequestMapping(path = "/{deviceId}/" + SEND_SCAN_FAILED_EVENT, method = RequestMethod.HEAD)
    public ResponseEntity<?> sendScanFailedEvent(@PathVariable("deviceId") final long deviceId,
                                                 @RequestParam("jobId") String jobId,
                                                 @RequestParam("username") String username) {
        // The job is rebuilt from the request parameters alone; the user session is neither read
        // nor cleared here.
        CanonScanJob scanJob = new CanonScanJob(jobId, deviceId, username);
        sendScanFailedEvent(scanJob);
        // Answers 202 Accepted with no body once the event has been posted.
        return ResponseEntity.accepted().build();
    }

    /**
     * {@inheritDoc}
     */
    protected DeviceScanSession<CanonScanJob> createDeviceScanSession(final String serverJobId) {
        // Each session gets the server job id together with the shared event bus, user session and
        // WebDAV file manager.
        return new CanonScanSession(serverJobId, eventBus, userSession, fileManager);
    }

    /**
     * {@inheritDoc}
     */
    protected void preScanStartValidation() {
        // Each rule blocks the start with its own message: JPEG may not be black and white, and
        // TIFF may only be black and white. The file types differ, so at most one check can match.
        // The empty set means no individual violations are attached.
        if (isBlackAndWhiteJpeg()) {
            throw new ConstraintViolationException("{device.web.validation.scan-action.settings.JPEG-BLACK_AND_WHITE}", Collections.emptySet());
        }

        if (isColorOrGrayscaleTiff()) {
            throw new ConstraintViolationException("{device.web.validation.scan-action.settings.tiff-black-and-white-only}", Collections.emptySet());
        }
    }

    @Override
    protected double getAdditionalCostForCurrentJobs() {
        // Takes the pages completed on the session's scan job, which
        // CanonScanPromptController.showScanPrompt updates, and prices them with getScanCost. The
        // inherited method is called only when the session holds no job.
        return userSession.getScanJob()
                .map(CommonScanJob::getPagesCompleted)
                .map(this::getScanCost)
                .orElseGet(super::getAdditionalCostForCurrentJobs);
    }

    private void addErrorMessageKeyToRequest(RedirectAttributes redirectAttributes, String messageKeyFromDevice) {
        // Device codes outside the known set, and a missing errorMessage parameter, both map to
        // the generic scan-failed key; PAPER_JAM, for example, maps to the paper-jam key. case
        // null is needed because switching on a null String would otherwise throw
        // NullPointerException.
        String messageKey = switch (messageKeyFromDevice) {
            case INSUFFICIENT_CREDIT -> "device.web.validation.scan.no-credit";
            case SCANNER_BUSY -> "device.web.validation.scan-ticket.device-busy-error";
            case PAPER_JAM -> "canon.meap.integrated-scan.paper-jam";
            case MIXED_SIZE_NOT_SUPPORTED -> "canon.meap.integrated-scan.mixed-paper-size-not-supported";
            case PAPER_SIZE_UNKNOWN -> "device.web.validation.scan-ticket.settings.media-size";
            case null, default ->  "device.web.scan.failed";
        };
        // Added with addAttribute rather than as a flash attribute, so it is appended to the
        // redirect URL as an error-message-key query parameter.
        redirectAttributes.addAttribute("error-message-key", messageKey);
    }

    private void sendScanFailedEvent(CanonScanJob scanJob) {
        logger.debug("Sending scan failed event for scan job: {}", scanJob);
        ScanJobAbortedEvent<CanonScanJob> jobFailedEvent = new ScanJobAbortedEvent<>(scanJob);
        // Posted on the same shared bus that every CanonScanSession receives.
        eventBus.post(jobFailedEvent);
    }

    /**
     * True for TIFF in color or grayscale. A null file type or color mode gives false because
     * equals is called on the enum constant.
     */
    private boolean isColorOrGrayscaleTiff() {
        return FileTypeEnum.TIFF.equals(scanSettings.getFileType()) &&
                (ColorModeEnum.COLOR.equals(scanSettings.getColorMode()) ||
                        ColorModeEnum.GRAYSCALE.equals(scanSettings.getColorMode()));
    }

    /**
     * True only for JPEG combined with black and white; nulls give false here too.
     */
    private boolean isBlackAndWhiteJpeg() {
        return FileTypeEnum.JPEG.equals(scanSettings.getFileType()) &&
                ColorModeEnum.BLACK_AND_WHITE.equals(scanSettings.getColorMode());
    }
}
