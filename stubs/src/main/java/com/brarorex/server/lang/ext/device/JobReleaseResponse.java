/* Stands in for the host application server: the answer to a release of held print jobs. */
package com.brarorex.server.lang.ext.device;

import java.io.Serializable;
import java.util.List;

import javax.annotation.Nullable;

public class JobReleaseResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    public final JobReleaseStatus status;
    public final int jobsReleased;
    /** Text for the user when the status is not SUCCESS; null otherwise. */
    @Nullable
    public final String displayMessage;
    /** The printers (print queues) whose state stopped a release. */
    public final List<String> printerIds;

    public JobReleaseResponse(JobReleaseStatus status, int jobsReleased) {
        this(status, jobsReleased, null, List.of());
    }

    public JobReleaseResponse(JobReleaseStatus status, int jobsReleased, @Nullable String displayMessage,
                              List<String> printerIds) {
        this.status = status;
        this.jobsReleased = jobsReleased;
        this.displayMessage = displayMessage;
        this.printerIds = List.copyOf(printerIds);
    }

    @Override
    public String toString() {
        return "JobReleaseResponse{status=" + status + ", jobsReleased=" + jobsReleased + ", displayMessage="
                + displayMessage + ", printerIds=" + printerIds + '}';
    }
}
