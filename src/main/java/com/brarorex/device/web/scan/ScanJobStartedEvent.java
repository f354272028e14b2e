/*
 * Event carrying a scan job to signal that the job has started.
 */
package com.brarorex.device.web.scan;

public class ScanJobStartedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {
    private static final long serialVersionUID = 1549572869243410012L;

    public ScanJobStartedEvent(final T job) {
        super(job);
    }
}
