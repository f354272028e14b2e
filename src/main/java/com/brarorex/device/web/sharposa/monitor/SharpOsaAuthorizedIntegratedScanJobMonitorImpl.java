/*
 * Tracks authorized integrated scan jobs in a concurrent map keyed by their server scan id. The
 * protected overrides supply the inherited monitoring logic with a job iterator, timeouts, a type
 * name and a commit action. monitorJob either registers a job or swaps a later device job of the
 * same scan into the existing entry, then starts the monitor thread. commitJob posts a commit
 * event on the event bus carrying the job and its first device result.
 */
package com.brarorex.device.web.sharposa.monitor;

import com.brarorex.device.web.sharposa.SharpOsaConfigOption;
import com.brarorex.device.web.sharposa.SharpOsaManager;
import com.brarorex.device.web.sharposa.osa.OsaCommitIntegratedScanJobEvent;
import com.brarorex.device.web.sharposa.session.DeviceJobResult;
import com.brarorex.device.web.sharposa.session.DeviceSession;
import com.brarorex.device.web.sharposa.session.Job;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.service.ConfigManager;

import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SharpOsaAuthorizedIntegratedScanJobMonitorImpl extends SharpOsaAuthorizedJobMonitorBase implements SharpOsaAuthorizedIntegratedScanJobMonitor {

    /**
     * Taken from the default seconds of the scan prompt timeout option. It serves both as the
     * initial timeout and as the fallback when there is no device session.
     */
    static final Duration DEFAULT_SLEEP_DURATION = Duration
            .ofSeconds(SharpOsaConfigOption.TIMEOUT_SCAN_PROMPT_SECS.getIntegerDefault());
    static final String JOB_TYPE_NAME = "Integrated Scan";

    private static final Logger logger =
            LoggerFactory.getLogger(SharpOsaAuthorizedIntegratedScanJobMonitorImpl.class);

    private final EventBus eventBus;

    /**
     * The authorised jobs map contains (papercutJobId -> MonitoredJob)
     */
    private final ConcurrentHashMap<String, MonitoredJob> authorizedJobs = new ConcurrentHashMap<>();

    @Autowired
    public SharpOsaAuthorizedIntegratedScanJobMonitorImpl(
            SharpOsaManager sharpOsaManager,
            ConfigManager configManager,
            SharpOsaMonitorThreadFactory threadFactory,
            EventBus eventBus
    ) {
        super(sharpOsaManager, configManager, threadFactory);
        this.eventBus = eventBus;
    }

    @Override
    public void monitorJob(String sharpDeviceId, Job job) {
        Optional<String> papercutJobId = job.getIntegratedScanServerId();
        if (papercutJobId.isPresent()) {
            // A present entry means an earlier device job of the same integrated scan is already
            // being monitored.
            final MonitoredJob monitoredJob = authorizedJobs.get(papercutJobId.get());
            if (monitoredJob == null) {
                authorizedJobs.put(papercutJobId.get(), new MonitoredJob(job));
                logger.debug("Starting to monitor device job: {} for integrated scan job: {} on device: {}",
                        job.getSharpJobId(), job.getIntegratedScanServerId(), job.getSharpDeviceId());
            } else {
                // All integrated scan jobs in the same scan session should produce the same user name.
                if (!StringUtils.equals(job.getAuthenticatedUsername(), monitoredJob.getJob().getAuthenticatedUsername())) {
                    // On a username mismatch, the job is rejected before anything is replaced, so
                    // the earlier job stays monitored.
                    throw new IllegalArgumentException("The username must be the same for the entire integrated scan job");
                }
                // setJob also clears the collected device results, so completion is judged on the
                // new device job alone.
                monitoredJob.setJob(job);
                logger.debug("Monitoring new device job: {} for integrated scan job: {} on device: {}",
                        job.getSharpJobId(), job.getIntegratedScanServerId(), job.getSharpDeviceId());
            }
            // Runs for both a new registration and a replacement.
            startMonitorThread();
        } else {
            throw new IllegalArgumentException("Integrated scan job must have a server scan job ID");
        }
    }

    @Override
    public int getJobCount() {
        return authorizedJobs.size();
    }

    @Override
    protected Duration getInitialJobTimeout() {
        return DEFAULT_SLEEP_DURATION;
    }

    @Override
    protected Duration getDeviceJobTimeout(@Nullable DeviceSession deviceSession) {
        // A null session falls back to the default scan prompt timeout. Otherwise the manager
        // supplies the value for that device.
        return Optional.ofNullable(deviceSession)
                .map(sharpOsaManager::getScanPromptTimeout)
                .orElseGet(this::getInitialJobTimeout);
    }

    @Override
    protected String getJobTypeName() {
        return JOB_TYPE_NAME;
    }

    @Override
    protected void commitJob(MonitoredJob monitoredJob, DeviceJobResult deviceJobResult) {
        // The deviceJobResult argument is not used here. The event takes its result from the
        // monitored job instead.
        eventBus.post(createCommitEvent(monitoredJob));
    }

    @Override
    protected Iterator<MonitoredJob> getJobIterator() {
        return new AuthorizedJobIterator();
    }

    private OsaCommitIntegratedScanJobEvent createCommitEvent(MonitoredJob monitoredJob) {
        // getFirst throws if no results have been collected, because the list getter then returns
        // an empty list.
        return new OsaCommitIntegratedScanJobEvent(
            monitoredJob.getJob(),
            monitoredJob.getDeviceJobResultList().getFirst() // Integrated scan job should only have one entry
        );
    }

    private class AuthorizedJobIterator implements Iterator<MonitoredJob> {

        /**
         * Walks the live map. ConcurrentHashMap iterators are weakly consistent, so jobs added
         * during a pass may or may not be seen, and no ConcurrentModificationException is thrown.
         */
        private final Iterator<Map.Entry<String, MonitoredJob>> it = authorizedJobs.entrySet().iterator();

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
            // Removing through the iterator deletes the entry from the map, which ends monitoring
            // of that scan.
            it.remove();
        }
    }
}
