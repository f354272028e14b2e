/*
 * Event carrying a scan job to signal that it needs a prompt.
 */
package com.brarorex.device.web.scan;

public class ScanJobPromptEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = -3954746973273558188L;

    public ScanJobPromptEvent(final T job) {
        super(job);
    }
}
