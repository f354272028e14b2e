/*
 * Tracks authorized integrated scan jobs keyed by their server scan job ID, reusing the base
 * class's background thread to poll device results and post a commit event once an entry goes
 * stale. A later device job with the same server ID replaces the earlier one under that key,
 * provided the authenticated username matches, so each server scan job maps to one monitored
 * device job at a time. Committing only posts an event on the event bus; the base loop removes the
 * job once it reports a committed escrow transaction.
 */
package com.brarorex.device.web.sharposan2.monitor;

import com.brarorex.device.web.sharposan2.SharpOsaN2ConfigOption;
import com.brarorex.device.web.sharposan2.SharpOsaN2Manager;
import com.brarorex.device.web.sharposan2.osa.OsaCommitIntegratedScanJobEvent;
import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.service.ConfigManager;

import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharpOsaN2AuthorizedIntegratedScanJobMonitorImpl extends SharpOsaN2AuthorizedJobMonitorBase implements SharpOsaN2AuthorizedIntegratedScanJobMonitor {

    /**
     * Poll interval used before any result is pending and when no device session is available,
     * taken from the scan prompt timeout option's default.
     */
    static final Duration DEFAULT_SLEEP_DURATION = Duration.ofSeconds(SharpOsaN2ConfigOption.TIMEOUT_SCAN_PROMPT_SECS.getIntegerDefault());
    static final String JOB_TYPE_NAME = "Integrated Scan";

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2AuthorizedIntegratedScanJobMonitorImpl.class);

    @NotNull
    private final EventBus eventBus;
    /**
     * Keyed by server scan job ID; the concurrent map lets the monitor thread iterate and remove
     * while callers add jobs.
     */
    @NotNull
    private final ConcurrentHashMap<String, MonitoredJob> authorizedJobs = new ConcurrentHashMap<>();

    @Autowired
    public SharpOsaN2AuthorizedIntegratedScanJobMonitorImpl(@NotNull final SharpOsaN2Manager sharpOsaN2Manager,
                                                            @NotNull final ConfigManager configManager,
                                                            @NotNull final SharpOsaN2MonitorThreadFactory threadFactory,
                                                            @NotNull final EventBus eventBus) {
        super(sharpOsaN2Manager, configManager, threadFactory);
        this.eventBus = eventBus;
    }

    @Override
    public void monitorJob(@NotNull final String sharpDeviceId, @NotNull final Job job) {
        final Optional<String> papercutJobId = job.getIntegratedScanServerId();
        if (papercutJobId.isPresent()) {
            MonitoredJob monitoredJob = authorizedJobs.get(papercutJobId.get());

            if (monitoredJob == null) {
                authorizedJobs.put(papercutJobId.get(), new MonitoredJob(job));
                logger.debug("Starting to monitor device job: {} for integrated scan job: {} on device: {}", job.getSharpJobId(),
                        job.getIntegratedScanServerId(), job.getSharpDeviceId());
            } else {
                // StringUtils.equals treats two null usernames as equal; setJob clears the results
                // collected for the earlier device job.
                if (StringUtils.equals(job.getAuthenticatedUsername(), monitoredJob.getJob().getAuthenticatedUsername())) {
                    monitoredJob.setJob(job);
                    logger.debug("Monitoring new device job: {} for integrated scan job: {} on device: {}", job.getSharpJobId(),
                            job.getIntegratedScanServerId(), job.getSharpDeviceId());
                } else {
                    throw new IllegalArgumentException("The username must be the same for the entire integrated scan job");
                }
            }
            // Runs for every accepted job, so a monitor thread that has died is started again.
            startMonitorThread();
        } else {
            throw new IllegalArgumentException("Integrated scan job must have a server scan job ID");
        }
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
        // A null session falls back to the default; otherwise the device's scan prompt timeout
        // applies.
        return Optional.ofNullable(deviceSession)
                .map(sharpOsaN2Manager::getScanPromptTimeout)
                .orElseGet(this::getInitialJobTimeout);
    }

    @NotNull
    @Override
    protected String getJobTypeName() {
        return JOB_TYPE_NAME;
    }

    @Override
    protected void commitJob(@NotNull final MonitoredJob monitoredJob, @NotNull final DeviceJobResult deviceJobResult) {
        // The passed result is not used; the event is built from the job and its first result, and
        // since the base loop calls this for each stale result, one pass can post several events
        // for the same job.
        eventBus.post(createCommitEvent(monitoredJob));
    }

    @NotNull
    @Override
    protected Iterator<MonitoredJob> getJobIterator() {
        return new AuthorizedJobIterator();
    }

    @NotNull
    private OsaCommitIntegratedScanJobEvent createCommitEvent(@NotNull final MonitoredJob monitoredJob) {
        // Only reached from the base commit loop, which iterates this same list, so the list is
        // non-empty here.
        return new OsaCommitIntegratedScanJobEvent(monitoredJob.getJob(), monitoredJob.getDeviceJobResultList().getFirst());
    }

    /**
     * Adapts the map's entry iterator to yield monitored jobs; the base loop relies on remove to
     * drop finished jobs from the map, and iteration is weakly consistent with concurrent
     * additions.
     */
    private class AuthorizedJobIterator implements Iterator<MonitoredJob> {
        @NotNull
        private final Iterator<Map.Entry<String, MonitoredJob>> it;

        private AuthorizedJobIterator() {
            it = authorizedJobs.entrySet().iterator();
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public MonitoredJob next() {
            return it.next().getValue();
        }

        @Override
        public void remove() {
            it.remove();
        }
    }
}
