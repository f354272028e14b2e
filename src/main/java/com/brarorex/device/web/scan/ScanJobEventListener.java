/*
 * Bridges scan job events on the shared event bus to the external device API and to the user's
 * session. The component registers itself with the bus after construction and unregisters before
 * destruction, so its handlers fire only while the bean is alive. Cancel, abort and completion
 * events each become one completion report to the device API. That report carries a reason, the
 * job's server id and its username. Change events replace the job stored in the session.
 */
package com.brarorex.device.web.scan;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.JobCompleteRequest;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScanJobEventListener {
    private static final Logger logger = LoggerFactory.getLogger(ScanJobEventListener.class);

    private final ExtDeviceAPI extDeviceAPI;
    private final EventBus eventBus;
    private final UserSession userSession;

    @Autowired
    public ScanJobEventListener(
            final ExtDeviceAPI extDeviceAPI,
            final EventBus eventBus,
            final UserSession userSession) {
        this.extDeviceAPI = extDeviceAPI;
        this.eventBus = eventBus;
        this.userSession = userSession;
    }

    @PostConstruct
    public void init() {
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        // Unregistering keeps a destroyed bean from still receiving events from the bus.
        eventBus.unregister(this);
    }

    @Subscribe
    public void canceled(final ScanJobCanceledEvent<?> event) {
        logger.debug("Cancel received: {}", event);
        integratedScanJobCompleted(event, CompleteReason.CANCELLED);
    }

    @Subscribe
    public void aborted(final ScanJobAbortedEvent<?> event) {
        logger.debug("Abort received: {}", event);
        // An abort is reported to the device API as an error, not as a cancellation.
        integratedScanJobCompleted(event, CompleteReason.ERROR);
    }

    @Subscribe
    public void completed(final ScanJobCompletedEvent<?> event) {
        logger.debug("Completed received: {}", event);
        integratedScanJobCompleted(event, CompleteReason.SUCCESS);
    }

    /**
     * Shared by the three terminal handlers, which differ only in the reason they pass; the job's
     * server id and username are read from the event when it is handled.
     */
    private void integratedScanJobCompleted(final ScanJobEvent<?> event, final CompleteReason reason) {
        extDeviceAPI.integratedScanJobCompleted(event.getJob().getServerJobId(),
                new JobCompleteRequest(reason, event.getJob().getUsername()));
    }

    @Subscribe
    public void changed(final ScanJobChangeEvent<?> event) {
        logger.debug("Updating scan job in session to {}", event.getNewJob());
        // Replaces, rather than merges, the session's stored job with the event's new job.
        userSession.setScanJob(event.getNewJob());
    }
}
