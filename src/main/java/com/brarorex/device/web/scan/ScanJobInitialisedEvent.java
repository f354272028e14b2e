/*
 * Scan job event that also carries a job id, with value equality over device id, job and job id.
 */
package com.brarorex.device.web.scan;

import java.util.Objects;

public class ScanJobInitialisedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {
    private static final long serialVersionUID = 6655900565438524105L;

    /**
     * Kept apart from the job object itself; it is set at construction and never changes.
     */
    private final String jobId;

    public ScanJobInitialisedEvent(final T job, final String jobId) {
        super(job);
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal events get equal hashes.
        return Objects.hash(deviceId, job, jobId);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because this uses getClass rather than instanceof, a subclass instance never equals an
        // instance of this class.
        if (null == obj || getClass() != obj.getClass()) {
            return false;
        }

        ScanJobInitialisedEvent<?> other = (ScanJobInitialisedEvent<?>) obj;
        if (deviceId != other.deviceId) {
            return false;
        }
        if (!Objects.equals(job, other.job)) {
            return false;
        }
        return jobId.equals(other.jobId);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "{"
                + "deviceId=" + deviceId
                + ", job=" + job
                + ", jobId=" + jobId
                + '}';
    }
}
