/*
 * Job event for a finished scan, carrying device id, job id and page count.
 */
package com.brarorex.device.web.sharposan2.osa;

public class OsaScanCompletedEvent extends OsaJobEvent {

    public OsaScanCompletedEvent(final String sharpDeviceId, final String sharpJobId, final int pageCount) {
        super(sharpDeviceId, sharpJobId, pageCount);
    }
}
