// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ScanJobEventData {

    protected String jobId;
    protected ScanJobStatus status;
    protected ScanJobEventCodesWithTimestamps eventCodesWithTimestamps;
    protected String serverContextId;

    public ScanJobEventData() {
    }

    public ScanJobEventData(final String jobId, final ScanJobStatus status, final ScanJobEventCodesWithTimestamps eventCodesWithTimestamps, final String serverContextId) {
        this.jobId = jobId;
        this.status = status;
        this.eventCodesWithTimestamps = eventCodesWithTimestamps;
        this.serverContextId = serverContextId;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(final String value) {
        this.jobId = value;
    }

    public ScanJobStatus getStatus() {
        return status;
    }

    public void setStatus(final ScanJobStatus value) {
        this.status = value;
    }

    public ScanJobEventCodesWithTimestamps getEventCodesWithTimestamps() {
        return eventCodesWithTimestamps;
    }

    public void setEventCodesWithTimestamps(final ScanJobEventCodesWithTimestamps value) {
        this.eventCodesWithTimestamps = value;
    }

    public String getServerContextId() {
        return serverContextId;
    }

    public void setServerContextId(final String value) {
        this.serverContextId = value;
    }

    @Override
    public String toString() {
        return "ScanJobEventData{" + "jobId=" + jobId
                + ", status=" + status
                + ", eventCodesWithTimestamps=" + eventCodesWithTimestamps
                + ", serverContextId=" + serverContextId + "}";
    }
}
