package com.brarorex.device.web.sharposa.monitor;

import com.brarorex.device.web.sharposa.session.Job;

/**
 * Monitors the authorized Sharp integrated scan jobs queue.
 */
public interface SharpOsaAuthorizedIntegratedScanJobMonitor {

    /**
     * Monitors an authorized job that has been sent to the device.
     */
    void monitorJob(String deviceId, Job job);
}
