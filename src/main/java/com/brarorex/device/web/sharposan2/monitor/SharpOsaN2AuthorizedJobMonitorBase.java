/*
 * Runs one background polling loop for a job monitor: each pass sleeps, asks the device for
 * results of every monitored job, drops jobs that are finished, orphaned or too old, and commits
 * results that have gone stale. Subclasses supply the job collection through getJobIterator and
 * getJobCount, plus timeouts, a type name for logs and the commit action. The thread is created
 * lazily by startMonitorThread and replaced if it has died; the run loop stops on interruption or
 * when no thread reference is set. The sleep is recomputed every pass as the shortest timeout
 * among results not yet stale, falling back to the subclass's initial timeout.
 */
package com.brarorex.device.web.sharposan2.monitor;

import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.server.lang.service.ConfigManager;

import java.time.Duration;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SharpOsaN2AuthorizedJobMonitorBase implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2AuthorizedJobMonitorBase.class);

    @NotNull
    protected final SharpOsaN2Manager sharpOsaN2Manager;
    @NotNull
    private final ConfigManager configManager;
    @NotNull
    private final SharpOsaN2MonitorThreadFactory threadFactory;
    /**
     * Guarded by this object's lock; null until the first job is submitted.
     */
    @Nullable
    private SharpOsaN2MonitorThread monitorThread;
    /**
     * Null means no pending result was seen this pass, so getSleepDuration falls back to the
     * initial timeout.
     */
    @Nullable
    private Duration sleepDuration;

    SharpOsaN2AuthorizedJobMonitorBase(@NotNull final SharpOsaN2Manager sharpOsaN2Manager,
                                       @NotNull final ConfigManager configManager,
                                       @NotNull final SharpOsaN2MonitorThreadFactory threadFactory) {
        this.sharpOsaN2Manager = sharpOsaN2Manager;
        this.configManager = configManager;
        this.threadFactory = threadFactory;
        resetSleepDuration();
    }

    synchronized boolean isMonitorAlive() {
        return monitorThread != null && monitorThread.isAlive();
    }

    @NotNull
    protected abstract String getJobTypeName();

    @NotNull
    protected abstract Duration getDeviceJobTimeout(@Nullable final DeviceSession deviceSession);

    protected abstract void commitJob(@NotNull final MonitoredJob monitoredJob, @NotNull final DeviceJobResult jobResult);

    @NotNull
    protected abstract Iterator<MonitoredJob> getJobIterator();

    abstract int getJobCount();

    @NotNull
    protected abstract Duration getInitialJobTimeout();

    protected synchronized void startMonitorThread() {
        // A thread that has finished, for example after an interrupt ended the loop, is dropped so
        // a fresh one is created below.
        if (monitorThread != null && !monitorThread.isAlive()) {
            logger.warn("Attempting to restart dead {} job monitor thread", getJobTypeName());
            monitorThread = null;
        }

        if (monitorThread == null) {
            final String threadName = getThreadName();
            logger.info("Starting {}", threadName);
            // The new thread runs this object's run method.
            monitorThread = threadFactory.create(this, threadName);
            monitorThread.start();
        }
    }

    @NotNull
    synchronized Duration getSleepDuration() {
        return Optional.ofNullable(sleepDuration)
                .orElseGet(this::getInitialJobTimeout);
    }

    void updateSleepDuration(@NotNull final Duration timeout) {
        // Keeps the smallest non-negative timeout by whole seconds; 30s, then 10s, then 20s leaves
        // 10s, and negative values are ignored.
        if (timeout.getSeconds() >= 0 && (sleepDuration == null || timeout.getSeconds() < sleepDuration.getSeconds())) {
            sleepDuration = timeout;
        }
    }

    @NotNull
    private String getThreadName() {
        return String.format("%s Job Monitor Thread", getJobTypeName());
    }

    private void updateJobState(@Nullable final DeviceSession deviceSession, @NotNull final MonitoredJob monitoredJob) {
        if (deviceSession != null) {
            final Job job = monitoredJob.getJob();
            // Once every entry is completed the device is not queried again for this job.
            if (!monitoredJob.isCompleted()) {
                final List<DeviceJobResult> deviceJobResultList = sharpOsaN2Manager.getJobResult(deviceSession, job.getSharpJobId(), job.getSharpJobType());
                monitoredJob.updateDeviceJobResultList(deviceJobResultList);
            }
        }
    }

    @Override
    public void run() {
        boolean isContinueProcessing;
        do {
            // Re-reads the thread reference under the lock on every iteration.
            isContinueProcessing = getMonitorThread()
                    .map(this::executeMonitorThread)
                    .orElseGet(() -> {
                        logger.error("Internal monitor thread for {} is unexpectedly null", getThreadName());
                        return false;
                    });
        } while (isContinueProcessing);
        logger.info("Exiting {} with {} active jobs being monitored", getThreadName(), getJobCount());
    }

    private boolean executeMonitorThread(@NotNull final SharpOsaN2MonitorThread thread) {
        try {
            // Sleeping before processing means a newly submitted job is first checked after one
            // interval.
            thread.sleep(getSleepDuration());
            processJobAndCatchExceptions();
            // The loop continues only while the wrapped thread's interrupt flag is clear.
            return thread.isContinueProcessing();
        } catch (InterruptedException ex) {
            logger.warn("Interrupted {}", getThreadName());
            // Catching InterruptedException clears the flag, so it is set again here before the
            // loop ends with false.
            thread.interrupt();
        }
        return false;
    }

    @NotNull
    private synchronized Optional<SharpOsaN2MonitorThread> getMonitorThread() {
        return Optional.ofNullable(monitorThread);
    }

    private void processJobAndCatchExceptions() {
        try {
            // Any exception from a pass is logged instead of ending the thread, so the next pass
            // still runs.
            processJobs();
        } catch (Exception ex) {
            logger.error("{} encountered a processing error: {}", getThreadName(), ex);
        }

        final int jobCount = getJobCount();
        if (jobCount > 0) {
            logger.debug("{} watching {} active device jobs", getThreadName(), jobCount);
        }
    }

    private void processJobs() {
        // Reset first so the next sleep reflects only results still pending in this pass.
        resetSleepDuration();
        final Duration escrowTimeout = getEscrowTransactionTimeout();

        final Iterator<MonitoredJob> it = getJobIterator();
        while (it.hasNext()) {
            final MonitoredJob monitoredJob = it.next();
            final Job job = monitoredJob.getJob();
            // An unknown device yields a null session, which removes the job below.
            final DeviceSession deviceSession = sharpOsaN2Manager.getDeviceSession(job.getSharpDeviceId())
                    .orElseGet(() -> {
                        logger.error("{} removing job: {} with invalid device ID: {}", getThreadName(), job.getSharpJobId(), job.getSharpDeviceId());
                        return null;
                    });

            // Polls before the removal checks so they see fresh results; with a null session
            // nothing is polled.
            updateJobState(deviceSession, monitoredJob);

            // Checks run in order: unknown device, already committed, escrow transaction older
            // than the configured timeout; only jobs passing all three have stale results
            // committed.
            if (deviceSession == null) {
                logger.debug("{} removing monitored job: {} on unknown device: {}", getThreadName(), job.getSharpJobId(), job.getSharpDeviceId());
                it.remove();
            } else if (job.hasCommittedEscrowTx()) {
                logger.debug("{} removing committed job: {} on device: {}", getThreadName(), job.getSharpJobId(), job.getSharpDeviceId());
                it.remove();
            } else if (job.isTransactionTimeout(escrowTimeout)) {
                logger.warn("{} removing uncommitted job with transaction that is too old, job: {} on device: {}", getThreadName(), job.getSharpJobId(), job.getSharpDeviceId());
                it.remove();
            } else {
                commitStaleJobs(deviceSession, monitoredJob);
                // A commit can settle the job, which is then removed in this same pass rather than
                // the next.
                if (job.hasCommittedEscrowTx()) {
                    it.remove();
                }
            }
        }
    }

    private void commitStaleJobs(@NotNull final DeviceSession deviceSession, @NotNull final MonitoredJob monitoredJob) {
        final Duration deviceJobTimeout = getDeviceJobTimeout(deviceSession);

        for (final DeviceJobResult jobResult : monitoredJob.getDeviceJobResultList()) {
            // A result is stale after twice the device job timeout, e.g. 60s gives 120s; each
            // stale result is committed separately and a failure is logged so the rest still run.
            if (jobResult.isStale(deviceJobTimeout.multipliedBy(2))) {
                logger.info("{} completing transaction of job: {} on device: {} with status: {}", getThreadName(),
                        monitoredJob.getJob().getSharpJobId(), monitoredJob.getJob().getSharpDeviceId(), jobResult.getDeviceJobState());

                try {
                    commitJob(monitoredJob, jobResult);
                } catch (Exception ex) {
                    logger.error("{} caught exception completing transaction for job: {} on device: {}, ex: {}", getThreadName(),
                            monitoredJob.getJob().getSharpJobId(), monitoredJob.getJob().getSharpDeviceId(), ex);
                }
            } else {
                // Each pending result pulls the next sleep down to this timeout so the loop wakes
                // before it goes stale.
                updateSleepDuration(deviceJobTimeout);
            }
        }
    }

    private synchronized void resetSleepDuration() {
        sleepDuration = null;
    }

    @NotNull
    private Duration getEscrowTransactionTimeout() {
        // Read from configuration on every pass, defaulting to 20 minutes.
        final int escrowTimeoutMinutes = configManager.getIntegerWithDefault("ext-device.escrow-timeout-mins", 20);
        return Duration.ofMinutes(escrowTimeoutMinutes);
    }
}
