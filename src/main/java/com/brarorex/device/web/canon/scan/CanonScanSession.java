/*
 * Tracks one scan job for one user on one device. start() arms a one-hour timeout, registers the
 * session on the event bus and creates the job. The session ends when a matching completed,
 * aborted or canceled event arrives, or when the timeout fires. end() cancels the timer,
 * unregisters the session, deletes the job's uploaded files and clears the job. The device id and
 * username are copied from the user session at construction.
 */
package com.brarorex.device.web.canon.scan;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.scan.DeviceScanSession;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;

import java.util.Date;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CanonScanSession implements DeviceScanSession<CanonScanJob> {
    private static final Logger logger = LoggerFactory.getLogger(CanonScanSession.class);

    private static final int SESSION_TIMEOUT_HOURS = 1;

    private final String serverJobId;
    private final long deviceId;
    private final String username;

    private final EventBus eventBus;
    private final CanonWebDavFileManager fileManager;

    /**
     * Once cancelled in end(), a java.util.Timer accepts no more tasks, so calling start() again
     * on this instance throws IllegalStateException from schedule.
     */
    private final Timer timeoutTimer;

    // Null indicates that there's no scan job in progress
    private CanonScanJob scanJob;

    public CanonScanSession(
            String serverJobId,
            EventBus eventBus,
            UserSession userSession,
            CanonWebDavFileManager fileManager) {
        this.serverJobId = serverJobId;
        this.deviceId = userSession.getDeviceId();
        this.username = userSession.getUsername();
        this.eventBus = eventBus;
        this.fileManager = fileManager;
        // Each session creates its own Timer, which runs its tasks on a dedicated background
        // thread.
        this.timeoutTimer = new Timer();
    }

    @Override
    public CanonScanJob start(ScanSettings scanSettings) {
        // The timeout is armed and the session registered before the job exists. Any events that
        // arrive earlier are ignored by match() while scanJob is null.
        startTimeout();
        eventBus.register(this);

        // Synchronizes on the same monitor as the event handlers, so creating the job and checking
        // it in match() never interleave.
        synchronized (this) {
            if (scanJob != null) {
                throw new IllegalStateException("Scan job already in progress for this session");
            }

            scanJob = new CanonScanJob(serverJobId, deviceId, username);
            return scanJob;
        }
    }

    /**
     * Runs on the event-delivery thread from the handlers and on the timer thread from the
     * timeout. It deletes the directory named by serverJobId, the same one processUploadedFiles
     * reads.
     */
    public void end() {
        timeoutTimer.cancel();
        eventBus.unregister(this);
        fileManager.deleteUploadedFiles(serverJobId);
        scanJob = null;
    }

    @Subscribe
    public synchronized void completed(final ScanJobCompletedEvent<CanonScanJob> event) {
        // The bus delivers every scan event to every registered session, so events for other jobs
        // are filtered out here.
        if (match(event)) {
            logger.debug("Received event: {}", event);
            end();
        }
    }

    @Subscribe
    public synchronized void aborted(final ScanJobAbortedEvent<CanonScanJob> event) {
        if (match(event)) {
            logger.debug("Received event: {}", event);
            end();
        }
    }

    @Subscribe
    public synchronized void canceled(final ScanJobCanceledEvent<CanonScanJob> event) {
        if (match(event)) {
            logger.debug("Received event: {}", event);
            end();
        }
    }

    private void startTimeout() {
        timeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                logger.debug("Scan session timed out for job {}", scanJob);
                end();
            }
        }, DateUtils.addHours(new Date(), SESSION_TIMEOUT_HOURS));
    }

    /**
     * Generic types are erased, so an event holding another job type fails only when getJob's
     * result is cast; that ClassCastException is treated as no match. For example, with session
     * device 5 and job id "abc", an event matches only if a job has been started, the event and
     * its job both name device 5, and the job carries "abc" and the same username.
     */
    private boolean match(final ScanJobEvent<CanonScanJob> event) {
        CanonScanJob job;
        try {
            job = event.getJob();
        } catch (ClassCastException ex) {
            return false;
        }

        return deviceId == event.getDeviceId()
                && scanJob != null // Ignore events not tracked by this session
                && serverJobId.equals(job.getServerJobId())
                && Objects.equals(username, job.getUsername())
                && deviceId == job.getDeviceId();
    }
}
