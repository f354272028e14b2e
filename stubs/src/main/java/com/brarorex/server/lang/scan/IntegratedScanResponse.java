/* Stands in for the host application server: the answer to the start of an integrated scan job. */
package com.brarorex.server.lang.scan;

import javax.annotation.Nullable;

public final class IntegratedScanResponse {

    public enum Status {
        OK,
        /** --- canon --- a file was attached to the job. */
        SUCCESS,
        ERROR
    }

    @Nullable
    private final String scanJobId;
    private final Status status;
    @Nullable
    private final String statusMessage;

    public IntegratedScanResponse(@Nullable String scanJobId, Status status, @Nullable String statusMessage) {
        this.scanJobId = scanJobId;
        this.status = status;
        this.statusMessage = statusMessage;
    }

    /** The host's id of the job; null when it was not started. */
    @Nullable
    public String getScanJobId() {
        return scanJobId;
    }

    public Status getStatus() {
        return status;
    }

    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }
}
