/*
 * Monitors authorized native device jobs, those without a server scan job ID, in a concurrent
 * queue polled by the base class's thread. Every submission appends a new entry, so the same job
 * submitted twice is held twice. When a result goes stale it is copied into the job's matching
 * entry, and that entry's escrow transaction is completed if chargeable or cancelled otherwise,
 * provided it is completed and not already committed. Timeouts come from the device session's
 * native job timeout, falling back to the default.
 */
package com.brarorex.device.web.sharposan2.monitor;

import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.escrow.SharpOsaN2EscrowTransactionHandler;
import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.device.web.sharposan2.session.JobEntry;
import com.brarorex.server.lang.service.ConfigManager;

import java.time.Duration;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharpOsaN2AuthorizedNativeJobMonitorImpl extends SharpOsaN2AuthorizedJobMonitorBase implements SharpOsaN2AuthorizedNativeJobMonitor, Runnable {

    /**
     * Poll interval used before any result is pending and when no device session is available,
     * taken from the native job timeout option's default.
     */
    static final Duration DEFAULT_SLEEP_DURATION = Duration.ofSeconds(SharpOsaN2ConfigOption.TIMEOUT_NATIVE_JOB_SECS.getIntegerDefault());
    static final String JOB_TYPE_NAME = "Native";

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2AuthorizedNativeJobMonitorImpl.class);

    @NotNull
    private final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler;
    @NotNull
    private final ConcurrentLinkedQueue<MonitoredJob> authorizedJobs = new ConcurrentLinkedQueue<>();

    @Autowired
    public SharpOsaN2AuthorizedNativeJobMonitorImpl(@NotNull final SharpOsaN2Manager sharpOsaN2Manager,
                                                    @NotNull final ConfigManager configManager,
                                                    @NotNull final SharpOsaN2MonitorThreadFactory threadFactory,
                                                    @NotNull final SharpOsaN2EscrowTransactionHandler escrowTransactionHandler) {
        super(sharpOsaN2Manager, configManager, threadFactory);
        this.escrowTransactionHandler = escrowTransactionHandler;
    }

    @Override
    public void monitorJob(@NotNull final String sharpDeviceId, @NotNull final Job job) {
        // Integrated scan jobs belong to the keyed monitor, which merges device jobs per server
        // ID; this queue would not.
        if (job.getIntegratedScanServerId().isPresent()) {
            throw new IllegalArgumentException("The native job monitor does not accept integrated scan jobs");
        }

        logger.debug("Starting to monitor native device job: {} on device: {}", job.getSharpJobId(), job.getSharpDeviceId());
        authorizedJobs.add(new MonitoredJob(job));
        startMonitorThread();
    }

    @Override
    public int getJobCount() {
        return authorizedJobs.size();
    }

    @NotNull
    @Override
    protected Duration getInitialJobTimeout() {
        return DEFAULT_SLEEP_DURATION;
    }

    @Override
    protected @NotNull Duration getDeviceJobTimeout(@Nullable final DeviceSession deviceSession) {
        return Optional.ofNullable(deviceSession)
                .map(sharpOsaN2Manager::getNativeJobTimeout)
                .orElseGet(this::getInitialJobTimeout);
    }

    @NotNull
    @Override
    protected String getJobTypeName() {
        return JOB_TYPE_NAME;
    }

    @Override
    protected void commitJob(@NotNull final MonitoredJob monitoredJob, @NotNull final DeviceJobResult deviceJobResult) {
        final Job job = monitoredJob.getJob();
        // The entry is updated first so the completed and committed checks below see the stale
        // result's state.
        job.updateJobEntry(deviceJobResult);
        final JobEntry jobEntry = job.getJobEntryByEntryOrder(deviceJobResult.getEntryOrder());

        // The committed check stops an entry from being settled twice when its result stays stale
        // over several passes.
        if (jobEntry.isCompleted() && !jobEntry.hasCommittedEscrowTx()) {
            if (jobEntry.isChargeable()) {
                escrowTransactionHandler.completeEscrowTransaction(job, jobEntry);
            } else {
                escrowTransactionHandler.cancelEscrowTransaction(job, jobEntry);
            }
        }
    }

    @NotNull
    @Override
    protected Iterator<MonitoredJob> getJobIterator() {
        return authorizedJobs.iterator();
    }
}
