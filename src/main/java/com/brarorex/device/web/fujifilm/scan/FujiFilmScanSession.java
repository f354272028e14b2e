/*
 * Ties one user's scan on one device to event-bus notifications. start validates duplex feeding,
 * registers the session, copies the settings and creates the single FujiFilmScanJob; after that,
 * synchronized @Subscribe handlers act only on events whose job matches it. Progress events add
 * pages and re-arm an optional idle timer, which posts a completion event if no activity arrives
 * in time. Completion, abort and cancel events clear the timer and call end, which drops the job
 * and unregisters. Logout events clear loggedIn, so the next progress update, or a completion
 * prompt already shown, finishes the job.
 */
package com.brarorex.device.web.fujifilm.scan;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanJobInitialisedEvent;
import com.brarorex.device.web.scan.ScanJobNextPageRequestedEvent;
import com.brarorex.device.web.scan.ScanJobProgressEvent;
import com.brarorex.device.web.scan.ScanJobPromptEvent;
import com.brarorex.device.web.scan.ScanJobStartFailedException;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.DeviceLogoutEvent;
import com.brarorex.device.web.session.UserLogoutEvent;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
import com.brarorex.server.lang.scan.DuplexModeEnum;

import jakarta.validation.ConstraintViolationException;

import java.util.Collections;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiFilmScanSession implements DeviceScanSession<FujiFilmScanJob> {

    private static final Logger logger = LoggerFactory.getLogger(FujiFilmScanSession.class);

    private final EventBus eventBus;
    private final ExecuteJobTemplateMessageFactory messageFactory;
    private final FujiFilmUtils fujiFilmUtils;
    private final long deviceId;
    private final String username;
    private final String serverJobId;

    /**
     * A negative value disables the idle timer, because tryScheduleIdleTimer returns at once.
     */
    private static final int DEFAULT_MAX_IDLE_TIME_SECONDS = -1;
    /**
     * Read once from device config at construction; a value of 30 posts a completion event 30000
     * ms after the last re-arm.
     */
    private final int maxIdleTimeSeconds;
    private Timer idleTimer;

    /**
     * The default of 0 means progress updates are processed without a pause.
     */
    private static final int DEFAULT_SCAN_JOB_DELAY = 0;

    private ScanSettings settings;

    private volatile FujiFilmScanJob scanJob;
    /**
     * Starts true and is set false only by handleLogoutEvent; nothing here sets it back, so the
     * job completes on the next matching progress update.
     */
    private boolean loggedIn;
    /**
     * True between a prompt event and the next next-page event; it lets a logout during the prompt
     * complete the job at once instead of waiting for progress.
     */
    private boolean promptPageRequested;

    public FujiFilmScanSession(
            String serverJobId, UserSession userSession,
            EventBus eventBus,
            ExecuteJobTemplateMessageFactory messageFactory,
            FujiFilmUtils fujiFilmUtils
    ) {
        this.serverJobId = serverJobId;
        this.deviceId = userSession.getDeviceId();
        this.username = userSession.getUsername();
        this.eventBus = eventBus;
        this.messageFactory = messageFactory;
        this.fujiFilmUtils = fujiFilmUtils;
        this.maxIdleTimeSeconds = fujiFilmUtils.getDeviceConfig(deviceId,
                FujiFilmConfigOption.FB_SCAN_MAX_IDLE_TIME_SECONDS, DEFAULT_MAX_IDLE_TIME_SECONDS);

        this.loggedIn = true;
    }

    @Override
    public FujiFilmScanJob start(final ScanSettings scanSettings) throws ScanJobStartFailedException {

        // Checked before registering, so a rejected duplex request leaves the session unregistered
        // and without a job.
        if (DuplexModeEnum.ENABLED.equals(scanSettings.getDuplexMode()) && !fujiFilmUtils.isOriginalLoadedToFeeder(deviceId)) {
            throw new ConstraintViolationException(fujiFilmUtils.getMessage("validation.scan.empty-feeder"), Collections.emptySet());
        }

        // register events
        eventBus.register(this);

        // createScanJob reads settings from this field, so it must be assigned first.
        this.settings = scanSettings.copy();

        // Passed through to the message factory that builds the job's execute template.
        PaperSizeEnum maxPaperSize = fujiFilmUtils.getMaxPaperSize(deviceId);

        try {
            createScanJob(maxPaperSize);
        } catch (final Exception ex) {
            // When no job is in progress, end() unregisters. Constraint violations are rethrown
            // as-is; any other failure becomes a ScanJobStartFailedException with no cause.
            if (scanJob == null) {
                end();
            }

            logger.debug("Failed to start scan job, due to {}", ex, ex);

            if (ex instanceof ConstraintViolationException) {
                throw (ConstraintViolationException) ex;
            }

            throw new ScanJobStartFailedException((Exception) null);
        }

        return scanJob;
    }

    /**
     * Synchronized so concurrent starts can't both create a job. A second start throws here, and
     * start() then leaves the existing job in place.
     */
    private synchronized void createScanJob(final PaperSizeEnum maxPaperSize) throws Exception {
        if(scanJob == null) {
            scanJob = new FujiFilmScanJob(deviceId, username, serverJobId, maxPaperSize, settings, messageFactory);
        } else {
            throw new IllegalStateException("Scan job already in progress for this session");
        }
    }

    @Override
    public void end() {
        // Once scanJob is null, every handler's match check fails, and unregistering stops further
        // delivery to this session.
        scanJob = null;
        eventBus.unregister(this);
    }

    @Subscribe
    public synchronized void initialiseScanJob(ScanJobInitialisedEvent<FujiFilmScanJob> event) {
        // Before initialisation, both this job and the event's job have a null ID, which
        // Objects.equals in match treats as equal, so the event can match; after setJobId, later
        // events must carry the device ID.
        if (match(event)) {
            logger.debug("Initialising scan job '{}' with device provided job ID '{}'", scanJob.getServerJobId(), event.getJobId());
            scanJob.setJobId(event.getJobId());
        }
    }

    @Subscribe
    public synchronized void updateScanJob(ScanJobProgressEvent<FujiFilmScanJobInfo> event) {

        // Compares fields directly instead of calling match, because the progress event carries a
        // FujiFilmScanJobInfo whose username is null; device, server job ID and job ID are
        // compared.
        if (scanJob != null
                && deviceId == event.getDeviceId()
                && Objects.equals(scanJob.getServerJobId(), event.getJob().getServerJobId()) && Objects.equals(
                        scanJob.getId(), event.getJob().getId())) {

            // The event's count is treated as an increment: a total of 3 plus an event reporting 2
            // gives 5.
            scanJob.setPagesCompleted(scanJob.getPagesCompleted() + event.getJob().getPagesCompleted());
            tryScheduleIdleTimer();

            // Read on every update, so a config change applies to the next event; the sleep
            // happens while this session's lock is held.
            int delayInSeconds = fujiFilmUtils.getDeviceConfig(deviceId,
                    FujiFilmConfigOption.FB_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS, DEFAULT_SCAN_JOB_DELAY);
            if (delayInSeconds > 0) {
                try {
                    Thread.sleep(delayInSeconds * 1000L);
                } catch (InterruptedException e) {
                    // Interruption is logged, and processing continues to the logout check.
                    logger.error(e.toString(), e);
                }
            }

            // A logout earlier in the scan ends the job here, on the first progress update after
            // it.
            if (!loggedIn) {
                logger.debug("User '{}' logged during scanning. Completing scan job '{}'", username,
                        scanJob.getServerJobId());
                eventBus.post(new ScanJobCompletedEvent<FujiFilmScanJob>(scanJob));
            }
        }
    }

    private void tryScheduleIdleTimer() {
        if (this.maxIdleTimeSeconds < 0) {
            return;
        }

        // Cancels any previous timer so that only one completion is pending per session.
        clearTimer();

        idleTimer = new Timer("Idle Timer");

        // The task reads scanJob when it fires, not when it is scheduled.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                eventBus.post(new ScanJobCompletedEvent<FujiFilmScanJob>(scanJob));
            }
        };

        idleTimer.schedule(task, maxIdleTimeSeconds * 1000L);
    }

    private void clearTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
        }
    }

    @Subscribe
    public synchronized void completed(ScanJobCompletedEvent<FujiFilmScanJob> event) {
        if (match(event)) {
            clearTimer();
            end();
        }
    }

    @Subscribe
    public synchronized void aborted(ScanJobAbortedEvent<FujiFilmScanJob> event) {
        if (match(event)) {
            FujiFilmScanJob scanJob = event.getJob();
            logger.debug("Scan job aborted for job id '{}', server job id '{}': {}", scanJob.getId(),
                    scanJob.getServerJobId(), event.getException().map(Throwable::getMessage).orElse(null));
            clearTimer();
            end();
        }
    }

    @Subscribe
    public synchronized void cancelled(ScanJobCanceledEvent<FujiFilmScanJob> event) {

        if (match(event)) {
            clearTimer();
            end();
        }
    }

    @Subscribe
    public synchronized void prompted(ScanJobPromptEvent<FujiFilmScanJob> event) {
        if (match(event)) {
            tryScheduleIdleTimer();
            logger.debug("Scan completion prompt for {}", event.getJob());
            promptPageRequested = true;
        }
    }

    @Subscribe
    public synchronized void nextPage(ScanJobNextPageRequestedEvent<FujiFilmScanJob> event) {
        if (match(event)) {
            tryScheduleIdleTimer();
            logger.debug("Adding further pages for {}", event.getJob());
            promptPageRequested = false;
        }
    }

    @Subscribe
    public synchronized void userLoggedOut(UserLogoutEvent event) {
        // Counts only the logout of this session's own user on this device.
        if (event.getDeviceId() == deviceId && event.getUsername().equals(username)) {
            handleLogoutEvent();
        }
    }

    @Subscribe
    public synchronized void deviceLoggedOut(DeviceLogoutEvent event) {
        // Ignored when there is no job; once the device ID is set, the event is treated like a
        // user logout, and before that the job is aborted instead.
        if (event.getDeviceId() == deviceId && scanJob != null) {
            if (scanJob.getId() != null) {
                handleLogoutEvent();
            } else {
                logger.debug("Received device logout event before scan job initialised. Aborting");
                eventBus.post(new ScanJobAbortedEvent<>(scanJob));
            }
        }
    }

    private void handleLogoutEvent() {
        logger.debug("Received logout event. Setting logged-in state to false");
        loggedIn = false;

        // If the completion prompt is not showing, completion waits for the next progress update,
        // which checks loggedIn.
        if (scanJob != null && promptPageRequested) {
            logger.debug("User '{}' logged out after scan prompt page requested. Completing scan job '{}'", username,
                    scanJob.getId());
            eventBus.post(new ScanJobCompletedEvent<>(scanJob));
        }

    }

    /**
     * Requires a current job, plus equal device, server job ID, job ID (compared null-safely),
     * username and job device ID.
     */
    private boolean match(ScanJobEvent<FujiFilmScanJob> event) {
        return deviceId == event.getDeviceId() && scanJob != null
                && scanJob.getServerJobId().equals(event.getJob().getServerJobId())
                && Objects.equals(scanJob.getId(), event.getJob().getId())
                && Objects.equals(scanJob.getUsername(), event.getJob().getUsername())
                && scanJob.getDeviceId() == event.getJob().getDeviceId();
    }
}
