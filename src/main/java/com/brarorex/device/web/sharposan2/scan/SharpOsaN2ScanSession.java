/*
 * Runs one integrated scan job on a Sharp OSA device for a logged-in user and turns device
 * callbacks into generic scan job events. start registers the session on the event bus, builds the
 * device scan properties (including the upload URL), asks the manager to start the device job, and
 * hands execution to the executor service. Device events (scan completed, job completed, mode
 * exited, commit, cancel) are matched to this job and reposted as completed, canceled or aborted
 * events, which this same session then handles to settle escrow and end itself. The shared state
 * is scanJob, which is null before start and after end, plus three volatile flags that decide
 * whether a device job-completed event shows a screen or ends the session.
 */
package com.brarorex.device.web.sharposan2.scan;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.tuple.Pair;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanJobNextPageRequestedEvent;
import com.brarorex.device.web.scan.ScanJobStartFailedException;
import com.brarorex.device.web.scan.ScanJobStartedEvent;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserLogoutEvent;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.SharpOsaN2SecurityProvider;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionHandler;
import com.brarorex.device.web.sharposan2.osa.OsaCancelIntegratedScanJobEvent;
import com.brarorex.device.web.sharposan2.osa.OsaCommitIntegratedScanJobEvent;
import com.brarorex.device.web.sharposan2.osa.OsaDeviceError;
import com.brarorex.device.web.sharposan2.osa.OsaEventBase;
import com.brarorex.device.web.sharposan2.osa.OsaJobEvent;
import com.brarorex.device.web.sharposan2.osa.OsaModeExitedEvent;
import com.brarorex.device.web.sharposan2.osa.OsaScanCompletedEvent;
import com.brarorex.device.web.sharposan2.osa.OsaScanJobCompletedEvent;
import com.brarorex.device.web.sharposan2.osa.OsaUtil;
import com.brarorex.device.web.sharposan2.scan.settings.ScanSettingsUtil;
import com.brarorex.device.web.sharposan2.session.DeviceJobState;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.ScanJobDetails;
import com.brarorex.server.lang.scan.ColorModeEnum;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.JobCompleteRequest;
import com.brarorex.server.lang.service.ServerConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;

/**
 * Event handlers and entry points lock this instance; executeScanJob runs on an executor thread
 * and does not take the lock itself, though the cleanup it calls does.
 */
@ThreadSafe
public class SharpOsaN2ScanSession implements DeviceScanSession<SharpOsaN2ScanJob> {

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2ScanSession.class);

    /**
     * The server job id for this session.
     */
    private final String serverJobId;

    private final SharpOsaN2Manager sharpOsaN2Manager;

    private final EventBus eventBus;

    private final ServerConfig serverConfig;

    private final SharpOsaN2SecurityProvider securityProvider;

    private final ExtDeviceAPI extDeviceAPI;

    private final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler;

    /**
     * The message source.
     */
    private final MessageSource messageSource;

    private final Locale locale;

    /**
     * The sharp device id.
     */
    private final String sharpDeviceId;

    /**
     * The papercut device id.
     */
    private final long papercutDeviceId;

    /**
     * The user name.
     */
    private final String userName;

    /**
     * The error page mapping URI.
     */
    private final String errorPageMappingUri;

    private final SharpOsaN2ScanExecutorService executorService;

    /**
     * The scan settings for this session.
     */
    private ScanSettings settings;

    /**
     * The settings used to start the integrated scan job.
     */
    private Properties scanSettingsAsProperties;

    /**
     * The scan job. Null if job has been completed.
     */
    private SharpOsaN2ScanJob scanJob;

    /**
     * TRUE if the current job has been completed. This could have been completed with a status of success, fail or
     * cancel
     */
    private volatile boolean isEndOnComplete;

    /**
     * TRUE if the job should be closed during completion calls
     */
    private volatile boolean isCloseDeviceScanJobOnComplete;

    /**
     * TRUE if the job has been terminated early (i.e. cancel, force complete or user logged out) vs a user job which was
     * aborted by the user.
     */
    private volatile boolean isJobTerminated;

    /**
     * The forced complete reason, used in place of the reported complete reason when not null.
     */
    private final CompleteReason forceCompleteReason;

    public SharpOsaN2ScanSession(
            final String serverJobId,
            final SharpOsaN2Manager sharpOsaN2Manager,
            final EventBus eventBus,
            final UserSession userSession,
            final HttpServletRequest servletRequest,
            final ServerConfig serverConfig,
            final SharpOsaN2SecurityProvider securityProvider,
            final ExtDeviceAPI extDeviceAPI,
            final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler,
            final MessageSource messageSource,
            final Locale locale,
            final SharpOsaN2ScanExecutorService executorService) {
        this.serverJobId = serverJobId;
        this.sharpOsaN2Manager = sharpOsaN2Manager;
        this.eventBus = eventBus;
        this.serverConfig = serverConfig;
        this.securityProvider = securityProvider;
        this.extDeviceAPI = extDeviceAPI;
        this.escrowTransactionHandler = escrowTransactionHandler;
        this.messageSource = messageSource;
        this.locale = locale;
        // Construction fails with an ApplicationException when the servlet request carries no
        // device session, so sharpDeviceId is never null after the constructor returns.
        sharpDeviceId = DeviceSessionUtil.getSession(sharpOsaN2Manager, servletRequest)
                .map(DeviceSession::getSharpDeviceId)
                .orElseThrow(() -> new ApplicationException("Server request does not specify a device ID"));
        this.papercutDeviceId = userSession.getDeviceId();
        this.userName = userSession.getUsername();
        // Page the device returns to when the first page fails to execute; later pages return to
        // the scan prompt instead.
        this.errorPageMappingUri = userSession.getReturnToAfterError()
                .orElse("/{deviceId}/scan-settings");

        // Start with no termination, and with device jobs finished on completion unless a mode
        // exit later reports that the user cleared the job.
        isEndOnComplete = false;
        isCloseDeviceScanJobOnComplete = true;
        isJobTerminated = false;
        forceCompleteReason = null;

        this.executorService = executorService;
    }

    @Override
    public synchronized SharpOsaN2ScanJob start(final ScanSettings scanSettings) throws ScanJobStartFailedException {
        // Registration comes before the start attempt so that device events raised while starting
        // reach this session; end() undoes it.
        eventBus.register(this);

        this.settings = scanSettings.copy();

        // A null scanJob means nothing is running, either because start was never called or
        // because end() has run, so a finished session can be started again.
        if (scanJob == null) {
            scanJob = new SharpOsaN2ScanJob(papercutDeviceId, userName, serverJobId, settings);

            final Optional<DeviceSession> deviceSessionOptional = sharpOsaN2Manager.getDeviceSession(sharpDeviceId);
            // When the manager has no device session for this device, no device job is started and
            // the new, unstarted job is returned as is.
            if (deviceSessionOptional.isPresent()) {
                final DeviceSession deviceSession = deviceSessionOptional.get();
                if (!deviceSession.isEnabled()) {
                    throw new IllegalStateException("Device must be enabled before starting a scan session");
                } else {
                    // choose port depending on whether the device session is secure
                    final int port = deviceSession.isSecure() ? serverConfig.getServerSslPort() : serverConfig.getServerPort();

                    // scan upload URL
                    final String scanUploadUrl = UrlUtil.createURL(
                            deviceSession.isSecure(),
                            deviceSession.getPapercutHostname(),
                            port,
                            String.format("/device-web/sharp-osa-n2/%d/scan-upload", deviceSession.getPapercutDeviceId()));

                    // The PDF option is read only for PDF output; for any other file type an empty
                    // string is passed on.
                    final boolean highCompressionScanEnabled = ConfigUtil.getDeviceConfigBoolean(papercutDeviceId, SharpOsaN2ConfigOption.HIGH_COMPRESSION_SCAN, extDeviceAPI);
                    String pdfFileTypeOption = scanSettings.getFileType() == FileTypeEnum.PDF ?
                            ConfigUtil.getDeviceConfigString(papercutDeviceId, SharpOsaN2ConfigOption.PDF_OPTION_SCAN, extDeviceAPI) : "";
                    // These properties are built once here and reused by startNextScan for every
                    // further page.
                    scanSettingsAsProperties = ScanSettingsUtil.getScanSettingsAsProperties(
                            scanSettings, serverJobId, scanUploadUrl, highCompressionScanEnabled, pdfFileTypeOption);
                    startScanJob(deviceSession);
                }
            }

            return scanJob;
        } else {
            throw new IllegalStateException("Scan job already in progress for this session");
        }
    }

    /**
     * Starts the first page on the device and schedules its execution, so start returns before the
     * device has actually begun scanning.
     */
    private synchronized void startScanJob(final DeviceSession deviceSession) throws ScanJobStartFailedException {

        // If the device session still records a scan job, this session is ended (scanJob cleared,
        // unregistered) before failing with the localized wait-for-completion message.
        if (deviceSession.hasScanJobDetails()) {
            // the device session is flagged as having a scan in progress; fail with the reason that it is still in
            // progress
            end();
            throw new ScanJobStartFailedException(
                    messageSource.getMessage("sharp-osa-n2.scan.error.wait-for-completion", null, locale));
        }

        try {
            // The manager returns the device's job id, which replaces any id held by the job.
            scanJob.setId(sharpOsaN2Manager.startScanJob(deviceSession, serverJobId, settings, scanSettingsAsProperties));

            // Execution errors after this point are not thrown to the caller; executeScanJob
            // reports them on the device and cleans up.
            executorService.execute(() -> executeScanJob(deviceSession, errorPageMappingUri, true));
        } catch (Exception e) {
            cleanupFailedScanJob(deviceSession, true);

            throw new ScanJobStartFailedException(e.getMessage(), e);
        }
    }

    /**
     * Tries to wind down a device job that failed to start or execute. A cancellable job that the
     * manager cancels leaves isEndOnComplete true, so the session ends on the later job-completed
     * event. Any other known state is finished, and isEndOnComplete becomes true only if finishing
     * fails. If isEndOnComplete is still false afterwards, the job is cleared from the device
     * session and, when forceEnd is set, the session ends at once. For example, with a
     * non-cancellable job, finishScanJob returning true leads to a clear followed by end().
     */
    private synchronized void cleanupFailedScanJob(final DeviceSession deviceSession, final boolean forceEnd) {
        if (deviceSession.hasScanJobDetails()) {
            // cancel the job (if possible) and flag as complete
            final DeviceJobState jobState = sharpOsaN2Manager.getJobState(deviceSession, deviceSession.getSharpScanJobId(), EMFPJOBTYPE.SCAN);
            if (jobState.isCancellable() && sharpOsaN2Manager.cancelScanJob(deviceSession)) {
                isEndOnComplete = true;
            } else if (jobState != DeviceJobState.UNKNOWN_JOB) {
                isEndOnComplete = !sharpOsaN2Manager.finishScanJob(deviceSession, scanJob);
            }
        }

        if (!isEndOnComplete) {
            sharpOsaN2Manager.clearScanJob(deviceSession);

            if (forceEnd) {
                end();
            }
        }
    }

    /**
     * Classifies a start or execute failure into a known device error and returns its message key,
     * or empty when the failure is not one of the recognised kinds.
     */
    Optional<String> getKnownErrorMessageKey(final DeviceSession deviceSession, final Exception exception) {
        // The config flag is inverted: when restricted multiple transactions is off, multiple jobs
        // are denied.
        final boolean denyMultipleJobs = !ConfigUtil.getDeviceConfigBoolean(deviceSession, SharpOsaN2ConfigOption.RESTRICTED_MULTIPLE_TXNS, extDeviceAPI);
        // Credit is checked against the logged-in user's shared account when one is set, otherwise
        // with a null account id.
        final AvailableCreditAndBalance availableCreditAndBalance = extDeviceAPI.getAvailableCreditAndBalance(
                papercutDeviceId,
                userName,
                deviceSession.getLoggedInUserSession()
                        .map(DeviceUserSession::getPapercutSharedAccountId)
                        .orElse(null));
        // Credit counts as insufficient only when the balance is restricted and the available
        // credit fails the session util's validity check.
        final boolean isInsufficientCredit = availableCreditAndBalance.isRestricted()
                && !DeviceSessionUtil.isValidCreditValue(availableCreditAndBalance.getAvailableCredit());
        final OsaDeviceError deviceErrorType = OsaUtil
                .getDeviceFaultType(exception, deviceSession, denyMultipleJobs, isInsufficientCredit)
                .orElse(null);
        return getDeviceErrorMessageKey(deviceErrorType);
    }

    /**
     * Maps the three recognised device errors to message keys; null or any other error gives an
     * empty Optional.
     */
    Optional<String> getDeviceErrorMessageKey(@Nullable final OsaDeviceError deviceError) {
        String messageKey = null;

        if (deviceError == OsaDeviceError.ORIGINAL_NOT_FOUND) {
            messageKey = "sharp-osa-n2.scan.error.place-source";
        } else if (deviceError == OsaDeviceError.MULTIPLE_JOBS_FOUND) {
            messageKey = "sharp-osa-n2.scan.error.no-multiple-jobs";
        } else if (deviceError == OsaDeviceError.INSUFFICIENT_CREDIT) {
            messageKey = "device.web.validation.scan.no-credit";
        }

        return Optional.ofNullable(messageKey);
    }

    /**
     * Once the job matches, stores the logged-in device user's session data through the security
     * provider; nothing happens when there is no device session or logged-in user.
     */
    @Subscribe
    public synchronized void scanStarted(final ScanJobStartedEvent<SharpOsaN2ScanJob> event) {
        if (match(event)) {
            // get device session & user session
            sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                    .flatMap(DeviceSession::getLoggedInUserSession)
                    .ifPresent(securityProvider::saveSessionData);
        }
    }

    @Subscribe
    public synchronized void nextPage(final ScanJobNextPageRequestedEvent<SharpOsaN2ScanJob> event) {
        // The ApplicationException for a missing device session is caught by the handler below,
        // just like a failure from startNextScan.
        if (match(event)) {
            try {
                final DeviceSession deviceSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                        .orElse(null);
                if (deviceSession == null) {
                    throw new ApplicationException(String.format("Invalid vendor device id: %s", sharpDeviceId));
                }

                startNextScan(deviceSession);
            } catch (Exception ex) {
                // The event decides the outcome: abort the whole session through an aborted event,
                // or leave the exception on the event for its poster to handle.
                if (event.isAbortOnExceptions()) {
                    eventBus.post(new ScanJobAbortedEvent<>(scanJob, ex));
                } else {
                    event.setException(ex);
                }
            }
        }
    }

    /**
     * Starts another page within the same server job; the device issues a new job id for each
     * page, which replaces the previous one on scanJob.
     */
    private synchronized void startNextScan(final DeviceSession deviceSession) throws ScanJobStartFailedException {
        try {
            scanJob.setId(sharpOsaN2Manager.startNextPageForScanJob(deviceSession, scanJob.getServerJobId(), settings, scanSettingsAsProperties));

            // forceEnd is false, so an execution failure on a later page shows the error on the
            // scan prompt without ending the session or reporting the server job as failed.
            executorService.execute(() -> executeScanJob(deviceSession, "/{deviceId}/scan-prompt", false));
        } catch (Exception e) {
            // forceEnd is false here as well, so a start failure does not end the session.
            cleanupFailedScanJob(deviceSession, false);

            throw new ScanJobStartFailedException(e.getMessage(), e);
        }
    }

    /**
     * Runs on an executor thread. Executes the device job and shows the in-progress screen; on
     * failure it logs, shows an error screen carrying the pages completed so far, and cleans up.
     */
    private void executeScanJob(final DeviceSession deviceSession, final String returnPageMappingUri, final boolean forceEnd) {
        try {
            sharpOsaN2Manager.executeScanJob(deviceSession);

            // immediately show on device scan in progress screen
            sharpOsaN2Manager.showScanInProgress(deviceSession);
        } catch (Exception e) {
            logger.error(
                    "Failed to start scan job. Device id: {}, Username: {}, Server job id: {}, Reason: {} - {}",
                    papercutDeviceId,
                    userName,
                    serverJobId,
                    e.getClass().getName(), e.getMessage());

            try {
                // display error screen here
                final String errorMessageKey = getKnownErrorMessageKey(deviceSession, e)
                        .orElse("device.web.validation.scan-ticket.next-page-error");
                sharpOsaN2Manager.showScanStartWithError(deviceSession, errorMessageKey, returnPageMappingUri, scanJob.getPagesCompleted());
            } finally {
                // Only the first page (forceEnd) reports the whole server job as finished with
                // ERROR; the null and blank checks cover a session that has already ended.
                if (scanJob != null && StringUtils.isNotBlank(scanJob.getServerJobId()) && forceEnd) {
                    extDeviceAPI.integratedScanJobCompleted(
                            scanJob.getServerJobId(),
                            new JobCompleteRequest(CompleteReason.ERROR, scanJob.getUsername()));
                }
                cleanupFailedScanJob(deviceSession, forceEnd);
            }
        }
    }

    /**
     * A completed job settles escrow as complete, although only a SUCCESS status actually commits
     * it, and then ends the session.
     */
    @Subscribe
    public synchronized void completed(final ScanJobCompletedEvent<SharpOsaN2ScanJob> event) {
        if (match(event)) {
            commitEscrowTransaction(true);

            // terminate the scan session
            end();
        }
    }

    /**
     * Settles the escrow transactions of the device jobs recorded under this server job id. A
     * successful completion registers the device job ids in the job event store and completes
     * escrow; any other outcome, and every call with isComplete false, cancels it. Nothing happens
     * when the device session is gone or the job list fails isValidJobList.
     */
    private synchronized void commitEscrowTransaction(final boolean isComplete) {

        final DeviceSession deviceSession = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                .orElse(null);
        if (deviceSession != null) {
            final List<Job> jobs = deviceSession.getJobsByScanJobId(serverJobId);
            if (isValidJobList(jobs)) {
                if (isComplete && scanJob.getStatus() == CompleteReason.SUCCESS) {
                    final String deviceId = String.valueOf(deviceSession.getPapercutDeviceId());
                    final String username = scanJob.getUsername();
                    final List<String> deviceJobIds = new ArrayList<>();
                    for (final Job job : jobs) {
                        deviceJobIds.add(job.getSharpJobId());
                    }
                    extDeviceAPI.registerScanJobInJobEventStore(username, deviceId, serverJobId, deviceJobIds);
                    escrowTransactionHandler.completeEscrowTransaction(jobs);
                } else {
                    escrowTransactionHandler.cancelEscrowTransaction(jobs);
                }
            }
        }
    }

    /**
     * Requires a non-empty list in which each job has exactly one job entry. For example, two jobs
     * with one entry each pass, while a null or empty list, or a job with zero or two entries,
     * fails.
     */
    boolean isValidJobList(final List<Job> jobs) {
        if (jobs == null || jobs.isEmpty()) {
            return false;
        }

        for (final Job job : jobs) {
            if (job.getJobEntryList() == null || job.getJobEntryList().size() != 1) {
                return false;
            }
        }

        return true;
    }

    synchronized JobDetails getJobDetails() {
        // Color pages equal all pages completed in COLOR mode and zero otherwise; for example, 5
        // pages give 5 and 5 in color and 5 and 0 in any other mode.
        final int pagesCompleted = scanJob.getPagesCompleted();
        final int colorPages = settings.getColorMode() == ColorModeEnum.COLOR ? pagesCompleted : 0;
        // The file name comes from the "type-field.filename" job field of the session's settings.
        return new ScanJobDetails(settings.getJobFields().get("type-field.filename"), pagesCompleted, colorPages, settings.getPaperSize().getName());
    }

    @Subscribe
    public synchronized void aborted(final ScanJobAbortedEvent<SharpOsaN2ScanJob> event) {
        if (match(event)) {
            final SharpOsaN2ScanJob eventJob = event.getJob();
            final String exceptionMessage = event.getException().map(Throwable::getMessage).orElse(null);
            logger.debug("Scan job aborted for job id '{}', server job id '{}': {}",
                    eventJob.getId(), eventJob.getServerJobId(), exceptionMessage);

            // Whether to show the failure screen is decided before cancelling, which can clear
            // device state. It is shown only when the device session exists and does not treat
            // this server job as stale.
            final boolean isShowScanFailed = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                    .map(deviceSession -> !deviceSession.isStaleScanJob(eventJob.getServerJobId()))
                    .orElse(false);
            // The ERROR status is set before escrow is settled and the job is cancelled, so the
            // job carries ERROR from here on.
            eventJob.setStatus(CompleteReason.ERROR);
            commitEscrowTransaction(false);
            cancelAndEndJob();
            if (isShowScanFailed) {
                // If the device session has disappeared in the meantime, the session simply ends
                // instead of showing a screen.
                sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                        .ifPresentOrElse(deviceSession -> sharpOsaN2Manager.showScanComplete(deviceSession, CompleteReason.ERROR, 0),
                                this::end);
            }
        }
    }

    @Subscribe
    public synchronized void cancelled(final ScanJobCanceledEvent<SharpOsaN2ScanJob> event) {
        if (match(event)) {
            logger.debug("Scan job cancelled for job id '{}', server job id '{}'", scanJob.getId(), scanJob.getServerJobId());
            commitEscrowTransaction(false);
            cancelAndEndJob();
        }
    }

    /**
     * Signals the scan session to shutdown. Will attempt to cancel the on device job if there is one and flags the
     * session to end on completion.
     */
    private void cancelAndEndJob() {
        // Runs once per session; later cancel or abort events are no-ops after the first has set
        // isJobTerminated.
        if (!isJobTerminated) {
            // True when the device session still holds a job and either the cancel succeeded or
            // the job details remain. In that case the session ends later, when the device's
            // job-completed event arrives.
            final boolean isEndOnEvent = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                    .filter(DeviceSession::hasScanJobDetails)
                    .map(deviceSession -> sharpOsaN2Manager.cancelScanJob(deviceSession) || deviceSession.hasScanJobDetails())
                    .orElse(false);
            // Setting this flag makes the later job-completed event post a completed event instead
            // of showing a screen.
            isEndOnComplete = true;

            if (!isEndOnEvent) {
                end();
            }
            isJobTerminated = true;
        }
    }

    @Subscribe
    public synchronized void userLoggedOut(final UserLogoutEvent event) {
        // Applies only to this session's device and user, only while a job exists, and only before
        // the job has been terminated.
        if (event.getDeviceId() == papercutDeviceId
                && event.getUsername().equals(userName)
                && !isJobTerminated && sharpDeviceId != null && scanJob != null) {
            // forcibly terminate the integrated scan session due to current user logging out
            logger.debug("User {} logged out of device {} - terminate integrated scan session", userName, sharpDeviceId);

            isJobTerminated = true;
            // Same test as in cancelAndEndJob: if the device will still report completion, ending
            // is left to that event; otherwise the completed event below ends the session now.
            isEndOnComplete = sharpOsaN2Manager.getDeviceSession(sharpDeviceId)
                    .map(deviceSession -> sharpOsaN2Manager.cancelScanJob(deviceSession) || deviceSession.hasScanJobDetails())
                    .orElse(false);
            if (!isEndOnComplete) {
                // post event to signal the end of the session with no session data on the device (if the event is not
                // already picked up by another event, i.e. OsaScanJobCompletedEvent)
                eventBus.post(new ScanJobCompletedEvent<>(scanJob));
            }
        }
    }

    /**
     * A repeated call does nothing because scanJob is already null; the unregister in finally runs
     * whenever a job was present.
     */
    public synchronized void end() {
        if (scanJob != null) {
            try {
                // Once scanJob is null, every match method returns false, so late events are
                // ignored even before unregistering.
                scanJob = null;
            } finally {
                eventBus.unregister(this);
            }
        }
    }

    /**
     * When a device scan for this job finishes, the manager completes the platen scan on that
     * device session.
     */
    @Subscribe
    public synchronized void handleScanCompletedEvent(final OsaScanCompletedEvent event) {
        sharpOsaN2Manager.getDeviceSession(event.getSharpDeviceId())
                .filter(deviceSession -> match(deviceSession, event))
                .ifPresent(sharpOsaN2Manager::completePlatenScan);
    }

    @Subscribe
    public synchronized void handleScanJobCompletedEvent(final OsaScanJobCompletedEvent event) {
        sharpOsaN2Manager.getDeviceSession(event.getSharpDeviceId())
                .filter(deviceSession -> match(deviceSession, event))
                .ifPresent(deviceSession -> {
                    // forceCompleteReason takes precedence over the reason reported by the device
                    // whenever it is set.
                    scanJob.setStatus(forceCompleteReason != null ? forceCompleteReason : event.getCompleteReason());
                    // False only after a mode exit has reported that the user cleared the job on
                    // the device.
                    if (isCloseDeviceScanJobOnComplete) {
                        sharpOsaN2Manager.finishScanJob(deviceSession, scanJob);
                    }
                    sharpOsaN2Manager.clearScanJob(deviceSession);

                    // A screen is shown only while the session is still expected to continue and
                    // the job is not stale; otherwise a completed event ends the session. A status
                    // other than SUCCESS, CANCELLED or ERROR shows nothing.
                    if (!isEndOnComplete && !deviceSession.isStaleScanJob(scanJob.getServerJobId())) {
                        if (scanJob.getStatus() == CompleteReason.SUCCESS) {
                            showSuccessScreen(deviceSession, event.getPageCount());
                        } else if (scanJob.getStatus() == CompleteReason.CANCELLED) {
                            showCancelScreen(deviceSession);
                        } else if (scanJob.getStatus() == CompleteReason.ERROR) {
                            showErrorScreen(deviceSession, event.getPageCount());
                        }
                    } else {
                        // raise event to end session
                        eventBus.post(new ScanJobCompletedEvent<>(scanJob));
                    }
                });
    }

    private synchronized void showSuccessScreen(final DeviceSession deviceSession, final int pageCount) {
        try {
            // Pages accumulate across pages of the job; for example, 3 earlier pages plus a page
            // count of 2 give 5.
            scanJob.setPagesCompleted(scanJob.getPagesCompleted() + pageCount);
            // A forced scan prompt invites another page and shows the running total; otherwise the
            // send screen is shown.
            if (settings.isForceScanPrompt()) {
                sharpOsaN2Manager.showScanPrompt(deviceSession, scanJob.getPagesCompleted());
            } else {
                sharpOsaN2Manager.showScanSend(deviceSession);
            }
        } catch (Exception ex) {
            // If the screen cannot be shown, the job is completed and the session ends through
            // completed().
            eventBus.post(new ScanJobCompletedEvent<>(scanJob));
        }
    }

    private synchronized void showCancelScreen(final DeviceSession deviceSession) {
        try {
            sharpOsaN2Manager.showScanStop(deviceSession);
        } catch (Exception ex) {
            // If the stop screen fails, a canceled event is posted, which cancels escrow and ends
            // the job through cancelled().
            eventBus.post(new ScanJobCanceledEvent<>(scanJob, false));
        }
    }

    private synchronized void showErrorScreen(final DeviceSession deviceSession, final int pageCount) {
        try {
            // The completed event is posted before the page count is updated and the error screen
            // is shown.
            eventBus.post(new ScanJobCompletedEvent<>(scanJob));
            scanJob.setPagesCompleted(scanJob.getPagesCompleted() + pageCount);
            sharpOsaN2Manager.showScanComplete(deviceSession, CompleteReason.ERROR, scanJob.getPagesCompleted());
        } catch (Exception ex) {
            // If any of these steps throws, an aborted event is posted instead.
            eventBus.post(new ScanJobAbortedEvent<>(scanJob));
        }
    }

    @Subscribe
    public synchronized void handleModeExitEvent(final OsaModeExitedEvent event) {
        if (match(event)) {
            // A non-null status means the device already reported a result, so the job is
            // completed. A null status means the user cleared everything on the device, so the
            // device job is not finished on completion and the session ends on the completion
            // event.
            if (scanJob.getStatus() != null) {
                logger.debug("User '{}' accessed device. Completing scan job '{}' on device {}",
                        userName, scanJob.getId(), sharpDeviceId);
                eventBus.post(new ScanJobCompletedEvent<>(scanJob));
            } else {
                logger.debug("User '{}' selected clear all. Scan job '{}' cancelled and deleted on device {}",
                        userName, scanJob.getId(), sharpDeviceId);
                isCloseDeviceScanJobOnComplete = false;
                isEndOnComplete = true;
            }
        }
    }

    @Subscribe
    public synchronized void handleCommitJobEvent(final OsaCommitIntegratedScanJobEvent event) {
        // Matches by the integrated scan server id on the committed job; a job without that id is
        // ignored.
        if (event.getJob().getIntegratedScanServerId()
                .map(s -> scanJob.getServerJobId().equals(s))
                .orElse(false)) {
            final Job job = event.getJob();
            job.updateJobEntry(event.getDeviceJobResult());
            // The device job state's complete reason becomes the job status and picks which
            // generic event to post; any other reason posts nothing.
            scanJob.setStatus(event.getDeviceJobResult().getDeviceJobState().getCompleteReason());
            if (scanJob.getStatus() == CompleteReason.SUCCESS) {
                eventBus.post(new ScanJobCompletedEvent<>(scanJob));
            } else if (scanJob.getStatus() == CompleteReason.CANCELLED) {
                eventBus.post(new ScanJobCanceledEvent<>(scanJob, false));
            } else if (scanJob.getStatus() == CompleteReason.ERROR) {
                eventBus.post(new ScanJobAbortedEvent<>(scanJob));
            }
        }
    }

    @Subscribe
    public synchronized void handleCancelJobEvent(final OsaCancelIntegratedScanJobEvent event) {
        // the user has on device cancelled the scan
        if (scanJob.getServerJobId().equals(event.getIntegratedScanId())) {
            // post event to abort session without any on device updates
            eventBus.post(new ScanJobCanceledEvent<>(scanJob, false));
        }
    }

    synchronized boolean match(final ScanJobEvent<SharpOsaN2ScanJob> event) {
        // All four conditions must hold: same PaperCut device, a live job, and the same server job
        // id and device id on the event's job.
        return papercutDeviceId == event.getDeviceId()
                && scanJob != null
                && scanJob.getServerJobId().equals(event.getJob().getServerJobId())
                && scanJob.getDeviceId() == event.getJob().getDeviceId();
    }

    private synchronized boolean matchBase(final DeviceSession deviceSession, final OsaEventBase event) {
        // Requires a live job and an event from the same Sharp device.
        return scanJob != null
                && sharpDeviceId.equals(event.getSharpDeviceId());
    }

    private synchronized boolean match(final OsaModeExitedEvent event) {
        // Requires a live job, the same Sharp device and the same server job id as this session.
        return scanJob != null
                && event.getSharpDeviceId().equals(sharpDeviceId)
                && event.getIntegratedScanServerId().equals(serverJobId);
    }

    boolean match(final DeviceSession deviceSession, final OsaJobEvent event) {
        // the job id can be either the current active scan job or a tracked job belonging to this integrated scan
        return matchBase(deviceSession, event)
                && (StringUtils.equals(deviceSession.getSharpScanJobId(), event.getSharpJobId())
                || deviceSession.getTrackedJob(event.getSharpJobId())
                .map(Pair::get1)
                .flatMap(Job::getIntegratedScanServerId)
                .map(scanServerId -> scanJob.getServerJobId().equalsIgnoreCase(scanServerId))
                .orElse(false));
    }
}
