/*
 * Event carrying a scan job to signal that the job has been created.
 */
package com.brarorex.device.web.scan;

public class ScanJobCreatedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {
    private static final long serialVersionUID = -6194674089928446322L;

    public ScanJobCreatedEvent(final T job) {
        super(job);
    }
}
