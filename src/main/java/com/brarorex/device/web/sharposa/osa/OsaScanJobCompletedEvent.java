/*
 * Job event for a completed scan job that also records why the job completed. The reason is read
 * from the job state once, when the event is built, with or without a page count, and toString
 * lists it after the base event's fields.
 */
package com.brarorex.device.web.sharposa.osa;

import biz.papercut.pcng.util.ObjectUtils;

import com.brarorex.device.web.sharposa.session.DeviceJobState;
import com.brarorex.server.lang.scan.CompleteReason;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaScanJobCompletedEvent extends OsaJobEvent {

    private final CompleteReason completeReason;

    public OsaScanJobCompletedEvent(String sharpDeviceId, String sharpJobId, DeviceJobState deviceJobState) {
        super(sharpDeviceId, sharpJobId);
        // The reason is copied at construction, so later changes to deviceJobState do not reach
        // this event.
        this.completeReason = deviceJobState.getCompleteReason();
    }

    public OsaScanJobCompletedEvent(String sharpDeviceId, String sharpJobId, DeviceJobState deviceJobState, int pageCount) {
        super(sharpDeviceId, sharpJobId, pageCount);
        this.completeReason = deviceJobState.getCompleteReason();
    }

    public CompleteReason getCompleteReason() {
        return completeReason;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);
        builder.appendSuper(super.toString());
        builder.append("completeReason", completeReason);
        return builder.toString();
    }
}
