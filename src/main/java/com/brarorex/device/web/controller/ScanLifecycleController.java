/*
 * Runs an integrated scan job through its lifecycle on the device: starting it, reporting a
 * client-side scanner error, cancelling it, and asking for another page. Starting checks the
 * user's credit, registers the job on the server, builds a device scan session through the
 * subclass hook, starts it with the shared scan settings and stores the job in the user session.
 * The scan-failed, stop and add-page endpoints later read that job back from the session. If
 * starting fails, the server job is completed with a cancelled or error reason and the session job
 * is cleared. Validation and start errors become a flash message on a local return page, and the
 * other steps are announced as events on the event bus.
 */
package com.brarorex.device.web.controller;

import com.brarorex.device.web.config.ResourceConfig;
import com.brarorex.device.web.model.DeviceId;
import com.brarorex.device.web.resource.DeviceResources;
import com.brarorex.device.web.resource.DeviceStyle;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.IntegratedScanningEnabled;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCanceledException;
import com.brarorex.device.web.scan.ScanJobNextPageRequestedEvent;
import com.brarorex.device.web.scan.ScanJobStartFailedException;
import com.brarorex.device.web.scan.ScanJobStartedEvent;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PerPageCostModel;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.DuplexModeEnum;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.JobCompleteRequest;
import com.brarorex.server.lang.scan.ScanJobFieldFactory;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.context.NoSuchMessageException;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.mvc.support.RedirectAttributes;

/**
 * Base controller for the scan job lifecycle: starting, failing, stopping and adding pages to a scan job.
 */
public abstract class ScanLifecycleController<J extends CommonScanJob<?>, S extends DeviceScanSession<J>> extends DeviceController {
    /**
     * Redirects back to the intermediary page where the scan-start API request is posted automatically.
     */
    public static final String SCAN_START_REDIRECT_URI = "scan-start";

    /**
     * Redirects back to the intermediary page where the scan-failed API request is posted automatically, and re-displays
     * the scan-prompt template with the returned error message.
     */
    public static final String SCAN_FAILED_REDIRECT_URI = "scan-failed";

    /**
     * Redirects back to the intermediary page where the scan-stop API request is posted automatically.
     */
    public static final String SCAN_STOP_REDIRECT_URI = "scan-stop";

    /**
     * Redirects back to the intermediary page where the scan-add-page API request is posted automatically.
     */
    public static final String SCAN_ADD_PAGE_REDIRECT_URI = "scan-add-page";

    /**
     * The path mapping for the {@link #startScan} API endpoint.
     */
    public static final String SCAN_START_MAPPING_URI = "/{deviceId}/scan-start";

    /**
     * The path mapping for the {@link #scanFailed} API endpoint.
     */
    public static final String SCAN_FAILED_MAPPING_URI = "/{deviceId}/scan-failed";

    /**
     * The path mapping for the {@link #stopScan} API endpoint.
     */
    public static final String SCAN_STOP_MAPPING_URI = "/{deviceId}/scan-stop";

    /**
     * The path mapping for the {@link #addAnotherPage} API endpoint.
     */
    public static final String SCAN_ADD_PAGE_MAPPING_URI = "/{deviceId}/scan-add-page";

    private static final Logger logger = LoggerFactory.getLogger(ScanLifecycleController.class);

    /**
     * Shared scan settings, read when starting the job and when sizing the pre-scan credit check;
     * a scan action id must already be selected in them before a scan can start.
     */
    protected final ScanSettings scanSettings;

    protected ScanLifecycleController(final ExtDeviceAPI extDeviceAPI, final DeviceResources resources, final DeviceStyle style, final MessageSource messageSource, final UserSession userSession, final EventBus eventBus, final ScanSettings scanSettings, final ResourceConfig resourceConfig) {
        super(extDeviceAPI, resources, style, messageSource, userSession, eventBus, resourceConfig);
        this.scanSettings = scanSettings;
    }

    /**
     * Each start failure leads to a different redirect: validation and start failures go back to
     * the caller-supplied return page with a flash error, and a cancel goes to the completion page
     * with the cancelled reason. Only on success do subclasses get to add attributes before the
     * redirect to the in-progress page.
     */
    @PostMapping(SCAN_START_MAPPING_URI)
    public String startScan(final Locale locale, final RedirectAttributes redirectAttributes, @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId, @RequestParam(name = "return", defaultValue = "scan-action") final String returnPage) {
        try {
            startScanJob(deviceId);
        } catch (final ConstraintViolationException cve) {
            // showErrorMessage throws IllegalArgumentException instead of redirecting when the
            // return page is not a local relative path.
            return showErrorMessage(redirectAttributes, getValidationMessage(cve, locale), returnPage);
        } catch (final ScanJobStartFailedException sjsfe) {
            final String message = getErrorMessageFromScanException(sjsfe, locale);

            return showErrorMessage(redirectAttributes, message, returnPage);
        } catch (final ScanJobCanceledException sjce) {
            redirectAttributes.addAttribute("reason", CompleteReason.CANCELLED.getName());

            return "redirect:scan-complete";
        }

        // This hook runs only on the success path, after the job has been stored in the session.
        populateRedirectAttributesForScanInProgressFromStart(redirectAttributes);

        return "redirect:scan-in-progress";
    }

    protected void populateRedirectAttributesForScanInProgressFromStart(final RedirectAttributes redirectAttributes) {
        // Subclass can override if more redirect attributes are needed
    }

    protected void populateRedirectAttributesForScanInProgressFromAddAnotherPage(final RedirectAttributes redirectAttributes) {
        // Subclass can override if more redirect attributes are needed
    }

    /**
     * The order matters. The credit check runs before the server job exists, so a lack of credit
     * leaves nothing on the server to close. serverJobId stays null until the server call
     * succeeds, so failScanStart completes only a job that was actually created. Each caught
     * exception is rethrown unchanged after cleanup, so the caller can choose the redirect.
     */
    protected J startScanJob(final long deviceId) throws ConstraintViolationException, ScanJobStartFailedException, ScanJobCanceledException {
        final Long accountId = userSession.getSharedAccountId();
        // This is thrown before the try block, so no server job is completed and the session job
        // is left as it was.
        final long scanActionId = scanSettings.getScanActionId().orElseThrow(() -> new IllegalStateException("No scan action selected"));
        String serverJobId = null;

        try {
            // Check credit first so that we are not creating job in server prematurely
            checkCreditForScanning(getPreScanCreditCheckPageCount(), false);

            // If this throws, serverJobId is still null and failScanStart only logs and clears the
            // session job.
            serverJobId = startServerScanJob(deviceId, scanActionId, accountId);

            final var deviceScanSession = createDeviceScanSession(serverJobId);
            //Any last minute pre-scan check and whatnot before we start
            preScanStartValidation();

            // Start scanning
            final var scanJob = deviceScanSession.start(scanSettings);

            // Set scan job to user session to be used by several operations later
            userSession.setScanJob(scanJob);

            // Posted only after the job is stored in the session, so the returned job and the
            // session agree.
            eventBus.post(new ScanJobStartedEvent<>(scanJob));

            return scanJob;
        } catch (final ScanJobCanceledException sjce) {
            // A cancel is reported to the server as CANCELLED, while validation and start failures
            // below are reported as ERROR.
            failScanStart(serverJobId, CompleteReason.CANCELLED);

            throw sjce;
        } catch (final ConstraintViolationException | ScanJobStartFailedException e) {
            failScanStart(serverJobId, CompleteReason.ERROR);

            throw e;
        }
    }

    /**
     * Completes the server job only when one was created, always logs the failure with the
     * session's device and user, and clears the session job even when no server job exists.
     */
    protected void failScanStart(@Nullable final String serverJobId, final CompleteReason completeReason) {
        if (serverJobId != null) {
            extDeviceAPI.integratedScanJobCompleted(serverJobId, new JobCompleteRequest(completeReason, userSession.getUsername()));
        }

        logger.error("Failed to start scan job - deviceId: {}, username: {}, reason: {}, serverJobId: {}", userSession.getDeviceId(), userSession.getUsername(), completeReason, serverJobId);

        userSession.setScanJob(null);
    }

    /**
     * Translates each violation message that is wrapped in braces and joins them with spaces. When
     * the result is empty or blank, it falls back first to the exception's own message, also
     * translated, then to the generic no-credit message. Example: the credit check throws with
     * message "{device.web.validation.scan.no-credit}" and an empty violation set. The joined text
     * is "", trimToNull turns it into null, and the exception message is then looked up as that
     * key.
     */
    protected String getValidationMessage(final ConstraintViolationException cve, final Locale locale) {
        final String violationDetailMessages = cve.getConstraintViolations().stream()
                .map(ConstraintViolation::getMessage)
                .map(m -> translateIfNeeded(m, locale))
                .collect(Collectors.joining(" "));

        final String validationMessage = Optional.ofNullable(StringUtils.trimToNull(violationDetailMessages)).orElseGet(() -> Optional.ofNullable(translateIfNeeded(cve.getLocalizedMessage(), locale)).orElseGet(() -> getMessage("device.web.validation.scan.no-credit", locale)));
        logger.warn("Validation failed for scan job {}: {}", userSession.getScanJob(), validationMessage);
        return validationMessage;
    }

    /**
     * Besides the flash error, adds the current job's completed page count as a request parameter.
     * That count is 0 when no job is in the session, as on an early start failure.
     */
    private String showErrorMessage(final RedirectAttributes redirectAttributes, final String message, final String returnPage) {
        if (!isLocalPage(returnPage)) {
            throw new IllegalArgumentException("Invalid return page");
        }

        redirectAttributes.addFlashAttribute("errorMessage", message);

        final int pagesCompleted = userSession.getScanJob().map(CommonScanJob::getPagesCompleted).orElse(0);
        redirectAttributes.addAttribute("scans-completed", pagesCompleted);

        return "redirect:" + returnPage;
    }

    /**
     * Accepts only relative references with no scheme and no authority. "scan-prompt" passes. A
     * value starting with two slashes is rejected by the prefix check. Anything with a scheme,
     * such as "https:", is absolute and rejected. Null and unparsable text are rejected.
     */
    private static boolean isLocalPage(@Nullable final String page) {
        if (page == null || page.startsWith("//")) {
            return false;
        }
        try {
            final URI uri = new URI(page);
            return !uri.isAbsolute() && uri.getRawAuthority() == null;
        } catch (final URISyntaxException e) {
            return false;
        }
    }

    /**
     * Only text wrapped in braces counts as a message key: "{a.b}" is looked up as "a.b". Any
     * other text, and null, is returned unchanged. A key with no message falls back to the generic
     * scan settings message.
     */
    @Nullable
    private String translateIfNeeded(@Nullable final String text, final Locale locale) {
        if (text == null || !text.startsWith("{") || !text.endsWith("}")) {
            return text;
        }
        final String key = text.substring(1, text.length() - 1);
        try {
            return getMessage(key, locale);
        } catch (final NoSuchMessageException nsm) {
            logger.error("Missing message key for '{}', exception is {}", key, nsm);
            //The provided message key is not valid so just return some generic one for the user, most likely the
            //key has been configured incorrectly in the app.
            return getMessage("device.web.validation.scan-ticket.settings", locale);
        }
    }

    /**
     * Sends the session user, the selected scan action, the job fields and a copy of the job
     * settings to the server. An ERROR status or a missing job id counts as failure. The server's
     * status message becomes the exception message, which getErrorMessageFromScanException later
     * shows when it is non-null.
     */
    private String startServerScanJob(final long deviceId, final long scanActionId, @Nullable final Long accountId) throws ScanJobStartFailedException {
        //The integrated scan settings has an overlap with the ScanActionSettings so another copy is made here.
        final IntegratedScanResponse scan = extDeviceAPI.integratedScanJobStarted(deviceId, userSession.getUsername(), scanActionId, ScanJobFieldFactory.getFromMap(scanSettings.getJobFields()), extDeviceAPI.createScanJobSettingsFromStringMap(Map.copyOf(scanSettings.getJobSettings())), accountId);

        final String serverJobId = scan.getScanJobId();
        if (scan.getStatus() == IntegratedScanResponse.Status.ERROR || serverJobId == null) {
            throw new ScanJobStartFailedException(scan.getStatusMessage());
        }

        return serverJobId;
    }

    /**
     * Does not end the job itself. When a job is in the session, it logs the client error and
     * optional body and posts an abort event carrying the error text as a
     * ScanJobStartFailedException. It always answers 200 with an empty body, even when there is no
     * job.
     */
    @RequestMapping(value = SCAN_FAILED_MAPPING_URI, method = {RequestMethod.GET, RequestMethod.POST})
    @ResponseBody
    public ResponseEntity<Void> scanFailed(@PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId, @RequestParam("error") final String error, @RequestBody(required = false) final String errorBody) {

        userSession.getScanJob().ifPresent(scanJob -> {
            logger.warn("Aborting due to a client-side scanner error for job {} on device {}: [{}] ({})", scanJob.getId(), scanJob.getDeviceId(), errorBody, error);

            eventBus.post(new ScanJobAbortedEvent<>(scanJob, new ScanJobStartFailedException(error)));
        });

        return ResponseEntity.ok().build();
    }

    /**
     * Accepts GET or POST. It only posts the cancel event and redirects to the completion page
     * with the cancelled reason; listeners handle the job itself.
     */
    @RequestMapping(value = SCAN_STOP_MAPPING_URI, method = {RequestMethod.GET, RequestMethod.POST})
    public String stopScan(final RedirectAttributes redirectAttributes, @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId) {

        //A missing job here means the session is most likely broken.
        final var scanJob = userSession.<CommonScanJob<?>>getScanJob().orElseThrow(() -> new IllegalStateException("Cannot cancel scan job, no job started"));

        eventBus.post(new ScanJobCanceledEvent<>(scanJob, true));

        redirectAttributes.addAttribute("reason", CompleteReason.CANCELLED.getName());

        return "redirect:scan-complete";
    }

    ///////////////////
    // CUSTOMIZATION //
    ///////////////////
    protected void preScanStartValidation() {
        //Subclasses may override this method if any app specific validation is required prior to scan start
    }

    /**
     * Builds the device session bound to the server job id. It is called after the server job is
     * created and before preScanStartValidation, and a checked start exception thrown here
     * completes the server job with ERROR.
     */
    protected abstract S createDeviceScanSession(final String serverJobId);
    /////////////////////////////////////////
    // CONSTRAINT VALIDATION SCAN SETTINGS //
    /////////////////////////////////////////

    private void checkCreditForScanning(final int pages, final boolean addingMorePages) throws ConstraintViolationException {
        // Credit is fetched for the session's device, user and shared account. No limit is
        // enforced when scan tracking is off or the account is unrestricted.
        final AvailableCreditAndBalance creditAndBalance = extDeviceAPI.getAvailableCreditAndBalance(userSession.getDeviceId(), userSession.getUsername(), userSession.getSharedAccountId());

        final boolean scanTrackingEnabled = isScanTrackingEnabled();
        if (scanTrackingEnabled) {
            final double credit = creditAndBalance.getAvailableCredit();
            // Unrestricted accounts are not checked.
            if (!creditAndBalance.isUnrestricted()) {
                // The total combines the cost of the requested pages with whatever extra cost a
                // subclass reports for its current jobs.
                final double scanCost = getScanCost(pages);
                final double otherJobsCost = getAdditionalCostForCurrentJobs();
                final double totalJobCost = scanCost + otherJobsCost;

                /*
                 * Account for an error of margin which is limited to one unit in the last place of the stored credits as
                 * a double.
                 */
                final double maxCreditLimit = credit + Math.ulp(credit);
                // Example: credit 1.0 allows a cost of 1.0, since 1.0 plus one ulp minus 1.0 is
                // positive, but a cost of 1.1 fails. The key is wrapped in braces so
                // getValidationMessage translates it.
                if ((maxCreditLimit - totalJobCost) < 0) {
                    final String noCreditMessageKey = addingMorePages ? "device.web.validation.scan.no-credit.more" : "device.web.validation.scan.no-credit";
                    throw new ConstraintViolationException("{" + noCreditMessageKey + "}", Collections.emptySet());
                }
            }
        }
    }

    /**
     * Uses the higher of the volume and standard per-page rates times the page count, and 0 when
     * there is no cost model. Example: volume 0.05 and standard 0.10 for 2 pages gives max(0.10,
     * 0.20) = 0.20.
     */
    protected double getScanCost(int pages) {
        final PerPageCostModel perPageCostModel = extDeviceAPI.getJobCostModel(userSession.getDeviceId(), userSession.getUsername(), userSession.getSharedAccountId(), JobType.SCAN);
        return Optional.ofNullable(perPageCostModel).map(p -> Math.max(p.getVolumeCostPerPage() * pages, p.getCostPerPage() * pages)).orElse(0D);
    }

    protected double getAdditionalCostForCurrentJobs() {
        // Subclass can override to add additional cost from current jobs if required
        return 0d;
    }

    /**
     * Needs a job in the session. The credit check uses the more-pages message key. The next-page
     * event is then posted, and any exception recorded on the event once post returns is turned
     * into a flash error on the return page.
     */
    @PostMapping(SCAN_ADD_PAGE_MAPPING_URI)
    public String addAnotherPage(final Locale locale, final RedirectAttributes redirectAttributes, @PathVariable("deviceId") @DeviceId @IntegratedScanningEnabled final long deviceId, @RequestParam(name = "return", defaultValue = "scan-prompt") final String returnPage) {
        final var scanJob = userSession.<CommonScanJob<?>>getScanJob().orElseThrow(() -> new IllegalStateException("Cannot continue scan job, no job started"));

        try {
            checkCreditForScanning(getPreScanCreditCheckPageCount(), true);
        } catch (final ConstraintViolationException cve) {
            return showErrorMessage(redirectAttributes, getValidationMessage(cve, locale), returnPage);
        }

        final var nextPageEvent = new ScanJobNextPageRequestedEvent<>(scanJob, false);
        eventBus.post(nextPageEvent);

        if (nextPageEvent.getException() != null) {
            logger.error("Got sync exception when trying to scan one more page", nextPageEvent.getException());
            final String errorMessage = getErrorMessageFromScanException(nextPageEvent.getException(), locale);

            return showErrorMessage(redirectAttributes, errorMessage, returnPage);
        }

        // Passes the job's current completed page count to the in-progress page.
        redirectAttributes.addAttribute("scans-completed", scanJob.getPagesCompleted());

        populateRedirectAttributesForScanInProgressFromAddAnotherPage(redirectAttributes);

        return "redirect:scan-in-progress";
    }

    /**
     * Only a ScanJobStartFailedException's own message is shown to the user. A null message, or
     * any other exception type, falls back to the generic next-page error message.
     */
    private String getErrorMessageFromScanException(final Exception exception, final Locale locale) {
        String errorMessage;
        if (exception instanceof ScanJobStartFailedException) {
            errorMessage = Optional.ofNullable(exception.getMessage()).orElse(getMessage("device.web.validation.scan-ticket.next-page-error", locale));
        } else {
            errorMessage = getMessage("device.web.validation.scan-ticket.next-page-error", locale);
        }
        return errorMessage;
    }

    /**
     * Any duplex mode other than ENABLED, including null, checks a single page.
     */
    private int getPreScanCreditCheckPageCount() {
        //If duplex is enabled, then 2 pages need to be checked for overdraft.
        return DuplexModeEnum.ENABLED.equals(scanSettings.getDuplexMode()) ? 2 : 1;
    }
}
