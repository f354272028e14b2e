/* Stands in for the host application server: the report that an integrated scan job has ended. */
package com.brarorex.server.lang.scan;

import java.io.Serializable;

public final class JobCompleteRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final CompleteReason reason;
    private final String username;

    public JobCompleteRequest(CompleteReason reason, String username) {
        this.reason = reason;
        this.username = username;
    }

    public CompleteReason getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return "JobCompleteRequest{reason=" + reason + ", username=" + username + '}';
    }

    // --- konica ---
    /** The text given with the reason (the second constructor argument). */
    public String getReasonMessage() {
        return username;
    }
}
