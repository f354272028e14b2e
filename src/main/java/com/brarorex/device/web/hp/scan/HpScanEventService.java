/*
 * Receives scan job callbacks from the device as a SOAP web service and turns them into
 * server-side scan job events on the shared event bus. A job enters a cache keyed by its device
 * job id when a ScanJobCreatedEvent for an HpScanJob is posted. It leaves the cache on an aborted,
 * canceled or completed event, or after 15 minutes without access. Each callback looks up its job,
 * updates the pages scanned and maps the newest event code to a progress, cancel, abort or prompt
 * event. The bus subscriptions are active only between init and destroy.
 */
package com.brarorex.device.web.hp.scan;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;
import com.google.common.eventbus.Subscribe;
import com.hp.www.schemas.imaging.OXPd.service.scan.IScanServiceCallback;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanJobEventCodeWithTimestamp;
import com.hp.www.schemas.imaging.OXPd.service.scan.ScanJobEventData;
import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobCreatedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanJobProgressEvent;
import com.brarorex.device.web.scan.ScanJobPromptEvent;
import com.brarorex.server.lang.EventBus;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@WebService(endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.scan.IScanServiceCallback")
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class HpScanEventService implements IScanServiceCallback {

    private static final Logger logger = LoggerFactory.getLogger(HpScanEventService.class);
    private static final int EXPIRY_DURATION = 15;
    private static final TimeUnit EXPIRY_UNIT = TimeUnit.MINUTES;

    /**
     * Keyed by the job id the device returned from StartScanJob2, which is the id the callbacks
     * carry.
     */
    private final Cache<String, HpScanJob> jobsById = createCache();
    private final EventBus eventBus;

    /**
     * Entries expire 15 minutes after their last read or write. The listener logs only those
     * expirations, not removals by invalidate or by replacement.
     */
    private static <K, V> Cache<K, V> createCache() {
        return CacheBuilder.newBuilder().expireAfterAccess(EXPIRY_DURATION, EXPIRY_UNIT)
                .removalListener((RemovalNotification<K, V> r) -> {
                    if (r.wasEvicted()) {
                        logger.debug("Job {} evicted", r.getKey());
                    }
                }).build();
    }

    @Autowired
    public HpScanEventService(final EventBus eventBus) {
        this.eventBus = eventBus;
        configureEndpoint();
        logger.debug("HP OXP IScanServiceCallback endpoint initialized");
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        eventBus.unregister(this);
    }

    /**
     * System.setProperty changes this setting for the whole JVM, and it is set again each time
     * this service is constructed.
     */
    private void configureEndpoint() {
        // Let's make sure when a client receives an exception from the
        // #scanJobEvent() operation, they also received the exception stack-trace
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
    }

    @Override
    public void scanJobEvent(final ScanJobEventData event) {
        logger.debug("scanJobEvent: {}", event);
        sendInternalEvents(event);
    }

    @Override
    public void remoteScanJobEvent(final String remoteScanJobEvent) {
        // Not implemented
    }

    /**
     * Callbacks for unknown or expired jobs, and callbacks with no event codes, post nothing. The
     * page count is updated before the event code is read, so a callback whose code is ignored
     * still records the pages scanned.
     */
    private void sendInternalEvents(final ScanJobEventData event) {
        HpScanJob job = findJobById(event.getJobId());
        ScanJobEvent<HpScanJob> internalEvent = null;

        if (job != null) {
            int scansCompleted = event.getStatus().getTotalImagesScanned();
            job.setPagesCompleted(scansCompleted);

            // The comparator is reversed, so min returns the newest timestamp. Example: for
            // entries at 10:00 and 10:05, the comparison ranks 10:00 as larger, which leaves 10:05
            // as the result.
            Optional<ScanJobEventCodeWithTimestamp> latestEvent = event.getEventCodesWithTimestamps()
                    .getScanJobEventCodeWithTimestamp().stream()
                    .min((s1, s2) -> s2.getTimestamp().compare(s1.getTimestamp()));

            if (latestEvent.isPresent()) {
                switch (latestEvent.get().getEventCode()) {
                    // The following events report progress of the scan job
                    case SCANNING_STARTED:
                    case SCANNING_COMPLETED:
                    case PROCESSING_STARTED:
                    case PROCESSING_RESTARTED:
                    case PROCESSING_COMPLETED:
                    case TRANSMITTING_STARTED:
                    case TRANSMITTING_RETRYING:
                    case TRANSMITTING_COMPLETED: {
                        internalEvent = new ScanJobProgressEvent(job);
                        break;
                    }
                    // No internal event for cancellation in progress
                    case CANCELING_STARTED:
                    case CANCELING_COMPLETED:
                        break;
                    // A canceled or aborted event posted here also reaches this service's own
                    // subscribers, which drop the job from the cache, so later callbacks for it
                    // are ignored.
                    case JOB_CANCELED: {
                        internalEvent = new ScanJobCanceledEvent(job, false);
                        break;
                    }
                    case JOB_FAILED: {
                        internalEvent = new ScanJobAbortedEvent(job);
                        break;
                    }
                    case JOB_SUCCEEDED: {
                        if (job.getJobStatus() == HpOxpScanJobStatus.JOB_CANCELING) {
                            // SCAN phase is now complete, but the job was requested to be canceled, so cancel the job
                            // here instead of prompting for the delivery method
                            internalEvent = new ScanJobCanceledEvent(job, false);
                        } else {
                            internalEvent = new ScanJobPromptEvent(job);
                        }
                        break;
                    }
                    default: {
                        // other event codes are ignored
                        internalEvent = null;
                        break;
                    }
                }
            } else {
                logger.debug("Could not extract the latest event {}", event);
            }
        } else {
            logger.debug("Could not find the scan job {}", event.getJobId());
        }

        if (internalEvent != null) {
            eventBus.post(internalEvent);
            logger.debug("Posting scan event {}", internalEvent);
        }
    }

    @Subscribe
    public void createJob(final ScanJobCreatedEvent<? extends CommonScanJob<?>> event) {
        if (isHpScanEvent(event)) {
            saveJob((HpScanJob) event.getJob());
        }
    }

    @Subscribe
    public void cleanupAbortedJob(final ScanJobAbortedEvent<? extends CommonScanJob<?>> event) {
        if (isHpScanEvent(event)) {
            removeJob((HpScanJob) event.getJob());
        }
    }

    @Subscribe
    public void cleanupCanceledJob(final ScanJobCanceledEvent<? extends CommonScanJob<?>> event) {
        if (isHpScanEvent(event)) {
            removeJob((HpScanJob) event.getJob());
        }
    }

    @Subscribe
    public void cleanupCompletedJob(final ScanJobCompletedEvent<? extends CommonScanJob<?>> event) {
        if (isHpScanEvent(event)) {
            removeJob((HpScanJob) event.getJob());
        }
    }

    private boolean isHpScanEvent(final ScanJobEvent<? extends CommonScanJob<?>> event) {
        return event.getJob() instanceof HpScanJob;
    }

    void saveJob(final HpScanJob job) {
        jobsById.put(job.getId(), job);
    }

    void removeJob(final HpScanJob job) {
        jobsById.invalidate(job.getId());
    }

    private HpScanJob findJobById(final String jobId) {
        return jobsById.getIfPresent(jobId);
    }

    /**
     * Searches the cached jobs one by one. Unlike findJobById, it throws IllegalArgumentException
     * instead of returning null when nothing matches, which includes a job that expired or was
     * removed.
     */
    public HpScanJob findJobByServerJobId(final String serverJobId) {
        for (HpScanJob scanJob : jobsById.asMap().values()) {
            if (scanJob.getServerJobId().equals(serverJobId)) {
                return scanJob;
            }
        }
        throw new IllegalArgumentException("No scan job found for the server scan job ID " + serverJobId);
    }

}
