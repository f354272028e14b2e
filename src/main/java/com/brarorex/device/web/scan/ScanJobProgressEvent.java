/*
 * Event carrying a scan job to report progress on that job.
 */
package com.brarorex.device.web.scan;

public class ScanJobProgressEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = -8138506165509757854L;

    public ScanJobProgressEvent(final T job) {
        super(job);
    }
}
