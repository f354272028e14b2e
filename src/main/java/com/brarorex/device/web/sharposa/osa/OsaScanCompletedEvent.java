/*
 * Job event for a finished scan, carrying device id, job id and page count.
 */
package com.brarorex.device.web.sharposa.osa;

public class OsaScanCompletedEvent extends OsaJobEvent {
    public OsaScanCompletedEvent(String sharpDeviceId, String sharpJobId, int pageCount) {
        super(sharpDeviceId, sharpJobId, pageCount);
    }
}
