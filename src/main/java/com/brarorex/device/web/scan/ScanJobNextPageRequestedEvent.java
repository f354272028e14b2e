/*
 * Event asking for the next page of a scan job. It carries a flag saying whether a failure should
 * abort the job, and a slot for the exception that occurred. The exception is unset at
 * construction and filled in later through setException, so readers see it only after that call.
 */
package com.brarorex.device.web.scan;

import java.util.Objects;

public class ScanJobNextPageRequestedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T> {

    private static final long serialVersionUID = 4988936362320512428L;

    /**
     * Fixed at construction; the one-argument constructor sets it to true.
     */
    private final boolean abortOnExceptions;

    /**
     * Mutable, and null until setException is called.
     */
    private Exception exception;

    public ScanJobNextPageRequestedEvent(final T job, final boolean abortOnExceptions) {
        super(job);
        this.abortOnExceptions = abortOnExceptions;
    }

    public ScanJobNextPageRequestedEvent(final T job) {
        this(job, true);
    }

    public boolean isAbortOnExceptions() {
        return abortOnExceptions;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    @Override
    public int hashCode() {
        // Includes the mutable exception, so the hash value changes once setException runs.
        return Objects.hash(deviceId, job, abortOnExceptions, exception);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (null == obj || getClass() != obj.getClass()) {
            return false;
        }

        ScanJobNextPageRequestedEvent<?> other = (ScanJobNextPageRequestedEvent<?>) obj;
        if (deviceId != other.deviceId) {
            return false;
        }
        if (!Objects.equals(job, other.job)) {
            return false;
        }
        if (abortOnExceptions != other.abortOnExceptions) {
            return false;
        }
        return Objects.equals(exception, other.exception);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "{"
                + "deviceId=" + deviceId
                + ", job=" + job
                + ", abortOnExceptions=" + abortOnExceptions
                + ", exception=" + exception
                + '}';
    }
}
