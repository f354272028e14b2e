/* Stands in for the host application server: how many print jobs (and pages) a user has waiting. */
package com.brarorex.server.lang.ext.device.release;

public final class HeldPrintJobsSummary {

    private final int jobCount;
    private final int totalPages;

    public HeldPrintJobsSummary(int jobCount, int totalPages) {
        this.jobCount = jobCount;
        this.totalPages = totalPages;
    }

    public int getJobCount() {
        return jobCount;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public boolean hasJobs() {
        return jobCount > 0;
    }
}
